/*
 * Helpers for the authentication tests. They reach AccountManager for the application, open
 * UTKAuthenticatorActivity from the intent the authenticator returns, and fill and submit its
 * login and register forms by view id. Each form action ends with AppRunner.idle() so the posted
 * work of the click runs, while results that depend on the content service are awaited with
 * AppRunner.waitFor. Unlike AppRunner's dialog helper, dialog() here returns null once the latest
 * dialog is dismissed.
 */
package io.utk.authentication;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.view.GravityCompat;

import com.google.android.material.textfield.TextInputLayout;

import io.utk.AppRunner;
import io.utk.android.R;
import io.utk.ui.activity.UTKActivity;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What the account tests share: the login form as the authenticator opens it, its forms, the drawer, dialogs. */
final class Accounts {

    private Accounts() {
    }

    static AccountManager manager() {
        return AccountManager.get(RuntimeEnvironment.getApplication());
    }

    static Account account(String name) {
        return new Account(name, AppRunner.ACCOUNT_TYPE);
    }

    /** The login screen that the authenticator hands the system when an account is added without an activity. */
    static UTKAuthenticatorActivity loginForm() throws Exception {
        // With no activity passed, AccountManager does not start the login screen itself: the
        // result bundle carries its intent under KEY_INTENT, and getResult() blocks until the
        // authenticator answers.
        Bundle answer = manager().addAccount(AppRunner.ACCOUNT_TYPE, AppRunner.TOKEN_TYPE, null, null, null, null, null).getResult();
        return open(answer.getParcelable(AccountManager.KEY_INTENT));
    }

    static UTKAuthenticatorActivity open(Intent intent) {
        // setup() brings the form to resumed, so its views can be clicked right away.
        return Robolectric.buildActivity(UTKAuthenticatorActivity.class, intent).setup().get();
    }

    static void logIn(Activity form, String name, String password) {
        // The taps follow the form's steps in the order a user makes them, and the fields are
        // filled only after both taps.
        form.findViewById(R.id.layout_authentication_tv_login).performClick();
        form.findViewById(R.id.layout_authentication_btn_login_utk_account).performClick();
        type(form, R.id.layout_authentication_login_name, name);
        type(form, R.id.layout_authentication_login_password, password);
        form.findViewById(R.id.layout_authentication_btn_login).performClick();
        AppRunner.idle();
    }

    static void register(Activity form, String name, String email, String password) {
        form.findViewById(R.id.layout_authentication_tv_register).performClick();
        form.findViewById(R.id.layout_authentication_btn_register_utk_account).performClick();
        type(form, R.id.layout_authentication_register_name, name);
        type(form, R.id.layout_authentication_register_email, email);
        type(form, R.id.layout_authentication_register_password, password);
        form.findViewById(R.id.layout_authentication_btn_register).performClick();
        AppRunner.idle();
    }

    /**
     * The cast needs a TextInputLayout id, so any other view type throws ClassCastException.
     */
    static void type(Activity form, int inputId, String text) {
        ((TextInputLayout) form.findViewById(inputId)).getEditText().setText(text);
    }

    static String text(Activity form, int inputId) {
        return ((TextInputLayout) form.findViewById(inputId)).getEditText().getText().toString();
    }

    /** The error that the input shows, or null. */
    static String error(Activity form, int inputId) {
        // getError is null when the input shows no error, and that null is returned as is, not as
        // an empty string.
        CharSequence error = ((TextInputLayout) form.findViewById(inputId)).getError();
        return error == null ? null : error.toString();
    }

    static void openDrawer(UTKActivity activity) {
        // false opens the drawer without animation, so it is open at once and needs none of the
        // computeScroll rounds of AppRunner.waitForDrawer.
        activity.drawerLayout.openDrawer(GravityCompat.START, false);
        AppRunner.idle();
    }

    /** Opens the left drawer and gives its texts once they hold the text (the whole list either way). */
    static List<String> drawer(UTKActivity activity, String text) {
        openDrawer(activity);
        // The wait's result is ignored: after 20 s without the text, the current list is returned
        // anyway, and the caller's assertion shows what was there.
        AppRunner.waitForText(activity.findViewById(R.id.fragment_drawer_left), text);
        return AppRunner.texts(activity.findViewById(R.id.fragment_drawer_left));
    }

    /** The dialog on top, or null. */
    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Checking isShowing makes a dismissed latest dialog count as none.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Waits for a dialog showing the text; its texts (empty when none came). */
    static List<String> dialogWith(String text) {
        // dialog() is read again inside the check on each round, because a newer dialog can
        // replace the one shown before.
        AppRunner.waitFor(() -> dialog() != null && AppRunner.texts(dialog().getWindow().getDecorView()).toString().contains(text));
        // Returns an empty list rather than null, so callers can use contains without a null
        // check.
        return dialog() == null ? new ArrayList<>() : AppRunner.texts(dialog().getWindow().getDecorView());
    }
}
