// Stand-in for the UserVoice feedback SDK (com.uservoice:uservoice-android-sdk, not served): init keeps the
// site; launchUserVoice opens that site's portal in the browser instead of the SDK's own screens.
package com.uservoice.uservoicesdk;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public final class UserVoice {
    private static Config config;

    private UserVoice() {
    }

    /**
     * Only the config is kept; the context the real SDK uses is ignored.
     */
    public static synchronized void init(Config config, Context context) {
        UserVoice.config = config;
    }

    public static void launchUserVoice(Context context) {
        Config current;
        synchronized (UserVoice.class) {
            current = config;
        }
        if (current == null) {
            Log.w("UserVoice", "launchUserVoice before init");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + current.getSite()));
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w("UserVoice", "No browser to open " + intent.getData(), e);
        }
    }
}
