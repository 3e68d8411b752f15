/*
 * Builds a fixed-width message dialog whose layout depends on an integer type: a plain message
 * with one or two buttons, or one to three text inputs for email, code or password entry.
 * newInstance() stores the type and message in the arguments bundle, and onCreateView() reads them
 * back, shows or hides each view, and picks hints and input types by searching the message for
 * "token" or "Change". The eye toggle switches the password fields between masked and shown.
 * Confirm and cancel go to the MessageDialogListener given to setListener(), or just dismiss when
 * none is set.
 */
package com.example.bill_hu.xpower.cloud;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.powertech.xpower.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Custom message dialog with optional input fields
 */
public class MessageDialog extends android.support.v4.app.DialogFragment {

    /**
     * Assigned in onCreateView() and read later by the click listeners, so they stay null until
     * the view is created.
     */
    private EditText input1, input2, input3;
    private ImageView showPassToggle;
    private TextView messageView, cancelButton, confirmButton;
    private View divider;
    /**
     * When this is null, both buttons only dismiss; it must be set before a click for input to
     * reach a caller.
     */
    private MessageDialogListener listener;

    // Type:
    // 0 - one button, 1 - two buttons, 2 - one input, 3 - two inputs, 4 - three inputs
    public static MessageDialog newInstance(int type, String msg) {
        // The "type" and "msg" keys must match the ones read back in onCreateView(); type takes the values 0
        // to 4 listed above.
        MessageDialog dialog = new MessageDialog();
        // A non-cancelable DialogFragment dialog does not close on back or on an outside touch, so
        // it closes only through the buttons or code.
        dialog.setCancelable(false);
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        bundle.putString("msg", msg);
        dialog.setArguments(bundle);
        return dialog;
    }
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Transparent background
        // Customize view elements
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The view is inflated with a null parent, so sizing comes from the LayoutParams set below
        // rather than from a container.
        View view = inflater.inflate(R.layout.fragment_message_dialog, null);
        messageView = view.findViewById(R.id.m_msg);
        input1 = view.findViewById(R.id.edittext_input1);
        input2 = view.findViewById(R.id.edittext_input2);
        input3 = view.findViewById(R.id.edittext_input3);
        showPassToggle = view.findViewById(R.id.show_pass);
        cancelButton = view.findViewById(R.id.msg_cancel);
        confirmButton = view.findViewById(R.id.msg_ok);
        divider = view.findViewById(R.id.line);

        // Change dialog width to a fixed size
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Ninety percent of the screen width, for example 720 px gives 648 px; the int cast drops
        // any fraction.
        double width = metrics.widthPixels * 0.9;
        messageView.setLayoutParams(new LinearLayout.LayoutParams((int) width, ViewGroup.LayoutParams.MATCH_PARENT));

        // Get arguments
        int type = getArguments().getInt("type");
        final String msg = getArguments().getString("msg");
        messageView.setText(msg);
        // 0 - one button, 1 - two buttons, 2 - one input, 3 - two inputs, 4 - three inputs
        switch (type) {
            // Each case sets the visibility of every input, the toggle, both buttons and the
            // divider; any other type falls to default and keeps the layout's own visibility.
            case 0:
                input1.setVisibility(View.GONE);
                input2.setVisibility(View.GONE);
                input3.setVisibility(View.GONE);
                showPassToggle.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                confirmButton.setVisibility(View.VISIBLE);
                divider.setVisibility(View.GONE);
                break;
            case 1:
                input1.setVisibility(View.GONE);
                input2.setVisibility(View.GONE);
                input3.setVisibility(View.GONE);
                showPassToggle.setVisibility(View.GONE);
                cancelButton.setVisibility(View.VISIBLE);
                confirmButton.setVisibility(View.VISIBLE);
                divider.setVisibility(View.VISIBLE);
                break;
            case 2:
                input1.setVisibility(View.VISIBLE);
                input2.setVisibility(View.GONE);
                input3.setVisibility(View.GONE);
                showPassToggle.setVisibility(View.GONE);
                cancelButton.setVisibility(View.VISIBLE);
                confirmButton.setVisibility(View.VISIBLE);
                divider.setVisibility(View.VISIBLE);
                // A message containing "token" asks for a code, and any other message asks for an
                // email; both raise the soft keyboard when the dialog opens.
                if (msg.indexOf("token")  > -1) {
                    input1.setHint(R.string.very_code);
                    getDialog().getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                } else {
                    input1.setHint(R.string.enter_email);
                    getDialog().getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                }
                break;
            // Two inputs always mean email first and code second, whatever the message says.
            case 3:
                input1.setVisibility(View.VISIBLE);
                input2.setVisibility(View.VISIBLE);
                input3.setVisibility(View.GONE);
                showPassToggle.setVisibility(View.GONE);
                cancelButton.setVisibility(View.VISIBLE);
                confirmButton.setVisibility(View.VISIBLE);
                divider.setVisibility(View.VISIBLE);
                input1.setHint(R.string.enter_email);
                input2.setHint(R.string.very_code);
                getDialog().getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                break;
            // Only this type shows the eye toggle, so the toggle's handler only matters here.
            case 4:
                input1.setVisibility(View.VISIBLE);
                input2.setVisibility(View.VISIBLE);
                input3.setVisibility(View.VISIBLE);
                showPassToggle.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
                confirmButton.setVisibility(View.VISIBLE);
                divider.setVisibility(View.VISIBLE);
                // With "Change", all three fields are masked as current, new and confirm password;
                // otherwise the first two are the new password and its confirmation, and input3 is
                // a code field that keeps the layout's input type.
                if (msg.indexOf("Change")  > -1) {
                    input1.setInputType(
                            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    input2.setInputType(
                            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    input3.setInputType(
                            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    input1.setHint(R.string.enter_current_pass);
                    input2.setHint(R.string.enter_new_pass);
                    input3.setHint(R.string.confirm_new_pass);
                    getDialog().getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                } else {
                    input1.setInputType(
                            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    input2.setInputType(
                            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    input1.setHint(R.string.enter_new_pass);
                    input2.setHint(R.string.confirm_new_pass);
                    input3.setHint(R.string.very_code);
                    getDialog().getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                }
                break;
            default:
                break;
        }

        // Set listeners on buttons
        showPassToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only input1's type is checked, and it stands for the group; after type 4 setup
                // it is masked, so the first click shows the text and sets the eye-open icon, and
                // the next click masks it again.
                if (input1.getInputType() == (
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                )) {
                    // The "Change" test must match the one in onCreateView() so the toggle covers
                    // the same fields that were masked there.
                    if (msg.indexOf("Change")  > -1) {
                        input1.setInputType(
                                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD |
                                        InputType.TYPE_CLASS_TEXT);
                        input2.setInputType(
                                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD |
                                        InputType.TYPE_CLASS_TEXT);
                        input3.setInputType(
                                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD |
                                        InputType.TYPE_CLASS_TEXT);
                    } else {
                        input1.setInputType(
                                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD |
                                        InputType.TYPE_CLASS_TEXT);
                        input2.setInputType(
                                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD |
                                        InputType.TYPE_CLASS_TEXT);
                    }
                    showPassToggle.setImageResource(R.drawable.ic_android_eye_open_24dp);
                } else {
                    if (msg.indexOf("Change")  > -1) {
                        input1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        input2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        input3.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    } else {
                        input1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        input2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }
                    showPassToggle.setImageResource(R.drawable.ic_android_eye_close_24dp);
                }
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a listener the button only closes the dialog and the typed text is
                // discarded.
                if (listener == null) {
                    dismiss();
                } else {
                    // All three keys are always put, even for fields this type hides, so the
                    // listener sees ed1 to ed3 each time, and a hidden field gives its text as it
                    // stands.
                    Map<String, String> map = new HashMap<>();
                    map.put("ed1", input1.getText().toString());
                    map.put("ed2", input2.getText().toString());
                    map.put("ed3", input3.getText().toString());
                    // With a listener set, dismiss() is not called here; what happens next is left to
                    // onConfirm.
                    listener.onConfirm(map);
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) {
                    dismiss();
                } else {
                    // As with confirm, a set listener replaces the dismiss() call entirely.
                    listener.onCancel();
                }
            }
        });

        return view;
    }

    /**
     * Callbacks for the two buttons; each one takes over closing the dialog, since the buttons do
     * not dismiss when a listener is set.
     */
    public interface MessageDialogListener {
        public void onCancel();
        public void onConfirm(Map<String, String> map);
    }

    /**
     * Can be called before or after the dialog is shown, since the click handlers read the field
     * only when clicked.
     */
    public void setListener(MessageDialogListener listener) {
        this.listener = listener;
    }
}
