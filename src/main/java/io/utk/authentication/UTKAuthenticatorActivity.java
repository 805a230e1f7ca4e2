/*
 * Runs the sign-in and sign-up screen, and when the launch intent carries an
 * AccountAuthenticatorResponse it reports the outcome back through that response. onCreate wires
 * three stacked layouts (a chooser, a login form and a register form) that showLayout switches
 * between, while onClick validates input and sets the static authType that submit reads alongside
 * the layout-chosen accountSource. submit posts the form with Ion and, on a success reply, hands a
 * result Intent to finishLogin, which creates or updates the device account and then calls finish.
 * finish sends the stored result bundle to the waiting response, or a canceled error when no
 * result was set. A password reset dialog posts a separate request and leaves the activity open.
 */
package io.utk.authentication;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import hugo.weaving.DebugLog;

import io.utk.UTKApplication;
import io.utk.analytics.SignupButton;
import io.utk.android.R;
import io.utk.common.Toast;
import io.utk.fcm.TokenRegister;
import io.utk.util.API;
import io.utk.util.Helper;
import io.utk.util.LocaleUtils;
import io.utk.util.LogUtils;
import io.utk.util.ViewUtils;
import io.utk.widget.KenBurnsView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the single click listener for every tappable view on the three layouts; onClick tells
 * them apart by view id.
 */
public class UTKAuthenticatorActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Which request submit sends: -1 for login and -2 for register, set by onClick just before
     * submit. It is static, so the value outlives this instance, and any other value makes submit
     * shake empty fields instead of posting.
     */
    private static int authType;
    /**
     * Set by showLayout to -1 when the login form is shown and -2 for the register form; submit
     * uses it to pick the username field and posts it as the accountSource parameter.
     */
    private static int accountSource;

    /**
     * Taken from the launch intent in onCreate. It is non-null only when that extra was present,
     * and finish clears it after replying so the response is answered once.
     */
    private AccountAuthenticatorResponse mAccountAuthenticatorResponse = null;
    /**
     * Result for the waiting response; it stays null unless finishLogin runs, which makes finish
     * report a cancel instead.
     */
    private Bundle mResultBundle = null;

    /**
     * Set the result that is to be sent as the result of the request that caused this Activity
     * to be launched. If result is null or this method is never called then the request will be
     * canceled.
     *
     * @param result this is returned as the result of the AbstractAccountAuthenticator request
     */
    public final void setAccountAuthenticatorResult(Bundle result) {
        mResultBundle = result;
    }

    /**
     * Sends the result or an AccountManager.ERROR_CODE_CANCELED error if a result isn't present.
     */
    @Override
    public void finish() {
        // When the activity was started without a response extra, nothing is reported and only the
        // normal finish runs.
        if (mAccountAuthenticatorResponse != null) {
            // send the result bundle back if set, otherwise send an error.
            if (mResultBundle != null) {
                mAccountAuthenticatorResponse.onResult(mResultBundle);
            } else {
                mAccountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            // Clearing the field makes any later finish call skip reporting, so the response never
            // receives a second reply.
            mAccountAuthenticatorResponse = null;
        }
        super.finish();
    }

    private ProgressDialog progressDialog;
    /**
     * True when the launch intent carried a non-empty ACCOUNT_NAME; it lets submit go ahead for a
     * name that AuthHelper already reports as logged in.
     */
    private static boolean isReLoginRequired;
    /**
     * Trimmed name from whichever form accountSource points to, set at the start of submit and
     * used only for the already-logged-in check.
     */
    private static String userName;
    /**
     * Token type under which finishLogin stores the new auth token; onCreate fills in a default
     * when AUTH_TYPE is absent.
     */
    private String authTokenType;

    private ViewGroup layoutChoose;
    private ViewGroup layoutLogin;
    private ViewGroup layoutRegister;
    private TextView tvLogin;
    private TextView tvRegister;
    private Button btnLoginUTKAccount;
    private Button btnLoginGooglePlus;
    private Button btnLoginTwitter;
    private Button btnLoginFacebook;
    private Button btnRegisterUTKAccount;
    private Button btnRegisterGooglePlus;
    private Button btnRegisterTwitter;
    private Button btnRegisterFacebook;
    private KenBurnsView ivBackground;
    private Button btnLogin;
    private Button btnRegister;
    private TextInputLayout etLoginName;
    private TextInputLayout etLoginPassword;
    private TextInputLayout etRegisterName;
    private TextInputLayout etRegisterEmail;
    private TextInputLayout etRegisterPassword;
    private TextView tvResetPassword;
    private TextView tvLoginBack;
    private TextView tvRegisterBack;
    /**
     * 0 chooser, 1 login, 2 register, as last passed to showLayout. Only showLayout sets it, so
     * when the chooser is shown by default it stays 0 and back finishes the activity.
     */
    private int layoutCurrentlyTop;

    private AccountManager accountManager;


    /**
     * Walks the view tree depth first and shakes every EditText that Helper.isEmpty reports as
     * empty, so fields nested inside input layouts are reached too.
     */
    private static void shakeAll(ViewGroup viewGroup) {
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = viewGroup.getChildAt(i);
            if (view instanceof ViewGroup) {
                shakeAll((ViewGroup) view);
            } else if (view instanceof EditText && Helper.isEmpty((EditText) view)) {
                shake(view);
            }
        }
    }

    /**
     * Plays the animation library's Shake technique after a 100 ms delay.
     */
    private static void shake(View view) {
        YoYo.with(Techniques.Shake).delay(100).playOn(view);
    }

    @Override
    @DebugLog
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_authentication);
        // AccountManager passes its response under this key; onRequestContinued tells it the
        // request is still in progress while the user fills in the form.
        mAccountAuthenticatorResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (mAccountAuthenticatorResponse != null) {
            mAccountAuthenticatorResponse.onRequestContinued();
        }

        accountManager = AccountManager.get(getBaseContext());
        ivBackground = (KenBurnsView) findViewById(R.id.layout_authentication_background);
        layoutChoose = (ViewGroup) findViewById(R.id.layout_authentication_choose);
        layoutLogin = (ViewGroup) findViewById(R.id.layout_authentication_login);
        layoutRegister = (ViewGroup) findViewById(R.id.layout_authentication_register);
        tvLogin = (TextView) findViewById(R.id.layout_authentication_tv_login);
        tvRegister = (TextView) findViewById(R.id.layout_authentication_tv_register);
        etLoginName = (TextInputLayout) findViewById(R.id.layout_authentication_login_name);
        etLoginPassword = (TextInputLayout) findViewById(R.id.layout_authentication_login_password);
        etRegisterName = (TextInputLayout) findViewById(R.id.layout_authentication_register_name);
        etRegisterEmail = (TextInputLayout) findViewById(R.id.layout_authentication_register_email);
        etRegisterPassword = (TextInputLayout) findViewById(R.id.layout_authentication_register_password);
        btnLoginUTKAccount = (Button) findViewById(R.id.layout_authentication_btn_login_utk_account);
        btnLoginGooglePlus = (Button) findViewById(R.id.layout_authentication_btn_login_google_plus);
        btnLoginTwitter = (Button) findViewById(R.id.layout_authentication_btn_login_twitter);
        btnLoginFacebook = (Button) findViewById(R.id.layout_authentication_btn_login_facebook);
        btnLogin = (Button) findViewById(R.id.layout_authentication_btn_login);
        btnRegisterUTKAccount = (Button) findViewById(R.id.layout_authentication_btn_register_utk_account);
        btnRegisterGooglePlus = (Button) findViewById(R.id.layout_authentication_btn_register_google_plus);
        btnRegisterTwitter = (Button) findViewById(R.id.layout_authentication_btn_register_twitter);
        btnRegisterFacebook = (Button) findViewById(R.id.layout_authentication_btn_register_facebook);
        btnRegister = (Button) findViewById(R.id.layout_authentication_btn_register);
        tvResetPassword = (TextView) findViewById(R.id.layout_authentication_reset_password);
        tvLoginBack = (TextView) findViewById(R.id.layout_authentication_login_back);
        tvRegisterBack = (TextView) findViewById(R.id.layout_authentication_register_back);

        ivBackground.setResourceIds(R.drawable.bg_blur_4, R.drawable.bg_blur_4);

        // INITIAL_SCREEN 1 opens login and 2 opens register directly; any other value, including a
        // missing extra (default 0), leaves the chooser on top. The false flag only matters when
        // moving back to the chooser.
        switch (getIntent().getIntExtra("INITIAL_SCREEN", 0)) {
            case 1:
                showLayout(1, false);
                break;
            case 2:
                showLayout(2, false);
                break;
            default:
                layoutChoose.bringToFront();
                break;
        }

        // Each view is wrapped by ViewUtils.ripple and routed to onClick, which distinguishes them
        // by id.
        ViewUtils.ripple(tvLogin).setOnClickListener(this);
        ViewUtils.ripple(tvRegister).setOnClickListener(this);
        ViewUtils.ripple(btnLoginUTKAccount).setOnClickListener(this);
        ViewUtils.ripple(btnLoginGooglePlus).setOnClickListener(this);
        ViewUtils.ripple(btnLoginTwitter).setOnClickListener(this);
        ViewUtils.ripple(btnLoginFacebook).setOnClickListener(this);
        ViewUtils.ripple(btnLogin).setOnClickListener(this);
        ViewUtils.ripple(btnRegisterUTKAccount).setOnClickListener(this);
        ViewUtils.ripple(btnRegisterGooglePlus).setOnClickListener(this);
        ViewUtils.ripple(btnRegisterTwitter).setOnClickListener(this);
        ViewUtils.ripple(btnRegisterFacebook).setOnClickListener(this);
        ViewUtils.ripple(btnRegister).setOnClickListener(this);
        ViewUtils.ripple(tvResetPassword).setOnClickListener(this);
        ViewUtils.ripple(tvLoginBack).setOnClickListener(this);
        ViewUtils.ripple(tvRegisterBack).setOnClickListener(this);

        // Custom selection action modes need API 11. The callback returns false from
        // onCreateActionMode, which keeps the selection action mode from starting on the five form
        // fields.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Disable the text selection action mode on all input fields
            ActionMode.Callback callback = new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    return false;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {

                }
            };
            etLoginName.getEditText().setCustomSelectionActionModeCallback(callback);
            etLoginPassword.getEditText().setCustomSelectionActionModeCallback(callback);
            etRegisterName.getEditText().setCustomSelectionActionModeCallback(callback);
            etRegisterEmail.getEditText().setCustomSelectionActionModeCallback(callback);
            etRegisterPassword.getEditText().setCustomSelectionActionModeCallback(callback);
        }


        // A non-empty ACCOUNT_NAME means an existing account must sign in again; the name is
        // prefilled into the login form below.
        String accountName = getIntent().getStringExtra("ACCOUNT_NAME");
        authTokenType = getIntent().getStringExtra("AUTH_TYPE");
        if (authTokenType == null)
            authTokenType = "io.utk.AUTH_TOKEN.FULL_ACCESS";
        isReLoginRequired = !TextUtils.isEmpty(accountName);

        // For re-login, jump straight to the login form, reveal the account fields through the
        // same click path as their button, and focus the password because the name is already
        // filled.
        if (isReLoginRequired) {
            Toast.makeText(this, R.string.authentication_error_relogin_required, Toast.LENGTH_LONG).show();
            etLoginName.getEditText().setText(accountName);
            showLayout(1, true);
            onClick(btnLoginUTKAccount);
            etLoginPassword.requestFocus();
        }

        ViewUtils.setTextViewHTML((TextView) findViewById(R.id.layout_authentication_tv_disclaimer), getString(R.string.authentication_disclaimer));
    }

    @Override
    public void onStart() {
        super.onStart();

        // The Google sign-in buttons stay only when Play services is available or merely needs an
        // update; any other status hides them on both forms.
        int playServicesStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (playServicesStatus != ConnectionResult.SUCCESS && playServicesStatus != ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
            btnLoginGooglePlus.setVisibility(View.GONE);
            btnRegisterGooglePlus.setVisibility(View.GONE);
        }

        // Runs on every onStart, so the register email and name are rewritten each time the
        // activity becomes visible. The name is the part before the last '@', so an email of ab@cd
        // prefills the name ab.
        String email = Helper.getPrimaryEmail(this);
        if (etRegisterEmail != null && !TextUtils.isEmpty(email)) {
            etRegisterEmail.getEditText().setText(email);
            if (email.contains("@"))
                etRegisterName.getEditText().setText(email.substring(0, email.lastIndexOf("@")));
        }

        // Reports the class's simple name as the current analytics screen.
        UTKApplication.getInstance().getAnalytics().setCurrentScreen(this, getClass()
                .getSimpleName(), getClass().getName());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Closes a progress dialog that is still showing when the activity is destroyed, for
        // example while a request is still pending.
        cancelProgressDialog();
    }

    @Override
    public void onBackPressed() {
        // From the chooser, back finishes the activity, which reports a cancel if no result was
        // set. From a form it returns to the chooser, sliding login out to the left and register
        // out to the right.
        UTKApplication.getInstance().getAnalytics2().trackSignupClick(SignupButton.BACK_BUTTON);
        if (layoutCurrentlyTop == 0)
            finish();
        else
            showLayout(0, layoutCurrentlyTop == 1);
    }

    /**
     * Returning true for MENU consumes the key; every other key goes to the default handling.
     */
    @Override
    @DebugLog
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Don't do anything on MENU button
        return keyCode == KeyEvent.KEYCODE_MENU || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        // Each branch that leads somewhere first logs its SignupButton event for analytics, then
        // acts.
        if (v.getId() == tvLogin.getId()) {
            UTKApplication.getInstance().getAnalytics2().trackSignupClick(SignupButton.SHOW_LOGIN);
            showLayout(1, false);
        } else if (v.getId() == tvRegister.getId()) {
            UTKApplication.getInstance().getAnalytics2().trackSignupClick(SignupButton.SHOW_REGISTER);
            showLayout(2, false);
        } else if (v.getId() == tvLoginBack.getId()) {
            UTKApplication.getInstance().getAnalytics2().trackSignupClick(SignupButton.LOGIN_BACK);
            showLayout(0, true);
        } else if (v.getId() == tvRegisterBack.getId()) {
            UTKApplication.getInstance().getAnalytics2().trackSignupClick(SignupButton.REGISTER_BACK);
            showLayout(0, false);
        } else if (v.getId() == tvResetPassword.getId()) {
            UTKApplication.getInstance().getAnalytics2().trackSignupClick(SignupButton.PASSWORD_RESET);
            doPasswordResetPlzz();
        } else if (v.getId() == btnLogin.getId()) {
            UTKApplication.getInstance().getAnalytics2().trackSignupClick(SignupButton.LOGIN_SUBMIT);

            // Clears earlier errors so that only the first failing check below shows one.
            etLoginName.setError(null);
            etLoginPassword.setError(null);

            // These checks read the untrimmed text. submit repeats them on trimmed text through
            // checkUsername and checkPassword, which also enforce the allowed username characters.
            if (!Helper.checkLength(etLoginName.getEditText().getText().toString(), 4, 32)) {
                etLoginName.setError(getString(R.string.authentication_error_username_min_length, 4));
                return;
            }

            if (!Helper.checkLength(etLoginPassword.getEditText().getText().toString(), 8, 100)) {
                etLoginPassword.setError(getString(R.string.authentication_error_password_min_length, 8));
                return;
            }

            // Marks the request as a login; submit reads this static value to choose the endpoint.
            authType = -1;
            submit();

        } else if (v.getId() == btnRegister.getId()) {
            UTKApplication.getInstance().getAnalytics2().trackSignupClick(SignupButton.REGISTER_SUBMIT);

            etRegisterName.setError(null);
            etRegisterPassword.setError(null);
            etRegisterEmail.setError(null);

            if (!Helper.checkLength(etRegisterName.getEditText().getText().toString(), 4, 32)) {
                etRegisterName.setError(getString(R.string.authentication_error_username_min_length, 4));
                return;
            }

            if (!Helper.checkLength(etRegisterPassword.getEditText().getText().toString(), 8, 100)) {
                etRegisterPassword.setError(getString(R.string.authentication_error_password_min_length, 8));
                return;
            }

            // Email is checked for length first, using bounds 6 and 100, and then for format; only
            // when both pass is authType set to register.
            if (!Helper.checkLength(etRegisterEmail.getEditText().getText().toString(), 6, 100)) {
                etRegisterEmail.setError(getString(R.string.authentication_error_email_length, 6, 100));
                return;
            }
            if (Helper.isValidEmail(etRegisterEmail.getEditText().getText().toString())) {
                authType = -2;
                submit();
            } else {
                etRegisterEmail.setError(getString(R.string.authentication_error_email_invalid));
                return;
            }

        } else if (v.getId() == btnLoginUTKAccount.getId()) {
            // Reveals the name and password fields and hides the button that revealed them;
            // re-login in onCreate goes through this same path.
            findViewById(R.id.layout_authentication_login_with_utk_account).setVisibility(View.VISIBLE);
            btnLoginUTKAccount.setVisibility(View.GONE);
        } else if (v.getId() == btnRegisterUTKAccount.getId()) {
            findViewById(R.id.layout_authentication_register_with_utk_account).setVisibility(View.VISIBLE);
            btnRegisterUTKAccount.setVisibility(View.GONE);
        }
    }


    /**
     * Reuses one dialog per activity. It is not cancelable, so the user can't dismiss it during a
     * request, and each request callback closes it through cancelProgressDialog.
     */
    private void showProgressDialog() {
        if (progressDialog == null)
            progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.generic_loading));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void cancelProgressDialog() {
        // Does nothing when no dialog was ever created or it is already hidden.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.cancel();
    }

    /**
     * @param layout 0 for choose, 1 for login, 2 for register
     */
    private void showLayout(int layout, boolean left) {
        // left only affects case 0: true slides the login layout out to the left, false slides the
        // register layout out to the right.
        switch (layout) {
            case 0:
                if (left)
                    YoYo.with(Techniques.SlideOutLeft).playOn(layoutLogin);
                else
                    YoYo.with(Techniques.SlideOutRight).playOn(layoutRegister);
                // bringToFront reorders the child within its parent so the chosen layout draws
                // above the other two.
                layoutChoose.bringToFront();
                YoYo.with(Techniques.SlideInUp).playOn(layoutChoose);

                // Returning to the chooser clears all five fields, so the next form opened starts
                // empty.
                etLoginName.getEditText().setText(null);
                etLoginPassword.getEditText().setText(null);
                etRegisterName.getEditText().setText(null);
                etRegisterEmail.getEditText().setText(null);
                etRegisterPassword.getEditText().setText(null);
                break;
            case 1:
                // Opening a form records accountSource, hides the other form and clears the other
                // form's fields. The fields of the form being shown are kept, which lets re-login
                // keep its prefilled name.
                accountSource = -1;
                YoYo.with(Techniques.SlideOutDown).playOn(layoutChoose);
                layoutLogin.setVisibility(View.VISIBLE);
                layoutRegister.setVisibility(View.INVISIBLE);
                layoutLogin.bringToFront();
                YoYo.with(Techniques.SlideInLeft).playOn(layoutLogin);

                etRegisterName.getEditText().setText(null);
                etRegisterEmail.getEditText().setText(null);
                etRegisterPassword.getEditText().setText(null);
                break;
            case 2:
                accountSource = -2;
                YoYo.with(Techniques.SlideOutDown).playOn(layoutChoose);
                layoutLogin.setVisibility(View.INVISIBLE);
                layoutRegister.setVisibility(View.VISIBLE);
                layoutRegister.bringToFront();
                YoYo.with(Techniques.SlideInRight).playOn(layoutRegister);

                etLoginName.getEditText().setText(null);
                etLoginPassword.getEditText().setText(null);
                break;
        }
        // Stored for onBackPressed even when the value matched no case above.
        layoutCurrentlyTop = layout;
    }

    private void submit() {
        // ACCOUNT_TYPE from the launch intent is copied into the result for both login and
        // register.
        final String accountType = getIntent().getStringExtra("ACCOUNT_TYPE");
        // accountSource, set when a form was shown, picks the name field; if neither branch
        // matches, the static userName keeps whatever value it had before.
        if (accountSource == -1) {
            userName = etLoginName.getEditText().getText().toString().trim();
            etLoginPassword.getEditText().getText().toString().trim();
        } else if (accountSource == -2) {
            userName = etRegisterName.getEditText().getText().toString().trim();
            etRegisterEmail.getEditText().getText().toString().trim();
            etRegisterPassword.getEditText().getText().toString().trim();
        }

        // Stops with an error when AuthHelper reports this name as already signed in, unless the
        // screen was opened for re-login.
        if (AuthHelper.isAccountLoggedIn(accountManager, userName) && !isReLoginRequired) {
            Helper.showErrorAlert(this, this.getString(R.string.authentication_error_already_logged_in, userName));
            return;
        }

        if (authType == -1) {
            final String name = etLoginName.getEditText().getText().toString().trim();
            final String password = etLoginPassword.getEditText().getText().toString().trim();
            // The trimmed values are validated again here; a failure sets the field error and
            // nothing is sent.
            if (!checkUsername(etLoginName) || !checkPassword(etLoginPassword)) return;
            showProgressDialog();
            // The button stays disabled until the reply arrives so it can't be submitted twice;
            // only failure re-enables it, because success finishes the activity.
            btnLogin.setEnabled(false);

            // Posts a multipart form in which deviceId, the user's language id and accountSource
            // (-1 for the login form) go along with the credentials.
            Ion.with(this)
                    .load(API.URL_USER_LOGIN)
                    .setMultipartParameter("name", name)
                    .setMultipartParameter("password", password)
                    .setMultipartParameter("deviceId", Helper.getDeviceId(this))
                    .setMultipartParameter("language", Integer.toString(LocaleUtils.getUserLanguage().getId()))
                    .setMultipartParameter("accountSource", accountSource + "")
                    .asString()
                    .setCallback(new FutureCallback<String>() {
                        @Override
                        @DebugLog
                        public void onCompleted(Exception e, String result) {
                            // The response carries the auth token, so only its size is logged
                            LogUtils.log(getClass(), "Server Response length: " + (result != null ? result.length() : 0));

                            // Runs before anything else in the callback so the dialog closes on
                            // every outcome.
                            cancelProgressDialog();
                            Bundle data = new Bundle();

                            // Parsing needs both a null exception and a non-empty body; otherwise
                            // the exception message, or a fixed text when there is no exception,
                            // becomes the error.
                            if (e == null && !TextUtils.isEmpty(result)) {
                                try {
                                    JSONObject jsonObject = new JSONObject(result);
                                    // Login succeeds only when success is 1 and code is 200, and
                                    // any other pair shows the server's message. A reply lacking
                                    // success, code or message throws JSONException, and its
                                    // message is shown instead.
                                    if (jsonObject.getInt("success") != 1 || jsonObject.getInt("code") != 200) {
                                        data.putString("ERR_MSG", jsonObject.getString("message"));
                                    } else {
                                        data.putString(AccountManager.KEY_ACCOUNT_NAME, name);
                                        data.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
                                        // token and uid are required, since getString and getLong
                                        // throw when they are absent. email and rank use opt calls
                                        // and default to empty text and 0.
                                        data.putString(AccountManager.KEY_AUTHTOKEN, jsonObject.getString("token"));
                                        data.putString("USER_ID", Long.toString(jsonObject.getLong("uid")));
                                        // The password travels in the result Intent so finishLogin
                                        // can store it in AccountManager; finishLogin removes it
                                        // again before the result is returned.
                                        data.putString("USER_PASS", password);
                                        data.putString("USER_EMAIL", jsonObject.optString("email"));
                                        data.putString("USER_RANK", Integer.toString(jsonObject.optInt("rank")));

                                        final Intent res = new Intent();
                                        res.putExtras(data);
                                        finishLogin(res);
                                        return;
                                    }
                                } catch (JSONException e1) {
                                    data.putString("ERR_MSG", e1.getMessage());
                                }
                            } else {
                                data.putString("ERR_MSG", e != null ? e.getMessage() : "No Error Message.");
                            }

                            // Every failure path ends here and shows the ERR_MSG collected above.
                            Helper.showErrorAlert(UTKAuthenticatorActivity.this, data.getString("ERR_MSG"), null, true);
                            btnLogin.setEnabled(true);
                        }
                    });
        } else if (authType == -2) {
            final String name = etRegisterName.getEditText().getText().toString().trim();
            final String email = etRegisterEmail.getEditText().getText().toString().trim();
            final String password = etRegisterPassword.getEditText().getText().toString().trim();
            if (!checkUsername(etRegisterName) || !checkEmail(etRegisterEmail) || !checkPassword(etRegisterPassword))
                return;
            showProgressDialog();
            btnRegister.setEnabled(false);

            // Same request shape as login with the email field added, sent to the register URL
            // with accountSource -2 when the register form is shown.
            Ion.with(this)
                    .load(API.URL_USER_REGISTER)
                    .setMultipartParameter("name", name)
                    .setMultipartParameter("email", email)
                    .setMultipartParameter("password", password)
                    .setMultipartParameter("deviceId", Helper.getDeviceId(this))
                    .setMultipartParameter("language", Integer.toString(LocaleUtils.getUserLanguage().getId()))
                    .setMultipartParameter("accountSource", accountSource + "")
                    .asString()
                    .setCallback(new FutureCallback<String>() {
                        @Override
                        @DebugLog
                        public void onCompleted(Exception e, String result) {
                            // The response carries the auth token, so only its size is logged
                            LogUtils.log(getClass(), "Server Response length: " + (result != null ? result.length() : 0));

                            cancelProgressDialog();
                            Bundle data = new Bundle();

                            if (e == null && !TextUtils.isEmpty(result)) {
                                try {
                                    JSONObject jsonObject = new JSONObject(result);
                                    // Registration counts as a success only when success is 1 and
                                    // code is 201.
                                    if (jsonObject.getInt("success") != 1 || jsonObject.getInt("code") != 201) {
                                        data.putString("ERR_MSG", jsonObject.getString("message"));
                                    } else {
                                        UTKApplication.getInstance().getAnalytics2().trackSignupSuccessful();
                                        
                                        data.putString(AccountManager.KEY_ACCOUNT_NAME, name);
                                        data.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
                                        data.putString(AccountManager.KEY_AUTHTOKEN, jsonObject.getString("token"));
                                        data.putString("USER_ID", Long.toString(jsonObject.getLong("uid")));
                                        data.putString("USER_PASS", password);
                                        // Unlike login, the email comes from the form and rank is
                                        // fixed at 1 rather than read from the reply.
                                        data.putString("USER_EMAIL", email);
                                        data.putString("USER_RANK", "1");

                                        final Intent res = new Intent();
                                        res.putExtras(data);
                                        finishLogin(res);
                                        return;
                                    }
                                } catch (JSONException e1) {
                                    data.putString("ERR_MSG", e1.getMessage());
                                }
                            } else {
                                data.putString("ERR_MSG", e != null ? e.getMessage() : "No Error Message.");
                            }
                            // Every register failure path is tracked for analytics before the
                            // error alert is shown.
                            UTKApplication.getInstance().getAnalytics2().trackSignupFailed();
                            Helper.showErrorAlert(UTKAuthenticatorActivity.this, data.getString("ERR_MSG"), null, true);
                            btnRegister.setEnabled(true);
                        }
                    });
        } else {
            // Reached when authType holds neither request value.
            shakeAll((ViewGroup) findViewById(R.id.rootView));
        }
    }

    /**
     * Called when response is received from the server for account creation
     * request. See {@link #submit()}.
     *
     * @param intent The Intent containing the account creation results.
     */
    private void finishLogin(Intent intent) {
        // submit wrote every extra here as a string. USER_ID and USER_RANK came from Long.toString
        // and Integer.toString, so the parses below receive numeric text.
        final String userIDString = intent.getStringExtra("USER_ID");
        final String accountName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        final String accountPassword = intent.getStringExtra("USER_PASS");
        final String userEmail = intent.getStringExtra("USER_EMAIL");
        final String userRank = intent.getStringExtra("USER_RANK");
        final Account account = new Account(accountName, intent.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE));

        // IS_ADDING_ACCOUNT from the launch intent decides between creating the device account
        // with its user data and token, or only updating the password of an existing account.
        if (getIntent().getBooleanExtra("IS_ADDING_ACCOUNT", false)) {
            final String authToken = intent.getStringExtra(AccountManager.KEY_AUTHTOKEN);
            final String authTokenType = this.authTokenType;

            // Create the account on the device and set the auth token.
            final Bundle userData = AuthHelper.buildUserDataBundle(Long.parseLong(userIDString), userEmail, Integer.parseInt(userRank));
            // addAccountExplicitly stores the password and the user data bundle, and the token is
            // then cached under authTokenType.
            accountManager.addAccountExplicitly(account, accountPassword, userData);
            accountManager.setAuthToken(account, authTokenType, authToken);
        } else {
            // Password was updated, so set it
            accountManager.setPassword(account, accountPassword);
        }

        // Keep the password and the auth token out of the log
        final Bundle loggedExtras = new Bundle(intent.getExtras());
        loggedExtras.remove("USER_PASS");
        loggedExtras.remove(AccountManager.KEY_AUTHTOKEN);
        LogUtils.log(UTKAuthenticatorActivity.class, "Created account with bundle: " + loggedExtras.toString());

        // Schedules push-token registration now that the account exists.
        TokenRegister.Companion.schedule(getApplicationContext());

        // The password is kept by the AccountManager only and is not handed back to the caller
        intent.removeExtra("USER_PASS");
        // The stripped extras become the AccountManager result and the same Intent becomes the
        // activity result; finish then delivers the bundle to the waiting response.
        setAccountAuthenticatorResult(intent.getExtras());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Builds a two-field dialog in code, for the email and a new password, and posts both to the
     * reset URL when OK passes the checks.
     */
    private void doPasswordResetPlzz() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        int dialogPadding = getResources().getDimensionPixelSize(R.dimen.dialog_padding);
        layout.setPadding(dialogPadding, dialogPadding, dialogPadding, dialogPadding);

        final TextInputLayout ilEmail = new TextInputLayout(this);
        ilEmail.addView(new TextInputEditText(this));
        ilEmail.setHint(getString(R.string.generic_email));
        ilEmail.getEditText().setSingleLine();
        // The input types request an email keyboard here and masked password entry for the second
        // field.
        ilEmail.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        final TextInputLayout ilNewPassword = new TextInputLayout(this);
        ilNewPassword.addView(new TextInputEditText(this));
        ilNewPassword.setHint(getString(R.string.generic_password_new));
        ilNewPassword.getEditText().setSingleLine();
        ilNewPassword.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        layout.addView(ilEmail);
        layout.addView(ilNewPassword);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.generic_password_reset));
        builder.setView(layout);
        builder.setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The standard positive button closes the dialog on click, so when a check fails
                // only the toast remains and the user must reopen the dialog.
                if (!checkEmail(ilEmail)) {
                    Toast.makeText(UTKAuthenticatorActivity.this, getString(R.string.authentication_error_email_invalid), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!checkPassword(ilNewPassword)) {
                    Toast.makeText(UTKAuthenticatorActivity.this, getString(R.string.authentication_error_password_min_length, 8), Toast.LENGTH_LONG).show();
                    return;
                }

                // Trimmed the same way as in the checks, so the values sent are the ones that were
                // validated.
                final String email = ilEmail.getEditText().getText().toString().trim(),
                        pass = ilNewPassword.getEditText().getText().toString().trim();

                showProgressDialog();

                Ion.with(UTKAuthenticatorActivity.this)
                        .load(API.URL_USER_RESET_PASSWORD)
                        .setMultipartParameter("email", email)
                        .setMultipartParameter("newPassword", pass)
                        .asString()
                        .setCallback(new FutureCallback<String>() {
                            @Override
                            @DebugLog
                            public void onCompleted(Exception e, String result) {
                                cancelProgressDialog();

                                // On a network failure or an empty body, shows the exception's
                                // localized message if it has one, and a fixed text otherwise.
                                if (e != null || TextUtils.isEmpty(result)) {
                                    Helper.showErrorAlert(UTKAuthenticatorActivity.this, e != null && !TextUtils.isEmpty(e.getLocalizedMessage()) ? e.getLocalizedMessage() : "No exception Message.", e, true);
                                    return;
                                }
                                try {
                                    JSONObject jsonObject = new JSONObject(result);
                                    // success 1 with code 200 shows a message naming the email;
                                    // other replies show the server's message, and a reply that
                                    // fails to parse shows the raw body.
                                    if (jsonObject.getInt("success") == 1 && jsonObject.getInt("code") == 200) {
                                        AlertDialog.Builder messageDialog = new AlertDialog.Builder(UTKAuthenticatorActivity.this);
                                        messageDialog.setMessage(getString(R.string.authentication_password_reset_link_sent, email));
                                        messageDialog.setCancelable(true);
                                        messageDialog.show();
                                    } else {
                                        Helper.showErrorAlert(UTKAuthenticatorActivity.this, "Request failed. Message: " + jsonObject.getString("message"), null, true);
                                    }
                                } catch (JSONException parseException) {
                                    Helper.showErrorAlert(UTKAuthenticatorActivity.this, "Parsing the server response failed, " + result, parseException, true);
                                }
                            }
                        });
            }
        });
        builder.setNegativeButton(R.string.generic_cancel, null);

        builder.show();
    }

    /**
     * Trims, checks length with bounds 4 and 32, then allows only ASCII letters, digits, '-' and
     * '_': user_01 passes and user.01 fails the pattern. The first failure sets the error on the
     * layout and returns false.
     */
    private boolean checkUsername(TextInputLayout input) {
        if (!Helper.checkLength(input.getEditText().getText().toString().trim(), 4, 32)) {
            input.setError(getString(R.string.authentication_error_username_min_length, 4));
            return false;
        } else if (!input.getEditText().getText().toString().trim().matches("^[a-zA-Z0-9-_]+$")) {
            input.setError(getString(R.string.authentication_error_username_illegal_characters));
            return false;
        }
        return true;
    }

    /**
     * Trims, checks length with bounds 6 and 100, then checks the format through
     * Helper.isValidEmail; either failure sets the matching error and returns false.
     */
    private boolean checkEmail(TextInputLayout input) {
        if (!Helper.checkLength(input.getEditText().getText().toString().trim(), 6, 100)) {
            input.setError(getString(R.string.authentication_error_email_length, 6, 100));
            return false;
        } else if (!Helper.isValidEmail(input.getEditText().getText().toString().trim())) {
            input.setError(getString(R.string.authentication_error_email_invalid));
            return false;
        }
        return true;
    }

    /**
     * Trims and checks length with bounds 8 and 100 only. Leading and trailing spaces don't count
     * toward the length, and the trimmed password is what submit sends.
     */
    private boolean checkPassword(TextInputLayout input) {
        if (!Helper.checkLength(input.getEditText().getText().toString().trim(), 8, 100)) {
            input.setError(getString(R.string.authentication_error_password_min_length, 8));
            return false;
        }
        return true;
    }
}
