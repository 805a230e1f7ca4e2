/*
 * Checks the password reset dialog reached from the login form. fillAndSend opens the dialog,
 * finds its text fields by walking the dialog's view tree with editTexts, fills the e-mail and the
 * new password, and presses the positive button. A malformed address is reported in a toast before
 * any request is made. A well-formed one gets a confirmation dialog, and afterwards the service
 * refuses the old password and accepts the new one.
 */
package io.utk.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import io.utk.AppRunner;
import io.utk.android.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The login form's password reset dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SystemAccountManager.class)
public class PasswordResetTest {

    @Test
    public void resetDialogSendsTheEmailAndTheNewPassword() throws Exception {
        AppRunner.startService();
        UTKAuthenticatorActivity form = Accounts.loginForm();
        form.findViewById(R.id.layout_authentication_tv_login).performClick();
        form.findViewById(R.id.layout_authentication_btn_login_utk_account).performClick();

        // a malformed address stops before any call
        fillAndSend(form, "alice@", "fresh-password");
        // "alice@" has no domain, so the local check rejects it and reports the problem in a toast
        // rather than a dialog or a field error.
        assertEquals("This is not a valid e-mail address.", ShadowToast.getTextOfLatestToast());
        // Each call to fillAndSend opens a fresh reset dialog from the form.
        fillAndSend(form, "alice@users.example", "fresh-password");
        assertTrue(Accounts.dialogWith("alice@users.example").contains(
                "We sent a link to alice@users.example. Open it to set your new password."));

        // Once the reset is done, the service logs alice in only with the new password: the old
        // one gives no token.
        assertNull(AuthHelper.getAuthTokenLogIn(RuntimeEnvironment.getApplication(), "alice", "alice-password", AppRunner.TOKEN_TYPE));
        assertNotNull(AuthHelper.getAuthTokenLogIn(RuntimeEnvironment.getApplication(), "alice", "fresh-password", AppRunner.TOKEN_TYPE));
    }

    /**
     * Relies on the dialog's first EditText in layout order being the e-mail field and the second
     * the password field; the idles let the dialog appear and then let the send run.
     */
    private static void fillAndSend(UTKAuthenticatorActivity form, String email, String password) {
        form.findViewById(R.id.layout_authentication_reset_password).performClick();
        AppRunner.idle();
        AlertDialog dialog = (AlertDialog) Accounts.dialog();
        List<EditText> fields = editTexts(dialog.getWindow().getDecorView(), new ArrayList<>());
        fields.get(0).setText(email);
        fields.get(1).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.idle();
    }

    /**
     * Walks the view tree depth-first and adds each EditText in child order; every recursive call
     * appends to the same list, which is returned, and a view that is neither an EditText nor a
     * ViewGroup adds nothing.
     */
    private static List<EditText> editTexts(android.view.View view, List<EditText> found) {
        if (view instanceof EditText) {
            found.add((EditText) view);
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                editTexts(((android.view.ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }
}
