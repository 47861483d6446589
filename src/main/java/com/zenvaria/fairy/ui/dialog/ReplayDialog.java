/*
 * Shows a two-button prompt that asks whether to continue or exit and reports the choice to an
 * optional ReplayListener before closing. The exit button gets focus every time the dialog is
 * shown.
 */
package com.zenvaria.fairy.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.zenvaria.fairy.ui.base.BaseDialog;
import com.zenvaria.support.gonzalez.view.GonTextView;
import com.newsunshine.turbo.R;

public class ReplayDialog extends BaseDialog implements View.OnClickListener, View.OnFocusChangeListener {

    private GonTextView continueButton, exitButton;

    ReplayListener listener;

    public ReplayDialog(Context context) {
        super(context);
    }

    /**
     * The listener is called before dismiss, and a null listener simply means the dialog closes
     * without reporting anything.
     */
    @Override
    public void onClick(View v) {
        if (v == exitButton) {
            if(listener != null) {
                listener.onExit();
            }
            dismiss();
        } else if (v == continueButton) {
            if(listener != null) {
                listener.onContinue();
            }
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_replay);
        super.onCreate(savedInstanceState);
        exitButton = (GonTextView) findViewById(R.id.dialog_exit_exit_ftv);
        continueButton = (GonTextView) findViewById(R.id.dialog_exit_continue_ftv);

        continueButton.setOnClickListener(this);
        exitButton.setOnClickListener(this);
        continueButton.setOnFocusChangeListener(this);
        exitButton.setOnFocusChangeListener(this);
        if(exitButton != null){
            exitButton.requestFocus();
        }

    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        v.setBackgroundResource(hasFocus ? R.drawable.btn_foc : R.drawable.btn_nor);
    }

    public void setListener(ReplayListener listener) {
        this.listener = listener;
    }

    /**
     * Focus is requested again here because onCreate runs only on the first show, so a reused
     * dialog would otherwise keep the previous focus.
     */
    @Override
    public void show(){
        super.show();
        if(exitButton != null){
            exitButton.requestFocus();
        }
    }

    public interface ReplayListener {
        void onExit();
        void onContinue();
    }

}
