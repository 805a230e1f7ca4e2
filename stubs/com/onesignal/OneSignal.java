// Stand-in for the OneSignal push SDK 3.x (com.onesignal:OneSignal, not served): the Builder API that the
// app's start-up calls. init() logs the settings; no device is registered and no push arrives.
package com.onesignal;

import android.content.Context;
import android.util.Log;

public final class OneSignal {

    public enum OSInFocusDisplayOption {
        None,
        InAppAlert,
        Notification
    }

    public static final class Builder {
        private OSInFocusDisplayOption inFocusDisplayOption = OSInFocusDisplayOption.InAppAlert;
        private boolean unsubscribeWhenNotificationsAreDisabled;

        private Builder() {
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption displayOption) {
            inFocusDisplayOption = displayOption;
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean set) {
            unsubscribeWhenNotificationsAreDisabled = set;
            return this;
        }

        public void init() {
            Log.d("OneSignal", "init: in-focus display " + inFocusDisplayOption
                    + ", unsubscribe when notifications are disabled " + unsubscribeWhenNotificationsAreDisabled);
        }
    }

    private OneSignal() {
    }

    /**
     * The context is ignored; the real startInit keeps it for registering the device.
     */
    public static Builder startInit(Context context) {
        return new Builder();
    }
}
