/*
 * Collects an email and a password typed twice, checks them locally, and registers the account
 * through AuthManager.signUp. Validation starts from the toolbar's done item. While a request
 * runs, a loading dialog is shown, and errors are mapped to text in the error label. On success a
 * dialog asks for the verification code, which confirmAccount passes to confirmSignUp. Confirming
 * the final message closes the screen through onBackPressed, with the same slide animation as the
 * back button. The eye icon switches both password fields between hidden and visible text.
 */
package com.example.bill_hu.xpower.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.bill_hu.xpower.callback.AuthCallback;
import com.example.bill_hu.xpower.cloud.AuthManager;
import com.example.bill_hu.xpower.cloud.LoadingDialog;
import com.example.bill_hu.xpower.cloud.MessageDialog;
import com.example.bill_hu.xpower.errors.AwsErrorMapper;
import com.example.bill_hu.xpower.utility.ActivityUtils;
import com.powertech.xpower.R;

import java.util.Map;

public class SignupActivity extends AppCompatActivity {

    private LoadingDialog loadingDialog;
    private Toolbar toolbar;
    private LinearLayout background;
    private TextView passwordToggle;
    private EditText emailField, passField, confirmPassField;
    private TextView errorText;
    /**
     * Loaded once in onCreate and reused to shake whichever field failed validation.
     */
    Animation shakeAnimation;

    @Override
    public void onBackPressed() {
        // The slide transition is set after super.onBackPressed() so it applies to the finishing
        // activity; confirmAccount also closes the screen through this method.
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_from_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        loadingDialog = new LoadingDialog(this);

        toolbar = findViewById(R.id.toolbar);
        background = findViewById(R.id.signup_background);
        passwordToggle = findViewById(R.id.pass_tx);
        emailField = findViewById(R.id.email);
        passField = findViewById(R.id.pass);
        confirmPassField = findViewById(R.id.confirm_pass);
        errorText = findViewById(R.id.signup_error_msg);

        toolbar.setTitle("Sign Up");
        toolbar.setNavigationIcon(R.drawable.ic_chevron_left_black_24dp);
        // setSupportActionBar makes this toolbar host the menu built in onCreateOptionsMenu, whose
        // done item the listener below handles.
        setSupportActionBar(toolbar);

        shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.done) {
                    // Clears any message left from a previous attempt before validation runs
                    // again.
                    errorText.setText(null);
                    attemptSignup();
                }
                // Returns true for every item, so each click counts as handled even when it is not
                // done.
                return true;
            }
        });

        background.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ActivityUtils.hideKeyboard(SignupActivity.this);
                // Returning false leaves the touch event unconsumed after the keyboard is hidden.
                return false;
            }
        });

        passwordToggle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Index 2 of getCompoundDrawables() is the right drawable, so only touches
                    // within its width from the right edge count; e.g. a 300 px wide view with a
                    // 48 px icon reacts to x of 252 or more.
                    if (event.getX() >= (passwordToggle.getWidth() - passwordToggle.getCompoundDrawables()[2].getBounds().width())) {
                        // Both fields switch together, keyed only on passField's type. A hidden
                        // password switches both fields to visible and shows the open-eye icon. Any
                        // other type switches both to hidden and shows the closed-eye icon.
                        if(passField.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                            passwordToggle.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_android_eye_open_24dp), null);
                            passField.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            confirmPassField.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        } else {
                            passwordToggle.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_android_eye_close_24dp), null);
                            passField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            confirmPassField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        }
                        // Places each field's cursor at the end of its text after the type change.
                        passField.setSelection(passField.getText().length());
                        confirmPassField.setSelection(confirmPassField.getText().length());
                        return true;
                    }
                }
                // Touches outside the icon, and any action other than ACTION_DOWN, return false so
                // the view's normal handling still runs.
                return false;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.toolbar_menu, menu);
        // Of the six items looked up, only done is shown, the item the toolbar listener in
        // onCreate reacts to.
        menu.findItem(R.id.delete).setVisible(false);
        menu.findItem(R.id.done).setVisible(true);
        menu.findItem(R.id.add).setVisible(false);
        menu.findItem(R.id.refresh).setVisible(false);
        menu.findItem(R.id.relay_btn).setVisible(false);
        menu.findItem(R.id.save).setVisible(false);
        return true;
    }

    /**
     * Checks stop at the first failure: password match first, then blank email, then blank
     * password. For example, an empty email with passwords "a" and "b" reports the mismatch, not
     * the blank email, while two empty passwords pass the match test and are caught by the
     * blank-password check.
     */
    private void attemptSignup() {
        if (!passField.getText().toString().equals(confirmPassField.getText().toString())) {
            errorText.setText(R.string.pass_match_error);
            confirmPassField.startAnimation(shakeAnimation);
        } else if (emailField.length() == 0) {
            errorText.setText(R.string.email_blank);
            emailField.startAnimation(shakeAnimation);
        } else if (passField.length() == 0) {
            errorText.setText(R.string.pass_blank);
            passField.startAnimation(shakeAnimation);
        } else {

            // Only reached when all three checks pass; the loading dialog stays up until one of
            // the two callbacks dismisses it.
            loadingDialog.showLoading(getString(R.string.process_signup), false, null);
            AuthManager.getInstance(this).signUp(emailField.getText().toString(), passField.getText().toString(), new AuthCallback() {
                @Override
                public void onError(Exception exception) {
                    loadingDialog.dismiss();
                    // The fields keep their text, so the user can correct them and tap done again.
                    errorText.setText(AwsErrorMapper.getInstance().toErrorMessage(exception));
                }

                @Override
                public void onSuccess(String response) {
                    // The email is read from the field again here, not kept from the value sent to
                    // signUp.
                    loadingDialog.dismiss();
                    // prompt user to enter verification code
                    showVerifyCodeDialog(emailField.getText().toString());
                }
            });
        }
    }

    private void showVerifyCodeDialog(final String email) {
        // The entered code arrives in the inputs map under the key "ed1", read in onConfirm below.
        final MessageDialog dialog = MessageDialog.newInstance(2, getString(R.string.enter_verify_code));
        dialog.show(getSupportFragmentManager(), "dialog");

        dialog.setListener(new MessageDialog.MessageDialogListener() {
            @Override
            public void onCancel() {
                // Cancelling only dismisses the dialog; nothing calls confirmSignUp.
                dialog.dismiss();
            }

            @Override
            public void onConfirm(Map<String, String> inputs) {
                dialog.dismiss();
                confirmAccount(email, inputs.get("ed1"));
            }
        });
    }

    private void confirmAccount(String email, String code) {

        // The email captured when the code dialog opened and the typed code go to confirmSignUp.
        loadingDialog.showLoading(getString(R.string.process_confirming), false, null);
        AuthManager.getInstance(this).confirmSignUp(email, code, new AuthCallback() {
            @Override
            public void onError(Exception exception) {
                loadingDialog.dismiss();
                // On failure the mapped message is shown in a dialog with no listener, so the user
                // stays on this screen.
                MessageDialog dialog = MessageDialog.newInstance(0, AwsErrorMapper.getInstance().toErrorMessage(exception));
                dialog.show(getSupportFragmentManager(), "dialog");
            }

            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();
                // The confirmation response text is used as the dialog message.
                final MessageDialog dialog = MessageDialog.newInstance(0, response);
                dialog.show(getSupportFragmentManager(), "dialog");
                // go back to sign in page
                dialog.setListener(new MessageDialog.MessageDialogListener() {
                    // Cancelling this dialog does nothing extra; only confirming closes the
                    // screen.
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onConfirm(Map<String, String> inputs) {
                        dialog.dismiss();
                        onBackPressed();
                    }
                });
            }
        });
    }

}
