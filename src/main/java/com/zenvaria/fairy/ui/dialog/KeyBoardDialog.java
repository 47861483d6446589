/*
 * An on-screen keyboard dialog for entering a string with D-pad or touch, then handing it to a
 * callback. Clicks on digit, letter and space keys append to the text field; the delete key
 * empties it; the find key passes the text to the registered OnInputListener and dismisses.
 * onCreate inflates and binds the views, makes the dialog the focus listener of every bound view
 * and the key listener of the ten digit keys, then focuses the find key. Focus changes recolour
 * the keys or, for the text field, toggle its focusability and raise the soft keyboard. Each
 * show() clears the text and refocuses the find key, and hardware digit keys also append digits
 * through onKeyDown.
 */
package com.zenvaria.fairy.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zenvaria.fairy.ui.base.BaseDialog;
import com.zenvaria.support.gonzalez.view.GonTextView;
import com.newsunshine.turbo.R;

/**
 * Acts as its own focus and key listener, so every key routes its events back into this one
 * instance's text field.
 */
public class KeyBoardDialog extends BaseDialog implements View.OnFocusChangeListener, View.OnKeyListener {

    public KeyBoardDialog(Context context) {
        super(context);
    }

    /**
     * Besides being the find key, its handler also runs the delayed step in focusWithKeyboard, so
     * it must be bound before that method is called.
     */
    @BindView(R.id.dialog_keyboard_find_tv)
    GonTextView findTv;
    @BindView(R.id.dialog_keyboard_del_tv)
    GonTextView delTv;
    @BindView(R.id.dialog_keyboard_num0)
    GonTextView num0;
    @BindView(R.id.dialog_keyboard_num1)
    GonTextView num1;
    @BindView(R.id.dialog_keyboard_num2)
    GonTextView num2;
    @BindView(R.id.dialog_keyboard_num3)
    GonTextView num3;
    @BindView(R.id.dialog_keyboard_num4)
    GonTextView num4;
    @BindView(R.id.dialog_keyboard_num5)
    GonTextView num5;
    @BindView(R.id.dialog_keyboard_num6)
    GonTextView num6;
    @BindView(R.id.dialog_keyboard_num7)
    GonTextView num7;
    @BindView(R.id.dialog_keyboard_num8)
    GonTextView num8;
    @BindView(R.id.dialog_keyboard_num9)
    GonTextView num9;
    @BindView(R.id.dialog_keyboard_numA)
    GonTextView numA;
    @BindView(R.id.dialog_keyboard_numB)
    GonTextView numB;
    @BindView(R.id.dialog_keyboard_numC)
    GonTextView numC;
    @BindView(R.id.dialog_keyboard_numD)
    GonTextView numD;
    @BindView(R.id.dialog_keyboard_numE)
    GonTextView numE;
    @BindView(R.id.dialog_keyboard_numF)
    GonTextView numF;
    @BindView(R.id.dialog_keyboard_numG)
    GonTextView numG;
    @BindView(R.id.dialog_keyboard_numH)
    GonTextView numH;
    @BindView(R.id.dialog_keyboard_numI)
    GonTextView numI;
    @BindView(R.id.dialog_keyboard_numJ)
    GonTextView numJ;
    @BindView(R.id.dialog_keyboard_numK)
    GonTextView numK;
    @BindView(R.id.dialog_keyboard_numL)
    GonTextView numL;
    @BindView(R.id.dialog_keyboard_numM)
    GonTextView numM;
    @BindView(R.id.dialog_keyboard_numN)
    GonTextView numN;
    @BindView(R.id.dialog_keyboard_numO)
    GonTextView numO;
    @BindView(R.id.dialog_keyboard_numP)
    GonTextView numP;
    @BindView(R.id.dialog_keyboard_numQ)
    GonTextView numQ;
    @BindView(R.id.dialog_keyboard_numR)
    GonTextView numR;
    @BindView(R.id.dialog_keyboard_numS)
    GonTextView numS;
    @BindView(R.id.dialog_keyboard_numT)
    GonTextView numT;
    @BindView(R.id.dialog_keyboard_numU)
    GonTextView numU;
    @BindView(R.id.dialog_keyboard_numV)
    GonTextView numV;
    @BindView(R.id.dialog_keyboard_numW)
    GonTextView numW;
    @BindView(R.id.dialog_keyboard_numX)
    GonTextView numX;
    @BindView(R.id.dialog_keyboard_numY)
    GonTextView numY;
    @BindView(R.id.dialog_keyboard_numZ)
    GonTextView numZ;
    @BindView(R.id.dialog_keyboard_space)
    GonTextView spaceTv;
    /**
     * Holds the entered text; every edit rebuilds the whole string and writes it back with setText
     * rather than inserting at the cursor.
     */
    @BindView(R.id.dialog_keyboard_content_tv)
    EditText contentTv;
    /**
     * Clicking this key does not type anything; it moves focus to the text field and raises the
     * soft keyboard.
     */
    @BindView(R.id.dialog_keyboard_local)
    GonTextView localTv;

    /**
     * Sets whether the view may take focus in both normal and touch mode, then posts a step that
     * requests focus and forces the soft keyboard; that step does not look at hasFocus.
     */
    private void focusWithKeyboard(final View view, boolean hasFocus){
        view.setFocusable(hasFocus);
        view.setFocusableInTouchMode(hasFocus);
        final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Delay so the view can take focus before the soft keyboard is shown
        findTv.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.requestFocus();
                imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
            }
        }, 200);
    }

    /**
     * ButterKnife wires each listed id to this method, so a key left out of this list does nothing
     * when clicked even if it appears in the layout.
     */
    @OnClick({R.id.dialog_keyboard_content_tv, R.id.dialog_keyboard_local, R.id.dialog_keyboard_find_tv, R.id.dialog_keyboard_del_tv,
        R.id.dialog_keyboard_num0, R.id.dialog_keyboard_num1, R.id.dialog_keyboard_num2, R.id.dialog_keyboard_num3, R.id.dialog_keyboard_num4,
        R.id.dialog_keyboard_num5, R.id.dialog_keyboard_num6, R.id.dialog_keyboard_num7, R.id.dialog_keyboard_num8, R.id.dialog_keyboard_num9,
        R.id.dialog_keyboard_numA, R.id.dialog_keyboard_numB, R.id.dialog_keyboard_numC, R.id.dialog_keyboard_numD, R.id.dialog_keyboard_numE,
        R.id.dialog_keyboard_numF, R.id.dialog_keyboard_numG, R.id.dialog_keyboard_numH, R.id.dialog_keyboard_numI, R.id.dialog_keyboard_numJ,
        R.id.dialog_keyboard_numK, R.id.dialog_keyboard_numL, R.id.dialog_keyboard_numM, R.id.dialog_keyboard_numN, R.id.dialog_keyboard_numO,
        R.id.dialog_keyboard_numP, R.id.dialog_keyboard_numQ, R.id.dialog_keyboard_numR, R.id.dialog_keyboard_numS, R.id.dialog_keyboard_numT,
        R.id.dialog_keyboard_numU, R.id.dialog_keyboard_numV, R.id.dialog_keyboard_numW, R.id.dialog_keyboard_numX, R.id.dialog_keyboard_numY,
        R.id.dialog_keyboard_numZ, R.id.dialog_keyboard_space})
    public void onClick(View v){
        switch (v.getId()){
            case R.id.dialog_keyboard_content_tv:
            case R.id.dialog_keyboard_local:
                focusWithKeyboard(contentTv, true);
                break;
            // With no listener set, the text is dropped and the dialog only closes.
            case R.id.dialog_keyboard_find_tv:
                if (listener != null){
                    listener.onTextInput(contentTv.getText().toString());
                }
                dismiss();
                break;
            // Clears the whole text at once, not just the last character.
            case R.id.dialog_keyboard_del_tv:
                contentTv.setText("");
                break;
            case R.id.dialog_keyboard_num0:
            case R.id.dialog_keyboard_num1:
            case R.id.dialog_keyboard_num2:
            case R.id.dialog_keyboard_num3:
            case R.id.dialog_keyboard_num4:
            case R.id.dialog_keyboard_num5:
            case R.id.dialog_keyboard_num6:
            case R.id.dialog_keyboard_num7:
            case R.id.dialog_keyboard_num8:
            case R.id.dialog_keyboard_num9:
            case R.id.dialog_keyboard_numA:
            case R.id.dialog_keyboard_numB:
            case R.id.dialog_keyboard_numC:
            case R.id.dialog_keyboard_numD:
            case R.id.dialog_keyboard_numE:
            case R.id.dialog_keyboard_numF:
            case R.id.dialog_keyboard_numG:
            case R.id.dialog_keyboard_numH:
            case R.id.dialog_keyboard_numI:
            case R.id.dialog_keyboard_numJ:
            case R.id.dialog_keyboard_numK:
            case R.id.dialog_keyboard_numL:
            case R.id.dialog_keyboard_numM:
            case R.id.dialog_keyboard_numN:
            case R.id.dialog_keyboard_numO:
            case R.id.dialog_keyboard_numP:
            case R.id.dialog_keyboard_numQ:
            case R.id.dialog_keyboard_numR:
            case R.id.dialog_keyboard_numS:
            case R.id.dialog_keyboard_numT:
            case R.id.dialog_keyboard_numU:
            case R.id.dialog_keyboard_numV:
            case R.id.dialog_keyboard_numW:
            case R.id.dialog_keyboard_numX:
            case R.id.dialog_keyboard_numY:
            case R.id.dialog_keyboard_numZ:
                // Appends whatever label the pressed key shows, so the layout's label text decides
                // the character; for example, text "AB" plus a key labelled "C" gives "ABC".
                contentTv.setText(contentTv.getText().toString() + ((GonTextView)v).getText());
                break;
            case R.id.dialog_keyboard_space:
                // A single space is appended; repeated presses keep adding spaces, and none are
                // trimmed before the find key hands the text on.
                contentTv.setText(contentTv.getText().toString() + " ");
                break;
        }
    }


    @Override
    protected void onCreate(Bundle arg0) {
        // The layout is set before super.onCreate and ButterKnife.bind; bind looks up the ids in
        // the inflated views, so binding earlier would leave the fields unset.
        setContentView(R.layout.dialog_keyboard);
        super.onCreate(arg0);
        ButterKnife.bind(this);

        // Registered on the text field too, because onFocusChange treats that view differently
        // from the keys.
        findTv.setOnFocusChangeListener(this);
        delTv.setOnFocusChangeListener(this);
        num0.setOnFocusChangeListener(this);
        num1.setOnFocusChangeListener(this);
        num2.setOnFocusChangeListener(this);
        num3.setOnFocusChangeListener(this);
        num4.setOnFocusChangeListener(this);
        num5.setOnFocusChangeListener(this);
        num6.setOnFocusChangeListener(this);
        num7.setOnFocusChangeListener(this);
        num8.setOnFocusChangeListener(this);
        num9.setOnFocusChangeListener(this);
        numA.setOnFocusChangeListener(this);
        numB.setOnFocusChangeListener(this);
        numC.setOnFocusChangeListener(this);
        numD.setOnFocusChangeListener(this);
        numE.setOnFocusChangeListener(this);
        numF.setOnFocusChangeListener(this);
        numG.setOnFocusChangeListener(this);
        numH.setOnFocusChangeListener(this);
        numI.setOnFocusChangeListener(this);
        numJ.setOnFocusChangeListener(this);
        numK.setOnFocusChangeListener(this);
        numL.setOnFocusChangeListener(this);
        numM.setOnFocusChangeListener(this);
        numN.setOnFocusChangeListener(this);
        numO.setOnFocusChangeListener(this);
        numP.setOnFocusChangeListener(this);
        numQ.setOnFocusChangeListener(this);
        numR.setOnFocusChangeListener(this);
        numS.setOnFocusChangeListener(this);
        numT.setOnFocusChangeListener(this);
        numU.setOnFocusChangeListener(this);
        numV.setOnFocusChangeListener(this);
        numW.setOnFocusChangeListener(this);
        numX.setOnFocusChangeListener(this);
        numY.setOnFocusChangeListener(this);
        numZ.setOnFocusChangeListener(this);
        spaceTv.setOnFocusChangeListener(this);
        contentTv.setOnFocusChangeListener(this);
        localTv.setOnFocusChangeListener(this);

        // Only the digit keys get the key listener, so only from one of them does D-pad up jump
        // straight into the text field.
        num0.setOnKeyListener(this);
        num1.setOnKeyListener(this);
        num2.setOnKeyListener(this);
        num3.setOnKeyListener(this);
        num4.setOnKeyListener(this);
        num5.setOnKeyListener(this);
        num6.setOnKeyListener(this);
        num7.setOnKeyListener(this);
        num8.setOnKeyListener(this);
        num9.setOnKeyListener(this);

        // Starting focus on the find key gives it the focused background as soon as the dialog
        // opens.
        findTv.requestFocus();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v == contentTv){
            focusWithKeyboard(contentTv, hasFocus);
        }else{
            v.setBackgroundResource(hasFocus ? R.drawable.btn_foc : R.drawable.btn_nor);
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP){
                focusWithKeyboard(contentTv, true);
            }
        }
        // Returning false lets the normal focus move and click handling still run after the jump.
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode){
            case KeyEvent.KEYCODE_0:
                contentTv.setText(contentTv.getText().toString() + "0");
                break;
            case KeyEvent.KEYCODE_1:
                contentTv.setText(contentTv.getText().toString() + "1");
                break;
            case KeyEvent.KEYCODE_2:
                contentTv.setText(contentTv.getText().toString() + "2");
                break;
            case KeyEvent.KEYCODE_3:
                contentTv.setText(contentTv.getText().toString() + "3");
                break;
            case KeyEvent.KEYCODE_4:
                contentTv.setText(contentTv.getText().toString() + "4");
                break;
            case KeyEvent.KEYCODE_5:
                contentTv.setText(contentTv.getText().toString() + "5");
                break;
            case KeyEvent.KEYCODE_6:
                contentTv.setText(contentTv.getText().toString() + "6");
                break;
            case KeyEvent.KEYCODE_7:
                contentTv.setText(contentTv.getText().toString() + "7");
                break;
            case KeyEvent.KEYCODE_8:
                contentTv.setText(contentTv.getText().toString() + "8");
                break;
            case KeyEvent.KEYCODE_9:
                contentTv.setText(contentTv.getText().toString() + "9");
                break;
        }
        // The superclass still receives every key, including digits already appended here, so its
        // handling such as back-to-dismiss keeps working.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Callback that receives the entered text when the find key is clicked, just before the dialog
     * closes.
     */
    public interface OnInputListener{
        public void onTextInput(String text);
    }

    /**
     * May stay null; the find key checks for that before calling it.
     */
    OnInputListener listener;

    public void setListener(OnInputListener listener) {
        // Replaces any earlier listener, so only the last one set receives the text.
        this.listener = listener;
    }

    @Override
    public void show() {
        // Calls the superclass first; on the first show that runs onCreate, which binds the views
        // used below.
        super.show();
        // The null checks skip the reset if binding has not filled the fields.
        if (findTv != null){
            findTv.requestFocus();
        }
        if (contentTv != null){
            // Cleared on every show, so text from an earlier session never carries over into the
            // next one.
            contentTv.setText("");
        }
    }
}
