/*
 * Sends five events through UtkAnalytics to a FirebaseAnalytics instance and compares, in order,
 * the messages that Robolectric's ShadowLog caught under the FA tag. Three events carry a single
 * lower-case type parameter and the other two carry none.
 */
package io.utk.analytics;

import static org.junit.Assert.assertEquals;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtkAnalyticsTest
{
    @Test
    public void logsTheEventNameWithItsOneParameterOrNone()
    {
        // Built directly on the application's FirebaseAnalytics, so the test needs no activity and
        // no app start.
        UtkAnalytics analytics = new UtkAnalytics(FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()));

        analytics.trackDownload(ContentType.MAP);
        analytics.trackUpload(ContentType.TEXTURE);
        analytics.trackSignupClick(SignupButton.LOGIN_SUBMIT);
        analytics.trackServerSaved();
        analytics.trackSignupSuccessful();

        // The Firebase stand-in logs each event it is given under the tag "FA".
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FA"))
        {
            logged.add(item.msg);
        }
        // List.equals compares order and length, so an extra, missing or reordered event fails.
        // Enum values appear lower-cased as the type, for example MAP becomes map.
        assertEquals(List.of(
                "Logging event: name=download, params=Bundle[{type=map}]",
                "Logging event: name=upload, params=Bundle[{type=texture}]",
                "Logging event: name=signup_click, params=Bundle[{type=login_submit}]",
                "Logging event: name=server_saved, params=null",
                "Logging event: name=signup_successful, params=null"), logged);
    }
}
