/*
 * Runs the sign-in screen. It also drives account activation, resending the activation code and
 * password reset through MessageDialog prompts, all backed by AuthManager calls. Each network
 * action first shows the shared loadingDialog, and every callback branch dismisses it before
 * showing a result dialog or inline error text. On create, a cached email and password from
 * CredentialStore start an automatic sign-in. A successful sign-in stores the credentials and
 * replaces the whole task with MainActivity, while a failed one wipes them. The password field's
 * eye and clear icons appear while it holds text and hide when it loses focus.
 */
package com.example.bill_hu.xpower.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation;
import com.example.bill_hu.xpower.callback.AuthCallback;
import com.example.bill_hu.xpower.callback.ForgotPasswordCallback;
import com.example.bill_hu.xpower.cloud.AuthManager;
import com.example.bill_hu.xpower.cloud.LoadingDialog;
import com.example.bill_hu.xpower.cloud.MessageDialog;
import com.example.bill_hu.xpower.errors.AwsErrorMapper;
import com.example.bill_hu.xpower.utility.ActivityUtils;
import com.example.bill_hu.xpower.utility.ClickGuard;
import com.example.bill_hu.xpower.utility.CredentialStore;
import com.powertech.xpower.R;

import java.util.Map;

/**
 * The purpose of LoginActivity is to retrieve user credentials
 * and present an entry interface to user.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Shared by every network action in this class, so at most this one loading indicator is used;
     * it is created in onCreate before the cached-credential sign-in can call signIn.
     */
    private LoadingDialog loadingDialog;
    private EditText emailField, passwordField;
    private TextView errorMessageView, activateButton, resendCodeButton;
    private ImageView showPassButton, clearPassButton;
    private Button signInButton, signUpButton, forgotPassButton;
    private LinearLayout backgroundLayout;

    /**
     * Loaded once in onCreate and reused on both input fields whenever sign-in input is blank or
     * sign-in fails.
     */
    Animation shakeAnimation;

    /**
     * Create dialog to verify change
     * password request
     *
     * @param continuation forgot password
     */
    private void showNewPasswordDialog(final ForgotPasswordContinuation continuation) {

        // The listener reads three keys from the confirm map: ed1 and ed2 are compared as the new
        // password and its repeat, and ed3 is passed on as the verification code.
        final MessageDialog dialog = MessageDialog.newInstance(4,
                getString(R.string.enter_verify_code));
        dialog.show(getSupportFragmentManager(), "dialog");

        dialog.setListener(new MessageDialog.MessageDialogListener() {

            @Override
            public void onConfirm(Map<String, String> params) {

                // On this early return the input dialog is left open, so the user can correct the
                // entry without restarting the reset flow.
                if (params.get("ed1").isEmpty()) {

                    String passBlank = getString(R.string.pass_blank);
                    MessageDialog.newInstance(0,
                            passBlank).show(getSupportFragmentManager(), "dialog");

                    return;
                }

                // The comparison is exact and case-sensitive: "Secret1" and "secret1" are rejected
                // here and only an error dialog is added.
                if (!params.get("ed1").equals(params.get("ed2"))) {

                    String passNotMatch = getString(R.string.pass_match_error);

                    MessageDialog.newInstance(0,
                            passNotMatch).show(getSupportFragmentManager(), "dialog");

                    return;
                }

                // The input dialog is dismissed only after both checks pass. This listener never
                // hides the loading dialog itself; in startForgotPassword each callback branch
                // does.
                loadingDialog.showLoading(getString(R.string.process_loading), false, null);
                dialog.dismiss();

                // Only the password is validated; the code in ed3 is passed even when empty.
                continuation.setPassword(params.get("ed1"));
                continuation.setVerificationCode(params.get("ed3"));
                continuation.continueTask();
            }

            @Override
            public void onCancel() {

                dialog.dismiss();
            }
        });
    }

    /**
     * Starts the forgot-password flow
     * for the given account.
     *
     * @param email account
     */
    private void startForgotPassword(final String email) {

        // The reset request ends in one of three callbacks. onSuccess shows the returned message,
        // onContinuation opens the new-password prompt with the continuation, and onError shows
        // the mapped error text; each dismisses loading first.
        loadingDialog.showLoading(getString(R.string.process_loading), false, null);
        AuthManager.getInstance(this).forgotPassword(email, new ForgotPasswordCallback() {

            @Override
            public void onSuccess(String message) {

                loadingDialog.dismiss();

                MessageDialog.newInstance(0,
                        message).show(getSupportFragmentManager(), "dialog");
            }

            @Override
            public void onContinuation(ForgotPasswordContinuation continuation) {

                loadingDialog.dismiss();

                showNewPasswordDialog(continuation);
            }

            @Override
            public void onError(Exception error) {

                loadingDialog.dismiss();

                MessageDialog.newInstance(0,
                        AwsErrorMapper.getInstance().toErrorMessage(error)).show(getSupportFragmentManager(), "dialog");
            }
        });
    }

    /**
     * Signs in with the given credentials and
     * caches them on success.
     *
     * @param email account
     * @param password instance
     */
    private void signIn(final String email, final String password) {

        // Called both by the Sign In button and by onCreate when cached credentials exist, so this
        // is the single path that writes or clears the cache.
        loadingDialog.showLoading(getString(R.string.process_login), false, null);
        AuthManager.getInstance(this).signIn(email, password, new AuthCallback() {

            @Override
            public void onSuccess(String message) {

                // Credentials are cached only after a successful sign-in, so a mistyped password
                // is never stored for the next launch's automatic sign-in.
                CredentialStore.getInstance(LoginActivity.this).setEmail(email);
                CredentialStore.getInstance(LoginActivity.this).setPassword(password);

                loadingDialog.dismiss();

                Intent i = new Intent(LoginActivity.this, MainActivity.class);
                // NEW_TASK with CLEAR_TASK removes this screen and anything beneath it, so Back
                // from MainActivity cannot return to the login screen.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);

                finish();
                // Called right after finish so the zoom animation replaces the default transition
                // for this switch.
                overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
            }

            @Override
            public void onError(Exception error) {

                loadingDialog.dismiss();
                emailField.startAnimation(shakeAnimation);
                passwordField.startAnimation(shakeAnimation);

                // A failing pair is wiped, so onCreate on the next launch does not retry the same
                // credentials.
                CredentialStore.getInstance(LoginActivity.this).setEmail(null);
                CredentialStore.getInstance(LoginActivity.this).setPassword(null);

                // Unlike the other flows, sign-in errors appear in the inline text view rather
                // than a dialog, next to the shaking fields.
                errorMessageView.setText(AwsErrorMapper.getInstance().toErrorMessage(error));
            }
        });
    }

    /**
     * Initial verification code resending
     * process for specified user.
     *
     * @param email account
     */
    private void resendCode(String email) {

        // On success the activation-code prompt opens at once for the same email, so the user can
        // type the newly sent code; on error only a message is shown.
        loadingDialog.showLoading(getString(R.string.process_loading), false, null);
        AuthManager.getInstance(this).resendCode(email, new AuthCallback() {

            @Override
            public void onSuccess(String message) {

                loadingDialog.dismiss();

                showActivationCodeDialog(email);
            }

            @Override
            public void onError(Exception error) {

                loadingDialog.dismiss();

                MessageDialog.newInstance(0,
                        AwsErrorMapper.getInstance().toErrorMessage(error)).show(getSupportFragmentManager(), "dialog");
            }
        });
    }

    /**
     * Account activation with
     * verification code
     *
     * @param email for identification
     * @param code verification code
     */
    private void confirmAccount(String email, String code) {

        // Used both by the Activate button's dialog and by the prompt opened after a resend;
        // either way the outcome is only reported in a dialog and the user stays on this screen.
        loadingDialog.showLoading(getString(R.string.process_confirming), false, null);
        AuthManager.getInstance(this).confirmSignUp(email, code, new AuthCallback() {

            @Override
            public void onSuccess(String message) {

                loadingDialog.dismiss();

                MessageDialog.newInstance(0,
                        message).show(getSupportFragmentManager(), "dialog");
            }

            @Override
            public void onError(Exception error) {

                loadingDialog.dismiss();

                MessageDialog.newInstance(0,
                        AwsErrorMapper.getInstance().toErrorMessage(error)).show(getSupportFragmentManager(), "dialog");
            }
        });
    }

    /**
     * Waiting for input verification code
     *
     * @param email as identifier
     */
    private void showActivationCodeDialog(final String email) {

        // Only ed1 is read, as the code; the email comes from the caller, not from this dialog.
        final MessageDialog dialog = MessageDialog.newInstance(2,
                getString(R.string.enter_verify_code));
        dialog.show(getSupportFragmentManager(), "dialog");

        dialog.setListener(new MessageDialog.MessageDialogListener() {

            @Override
            public void onConfirm(Map<String, String> params) {

                // No emptiness check here, so an empty code is still sent to confirmAccount.
                dialog.dismiss();
                confirmAccount(email, params.get("ed1"));
            }

            @Override
            public void onCancel() {

                dialog.dismiss();
            }
        });
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        // Slides in from the left and out to the right, the reverse of the transition used when
        // Sign Up is opened.
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_from_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Must exist before the cached sign-in below, because signIn calls showLoading on it
        // immediately.
        loadingDialog = new LoadingDialog(this);

        backgroundLayout = findViewById(R.id.login_background);

        emailField = findViewById(R.id.login_email);
        passwordField = findViewById(R.id.login_pass);
        errorMessageView = findViewById(R.id.login_error_msg);

        showPassButton = findViewById(R.id.show_pass_im);
        clearPassButton = findViewById(R.id.clear_pass_im);

        signInButton = findViewById(R.id.login_signin);
        signUpButton = findViewById(R.id.login_signup);
        forgotPassButton = findViewById(R.id.login_forgetpass);

        activateButton = findViewById(R.id.login_activate);
        resendCodeButton = findViewById(R.id.login_resend_code);

        // initial shake animation object
        shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);

        // check cached credentials
        String cachedEmail = CredentialStore.getInstance(this).getEmail();
        // length() is called on both values directly, so this step expects the store to return
        // non-null strings.
        String cachedPassword = CredentialStore.getInstance(this).getPassword();

        // Auto sign-in runs only when both cached values are non-empty; an email with an empty
        // password leaves the form for manual entry.
        if (cachedEmail.length() > 0 && cachedPassword.length() > 0) {
            signIn(cachedEmail, cachedPassword);
        }

        passwordField.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // INVISIBLE rather than GONE keeps the icons' layout space, so the field does not
                // shift as text appears or is cleared.
                boolean isVisible = passwordField.length() > 0;
                showPassButton.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
                clearPassButton.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                // Losing focus hides both icons whatever the text; gaining focus shows them only
                // if the field already holds text, matching the text watcher's rule.
                boolean focusGained = hasFocus && passwordField.length() > 0;
                showPassButton.setVisibility(focusGained ? View.VISIBLE : View.INVISIBLE);
                clearPassButton.setVisibility(focusGained ? View.VISIBLE : View.INVISIBLE);
            }
        });

        clearPassButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Clearing the text fires onTextChanged with an empty field, which hides both
                // icons.
                passwordField.setText("");
            }
        });

        showPassButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Only the exact masked type, text class plus password variation, switches to
                // visible; any other value, including the visible variant set here, switches back
                // to masked.
                if (passwordField.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {

                    passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    showPassButton.setBackgroundResource(R.drawable.ic_android_eye_open_24dp);

                } else {

                    passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    showPassButton.setBackgroundResource(R.drawable.ic_android_eye_close_24dp);
                }

                // Puts the cursor back at the end of the text after the input type changes, so
                // typing continues from the end.
                passwordField.setSelection(passwordField.getText().length());
            }
        });

        // handle SignIn button
        signInButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Both values are passed on untrimmed, so surrounding spaces reach AuthManager as
                // typed.
                String email = emailField.getText().toString();
                String password = passwordField.getText().toString();

                // Email is checked first, so with both fields empty only the email error appears
                // and only the email field shakes.
                if (emailField.length() == 0) {

                    errorMessageView.setText(R.string.email_blank);
                    emailField.startAnimation(shakeAnimation);
                    return;
                }

                if (passwordField.length() == 0) {

                    errorMessageView.setText(R.string.pass_blank);
                    passwordField.startAnimation(shakeAnimation);
                    return;
                }

                signIn(email, password);
            }
        });

        // launch SignUp activity
        signUpButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // A rapid second tap returns here, so SignupActivity is not started twice.
                if (ClickGuard.isFastDoubleClick()) return;

                Intent i = new Intent(LoginActivity.this, SignupActivity.class);
                startActivity(i);
                overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_from_left);
            }
        });

        // handle forget password
        forgotPassButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // A cancelable prompt for one input; only ed1 is read, as the account email.
                final MessageDialog dialog = MessageDialog.newInstance(2,
                        getString(R.string.forgot_pass));
                dialog.setCancelable(true);
                dialog.show(getSupportFragmentManager(), "dialog");

                dialog.setListener(new MessageDialog.MessageDialogListener() {

                    @Override
                    public void onConfirm(Map<String, String> params) {

                        // An empty email keeps this prompt open and stacks an error dialog on top
                        // of it.
                        if (params.get("ed1").isEmpty()) {

                            MessageDialog.newInstance(0,
                                    getString(R.string.email_blank)).show(getSupportFragmentManager(), "dialog");

                            return;
                        }

                        dialog.dismiss();
                        // The prompt is dismissed before the request starts, so the loading dialog
                        // shown by startForgotPassword is not covered by it.
                        startForgotPassword(params.get("ed1"));
                    }

                    @Override
                    public void onCancel() {

                        dialog.dismiss();
                    }
                });
            }
        });

        // handle activate account
        activateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Reads ed1 as the email and ed2 as the verification code; only the email is
                // checked, so an empty code is still submitted.
                final MessageDialog dialog = MessageDialog.newInstance(3,
                        getString(R.string.activate_account));
                dialog.setCancelable(true);
                dialog.show(getSupportFragmentManager(), "dialog");

                dialog.setListener(new MessageDialog.MessageDialogListener() {

                    @Override
                    public void onConfirm(Map<String, String> params) {

                        if (params.get("ed1").isEmpty()) {

                            MessageDialog.newInstance(0,
                                    getString(R.string.email_blank)).show(getSupportFragmentManager(), "dialog");

                            return;
                        }

                        dialog.dismiss();
                        confirmAccount(params.get("ed1"), params.get("ed2"));
                    }

                    @Override
                    public void onCancel() {

                        dialog.dismiss();
                    }
                });
            }
        });

        // handle re-send code
        resendCodeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Same one-field prompt shape as the forgot-password one; after a successful
                // resend, resendCode opens the code-entry prompt itself.
                final MessageDialog dialog = MessageDialog.newInstance(2,
                        getString(R.string.resend_confirmation_code));
                dialog.setCancelable(true);
                dialog.show(getSupportFragmentManager(), "dialog");

                dialog.setListener(new MessageDialog.MessageDialogListener() {

                    @Override
                    public void onConfirm(Map<String, String> params) {

                        if (params.get("ed1").isEmpty()) {

                            MessageDialog.newInstance(0,
                                    getString(R.string.email_blank)).show(getSupportFragmentManager(), "dialog");

                            return;
                        }

                        dialog.dismiss();
                        resendCode(params.get("ed1"));
                    }

                    @Override
                    public void onCancel() {

                        dialog.dismiss();
                    }
                });
            }
        });

        // Tapping the background hides the keyboard. Returning false leaves the touch unconsumed,
        // so other touch handling still receives it.
        backgroundLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                ActivityUtils.hideKeyboard(LoginActivity.this);
                return false;
            }
        });
    }
}
