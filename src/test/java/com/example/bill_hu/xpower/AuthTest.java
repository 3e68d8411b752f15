/*
 * The tests drive the real activities and dialogs under Robolectric against the user pool service
 * that TestSupport reaches. TestSupport helpers start screens, sign in, wait, and give the code
 * sent to an address. Dialogs are taken in sequence: nextDialog is handed the dialog just left, or
 * null for the first, and returns the one that follows. newUser sets up accounts directly through
 * AuthManager when a test needs an existing one. The last test calls AwsErrorMapper on its own,
 * with no screen.
 */
package com.example.bill_hu.xpower;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.cognitoidentity.model.InvalidIdentityPoolConfigurationException;
import com.amazonaws.services.cognitoidentityprovider.model.CodeMismatchException;
import com.amazonaws.services.cognitoidentityprovider.model.InvalidParameterException;
import com.amazonaws.services.cognitoidentityprovider.model.LimitExceededException;
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException;
import com.amazonaws.services.cognitoidentityprovider.model.ResourceNotFoundException;
import com.amazonaws.services.cognitoidentityprovider.model.UserNotConfirmedException;
import com.amazonaws.services.cognitoidentityprovider.model.UserNotFoundException;
import com.amazonaws.services.cognitoidentityprovider.model.UsernameExistsException;
import com.example.bill_hu.xpower.activity.LoginActivity;
import com.example.bill_hu.xpower.activity.MainActivity;
import com.example.bill_hu.xpower.activity.SignupActivity;
import com.example.bill_hu.xpower.cloud.AuthManager;
import com.example.bill_hu.xpower.errors.AwsErrorMapper;
import com.powertech.xpower.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.net.UnknownHostException;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign up, sign in, activate, resend the code, forgot password; the sign-up form's checks and AwsErrorMapper. */
@RunWith(RobolectricTestRunner.class)
public class AuthTest {

    // The form signs up, the code dialog confirms, and the screen goes back to Login
    @Test
    public void signUpAsksForTheCodeConfirmsAndGoesBack() {

        String email = TestSupport.newEmail();
        LoginActivity login = TestSupport.login().get();
        // Runs posted start-up work on the main looper and moves its clock on by one second. That
        // is more than ClickGuard's 500 ms between let-through taps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        login.findViewById(R.id.login_signup).performClick();
        // Robolectric records the started intent instead of opening the screen, so the test builds
        // SignupActivity from that intent.
        Intent intent = TestSupport.startedActivity(login, SignupActivity.class);
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class, intent).setup().get();

        // The same password is given twice, so the form's mismatch check passes and the request
        // goes to the service.
        fillSignup(signup, email, TestSupport.PASSWORD, TestSupport.PASSWORD);
        Fragment code = TestSupport.nextDialog(signup, null);
        // The code dialog's first field takes the confirmation code sent to this address.
        type(code, R.id.edittext_input1, TestSupport.codeFor(email));
        code.getView().findViewById(R.id.msg_ok).performClick();
        Fragment done = TestSupport.nextDialog(signup, code);
        assertEquals("success", message(done));
        done.getView().findViewById(R.id.msg_ok).performClick();
        // OK on the success dialog closes sign-up, leaving the login screen on top.
        assertTrue(signup.isFinishing());

        // Reaching MainActivity with the new account shows that both sign-up and confirmation
        // reached the service.
        TestSupport.signIn(login, email, TestSupport.PASSWORD);
        assertNotNull(TestSupport.mainStartedBy(login));
    }

    // Sign-up rules: mismatch, then blank email, then blank password, each shaking its field; then the service's mapped answer
    @Test
    public void signUpFormChecksInOrder() {

        // Needed below as the context that newUser passes to AuthManager.
        LoginActivity login = TestSupport.login().get();
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();

        // With the email blank and the passwords differing, the mismatch message wins, so that
        // check runs before the blank-email one.
        fillSignup(signup, "", "a", "b");
        assertEquals(signup.getString(R.string.pass_match_error), text(signup, R.id.signup_error_msg));
        assertNotNull(signup.findViewById(R.id.confirm_pass).getAnimation());

        // Two empty passwords are equal, so the mismatch check passes and the blank email is
        // caught.
        fillSignup(signup, "", "", "");
        assertEquals(signup.getString(R.string.email_blank), text(signup, R.id.signup_error_msg));
        assertNotNull(signup.findViewById(R.id.email).getAnimation());

        // With an email given, the equal but empty passwords fall to the blank-password check.
        fillSignup(signup, TestSupport.newEmail(), "", "");
        assertEquals(signup.getString(R.string.pass_blank), text(signup, R.id.signup_error_msg));
        assertNotNull(signup.findViewById(R.id.pass).getAnimation());

        // newUser has already signed this address up, so the service refuses the form's sign-up.
        // The form then shows the mapped UsernameExistsException message.
        fillSignup(signup, newUser(login, false), TestSupport.PASSWORD, TestSupport.PASSWORD);
        TestSupport.waitUntil(() -> text(signup, R.id.signup_error_msg).length() > 0);
        assertEquals("User already exists", text(signup, R.id.signup_error_msg));
    }

    // Blank fields shake, and a wrong password shows the mapped error
    @Test
    public void signInChecksBlanksAndShowsTheMappedError() {

        LoginActivity login = TestSupport.login().get();
        String email = newUser(login, true);

        // With both fields blank, only the email message shows, so the email is checked first.
        TestSupport.signIn(login, "", "");
        assertEquals(login.getString(R.string.email_blank), text(login, R.id.login_error_msg));
        assertNotNull(login.findViewById(R.id.login_email).getAnimation());

        TestSupport.signIn(login, email, "");
        assertEquals(login.getString(R.string.pass_blank), text(login, R.id.login_error_msg));
        assertNotNull(login.findViewById(R.id.login_pass).getAnimation());

        TestSupport.signIn(login, email, "wrong");
        // Waiting for the text to move off the last local message is how the test knows the
        // service has answered.
        TestSupport.waitUntil(() -> !text(login, R.id.login_error_msg).equals(login.getString(R.string.pass_blank)));
        // NotAuthorizedException maps to its own message, in the service's wording.
        assertEquals("Incorrect username or password.", text(login, R.id.login_error_msg));
        // A refused sign-in fires no intent for MainActivity.
        assertNull(TestSupport.startedActivity(login, MainActivity.class));
    }

    // The credentials cached at sign-in make the next start of Login sign in by itself
    @Test
    public void cachedCredentialsSignInAtTheNextStart() {

        // Signing in saves the email and password through CredentialStore, and SharedPreferences
        // keep them for the rest of the test. A fresh LoginActivity therefore finds them and
        // starts MainActivity unasked.
        TestSupport.signedInMain();
        ActivityController<LoginActivity> next = Robolectric.buildActivity(LoginActivity.class).setup();
        assertNotNull(TestSupport.mainStartedBy(next.get()));
    }

    // The activate dialog takes the email and the code and confirms the account
    @Test
    public void activateConfirmsTheAccount() {

        LoginActivity login = TestSupport.login().get();
        String email = newUser(login, false);

        login.findViewById(R.id.login_activate).performClick();
        Fragment activate = TestSupport.nextDialog(login, null);
        // The activate dialog takes the email in its first field and the code in its second.
        type(activate, R.id.edittext_input1, email);
        type(activate, R.id.edittext_input2, TestSupport.codeFor(email));
        activate.getView().findViewById(R.id.msg_ok).performClick();
        assertEquals("success", message(TestSupport.nextDialog(login, activate)));

        TestSupport.signIn(login, email, TestSupport.PASSWORD);
        assertNotNull(TestSupport.mainStartedBy(login));
    }

    // The resend dialog sends a new code, then the code dialog confirms the account
    @Test
    public void resendSendsANewCodeThatConfirms() {

        LoginActivity login = TestSupport.login().get();
        String email = newUser(login, false);

        login.findViewById(R.id.login_resend_code).performClick();
        Fragment resend = TestSupport.nextDialog(login, null);
        type(resend, R.id.edittext_input1, email);
        resend.getView().findViewById(R.id.msg_ok).performClick();
        // The resend dialog leads straight to a code dialog for the same address.
        Fragment code = TestSupport.nextDialog(login, resend);
        // Two codes are expected: one from the sign-up inside newUser and one from this resend.
        assertEquals(2, codesSentTo(email));
        type(code, R.id.edittext_input1, TestSupport.codeFor(email));
        code.getView().findViewById(R.id.msg_ok).performClick();
        assertEquals("success", message(TestSupport.nextDialog(login, code)));
    }

    // The code is sent, the new password dialog sets it, and it signs in
    @Test
    public void forgotPasswordSetsANewOneThatSignsIn() {

        LoginActivity login = TestSupport.login().get();
        String email = newUser(login, true);

        login.findViewById(R.id.login_forgetpass).performClick();
        Fragment forgot = TestSupport.nextDialog(login, null);
        type(forgot, R.id.edittext_input1, email);
        forgot.getView().findViewById(R.id.msg_ok).performClick();
        Fragment reset = TestSupport.nextDialog(login, forgot);
        // The reset dialog takes the new password twice, then the code sent by the forgot-password
        // step.
        type(reset, R.id.edittext_input1, "Changed-456");
        type(reset, R.id.edittext_input2, "Changed-456");
        type(reset, R.id.edittext_input3, TestSupport.codeFor(email));
        reset.getView().findViewById(R.id.msg_ok).performClick();
        assertEquals("success", message(TestSupport.nextDialog(login, reset)));

        // Only the new password is tried here; the old one is never attempted.
        TestSupport.signIn(login, email, "Changed-456");
        assertNotNull(TestSupport.mainStartedBy(login));
    }

    // AwsErrorMapper: each kind gives its message; a client error keeps the cause's (or its own) last part, or the network message
    @Test
    public void awsErrorsMapToTheirMessages() {

        AwsErrorMapper mapper = AwsErrorMapper.getInstance();
        Exception[] kinds = {new UserNotFoundException("m1"), new UsernameExistsException("m2"),
                new InvalidParameterException("m3"), new NotAuthorizedException("m4"), new LimitExceededException("m5"),
                new CodeMismatchException("m6"), new UserNotConfirmedException("m7"), new ResourceNotFoundException("m8"),
                new AmazonServiceException("m9"), new InvalidIdentityPoolConfigurationException("m10"),
                new SecurityException("m11")};
        // The messages run m1 to m11 in array order, so kinds[i] expects "m" + (i + 1). For
        // example, kinds[9], InvalidIdentityPoolConfigurationException, must give m10.
        for (int i = 0; i < kinds.length; i++)
            assertEquals("m" + (i + 1), mapper.toErrorMessage(kinds[i]));

        AmazonClientException client = new AmazonClientException("failed");
        // A client error with a cause expects that cause's message, here whole, behind a leading
        // space.
        client.initCause(new UnknownHostException("Unable to resolve host"));
        assertEquals(" Unable to resolve host", mapper.toErrorMessage(client));
        client = new AmazonClientException("failed");
        client.initCause(new UnknownHostException("api.example: No address associated with hostname"));
        // A cause text about no address for the host expects the fixed network message instead.
        assertEquals("Network error, please retry", mapper.toErrorMessage(client));
        // Without a cause, the client error's own message is expected, also behind a space.
        assertEquals(" offline", mapper.toErrorMessage(new AmazonClientException("offline")));
        // An exception of no handled kind expects its class name, not its message x.
        assertEquals("java.lang.IllegalStateException", mapper.toErrorMessage(new IllegalStateException("x")));
    }

    private static void fillSignup(SignupActivity signup, String email, String pass, String confirm) {

        ((EditText) signup.findViewById(R.id.email)).setText(email);
        ((EditText) signup.findViewById(R.id.pass)).setText(pass);
        ((EditText) signup.findViewById(R.id.confirm_pass)).setText(confirm);
        // The local checks answer on the click itself, so callers read the error text at once. A
        // service reply needs a wait.
        signup.findViewById(R.id.done).performClick();
    }

    /** A new user signed up through AuthManager (as the sign-up screen does), confirmed or not. */
    private static String newUser(LoginActivity login, boolean confirm) {

        String email = TestSupport.newEmail();
        AuthManager auth = AuthManager.getInstance(login);
        // authCall supplies the callback for the AuthManager call, and confirming comes only after
        // sign-up.
        TestSupport.authCall(callback -> auth.signUp(email, TestSupport.PASSWORD, callback));
        // Unconfirmed users serve the activate, resend and duplicate sign-up tests.
        if (confirm)
            TestSupport.authCall(callback -> auth.confirmSignUp(email, TestSupport.codeFor(email), callback));
        return email;
    }

    private static void type(Fragment dialog, int id, String text) {

        ((EditText) dialog.getView().findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {

        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String message(Fragment dialog) {

        // R.id.m_msg is the message text of the result dialogs.
        return ((TextView) dialog.getView().findViewById(R.id.m_msg)).getText().toString();
    }

    private static int codesSentTo(String email) {

        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CognitoStandIn"))
            if (item.msg.contains(" for " + email + ": "))
                count++;
        return count;
    }
}
