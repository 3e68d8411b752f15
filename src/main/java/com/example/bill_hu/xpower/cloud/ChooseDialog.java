/*
 * Shows a message with two radio buttons, checks one of them from the arguments, and on a tap
 * dismisses itself and reports "rb1" or "rb2" to the listener. newInstance puts the message and
 * checked index in the arguments bundle so they survive recreation, while the listener lives only
 * in a field.
 */
package com.example.bill_hu.xpower.cloud;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.example.bill_hu.xpower.utility.DensityUtils;
import com.powertech.xpower.R;

public class ChooseDialog extends DialogFragment {

    public interface ChoiceListener {
        void onChoice(String option);
    }

    private TextView messageView;
    private RadioButton optionOne;
    private RadioButton optionTwo;

    private ChoiceListener listener;

    /**
     * checked 0 selects the first option and 1 the second; any other value, such as -1, leaves
     * both unchecked.
     */
    public static ChooseDialog newInstance(String message, int checked) {

        ChooseDialog dialog = new ChooseDialog();
        dialog.setCancelable(true);
        Bundle args = new Bundle();
        args.putString("msg", message);
        args.putInt("checked", checked);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The transparent window background lets only the inflated layout's own background show
        // around the content.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        final View view = inflater.inflate(R.layout.fragment_choose_dialog,null);

        messageView = view.findViewById(R.id.c_msg);
        optionOne = view.findViewById(R.id.rb1);
        optionTwo = view.findViewById(R.id.rb2);

        double width = DensityUtils.getScreenWidth(getContext());
        // The message is set to 80% of the screen width, truncated to whole pixels; a 1080 px wide
        // screen gives 864 px.
        messageView.setLayoutParams(new LinearLayout.LayoutParams((int)(width*0.8),LinearLayout.LayoutParams.MATCH_PARENT));

        int checked = getArguments().getInt("checked");
        String msg = getArguments().getString("msg");

        messageView.setText(msg);

        if (checked == 0){
            optionOne.setChecked(true);
        }else if (checked == 1){
            optionTwo.setChecked(true);
        }

        // A dialog the system recreates has no listener: the tap then only dismisses it.
        optionOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Dismissed before the listener runs, so the dialog closes even if the listener
                // throws.
                dismiss();
                if (listener != null) listener.onChoice("rb1");
            }
        });

        optionTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismiss();
                if (listener != null) listener.onChoice("rb2");
            }
        });

        return view;
    }

    /**
     * Call after newInstance and before showing; the listener is not kept in the arguments, so it
     * is lost if the dialog is recreated.
     */
    public void setListener(ChoiceListener listener) {

        this.listener = listener;
    }
}
