/*
 * Runs as an activity laid out as a numeric keypad. Digits come from on-screen buttons or hardware
 * number keys and are appended to contentTv, and delete clears it. Confirm posts a KeysEvent on
 * RxBus, calls the listener and finishes; cancel calls the listener and finishes. onFocusChange
 * records the last view in focusedView and swaps button backgrounds. A two-second main-thread
 * interval posts a VisibilityEvent with hide false and re-requests focus on that view. The
 * interval lasts until onDestroy or disposeTimer disposes it.
 */
package com.zenvaria.fairy.ui.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zenvaria.bll.rxevents.KeysEvent;
import com.zenvaria.bll.rxevents.VisibilityEvent;
import com.zenvaria.fairy.ui.base.BaseActivity;
import com.zenvaria.fairy.util.FastClickUtil;
import com.zenvaria.support.gonzalez.layout.GonRelativeLayout;
import com.zenvaria.support.gonzalez.view.GonTextView;
import com.zenvaria.support.rxbus.RxBus;
import com.newsunshine.turbo.R;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;

import java.util.concurrent.TimeUnit;

public class NumberBoardDialog extends BaseActivity implements View.OnFocusChangeListener{
    /**
     * Holds the accumulated input; confirm reads it and listener.onConfirm receives it.
     */
    @BindView(R.id.dialog_keyboard_content_tv) GonTextView contentTv;
    @BindView(R.id.dialog_sure_ftv) GonTextView okTv;
    @BindView(R.id.dialog_cancel_ftc) GonTextView cancelTv;
    @BindView(R.id.dialog_keyboard_del_tv) GonTextView delTv;
    @BindView(R.id.dialog_keyboard_num0) GonTextView num0;
    @BindView(R.id.dialog_keyboard_num1) GonTextView num1;
    @BindView(R.id.dialog_keyboard_num2) GonTextView num2;
    @BindView(R.id.dialog_keyboard_num3) GonTextView num3;
    @BindView(R.id.dialog_keyboard_num4) GonTextView num4;
    @BindView(R.id.dialog_keyboard_num5) GonTextView num5;
    @BindView(R.id.dialog_keyboard_num6) GonTextView num6;
    @BindView(R.id.dialog_keyboard_num7) GonTextView num7;
    @BindView(R.id.dialog_keyboard_num8) GonTextView num8;
    @BindView(R.id.dialog_keyboard_num9) GonTextView num9;
    @BindView(R.id.rootView) GonRelativeLayout rootView;
    /**
     * Handle to the repeating interval; it is set to null after disposal, so later disposal calls
     * do nothing.
     */
    Disposable timerSubscription;
    /**
     * The view from the latest focus-change callback, whether that view gained or lost focus; the
     * delayed runnables and each timer tick return focus to it.
     */
    View focusedView;
    /**
     * Optional callback set through setListener; when it is null, confirm still posts the
     * KeysEvent and finishes.
     */
    NumberBoardListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_numberboard);
        super.onCreate(savedInstanceState);
        // Binding must follow setContentView so the ids resolve; every annotated field is null
        // before this call.
        ButterKnife.bind(this);
        // All thirteen buttons share this one focus listener, so tracking and highlighting work
        // across the whole keypad.
        okTv.setOnFocusChangeListener(this);
        cancelTv.setOnFocusChangeListener(this);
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
        // The first tick fires two seconds after subscribing and one fires every two seconds after
        // that. observeOn moves each tick to the main thread because onDelayElapsed touches views.
        timerSubscription = Observable.interval(2, TimeUnit.SECONDS)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(aLong -> onDelayElapsed(aLong));
        if(timerSubscription == null){
            timerSubscription = Observable.interval(2, TimeUnit.SECONDS)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new io.reactivex.functions.Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) throws Exception {
                            com.zenvaria.bll.rxevents.VisibilityEvent event = new VisibilityEvent();
                            event.setHide(false);
                            RxBus.getInstance().post(event);
                        }
                    });
        }
        // Cancel takes focus first, and ok's down-navigation points at itself so pressing down
        // stays on ok. After 800 ms the saved focusedView is focused again.
        if (okTv != null) {
            cancelTv.requestFocus();
            okTv.setNextFocusDownId(okTv.getId());
            okTv.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (focusedView != null) {
                        focusedView.requestFocus();
                    }
                }
            }, 800);
        }
        // The same steps are repeated with a 1200 ms delay, giving a second focus restore.
        if (okTv != null) {
            cancelTv.requestFocus();
            okTv.setNextFocusDownId(okTv.getId());
            okTv.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (focusedView != null) {
                        focusedView.requestFocus();
                    }
                }
            }, 1200);
        }
        // Ok ends as both focusedView and the focused view, so the delayed restores and the timer
        // bring focus back to ok unless the user moves it.
        focusedView = okTv;
        okTv.requestFocus();
        okTv.setNextFocusDownId(okTv.getId());
        // Input starts empty each time the activity is created.
        if(contentTv != null){
            contentTv.setText("");
        }
    }

    /**
     * Each tick posts a VisibilityEvent with hide false, then reasserts focus on the last recorded
     * view.
     */
    private void onDelayElapsed(Long aLong) throws Exception {
        com.zenvaria.bll.rxevents.VisibilityEvent event = new VisibilityEvent();
        event.setHide(false);
        RxBus.getInstance().post(event);
        if (focusedView != null) {
            focusedView.requestFocus();
        }
    }

    /**
     * Digit buttons append their own label, so "12" followed by button "3" gives "123".
     */
    @OnClick({R.id.dialog_cancel_ftc,R.id.dialog_keyboard_del_tv,R.id.dialog_sure_ftv,R.id.dialog_keyboard_num0,R.id.dialog_keyboard_num1,
            R.id.dialog_keyboard_num2,R.id.dialog_keyboard_num3,
            R.id.dialog_keyboard_num4,R.id.dialog_keyboard_num5,R.id.dialog_keyboard_num6,
            R.id.dialog_keyboard_num7,R.id.dialog_keyboard_num8,R.id.dialog_keyboard_num9,})
    public void onClick(View v) {
        GonTextView textView = (GonTextView)v;
        switch(v.getId()) {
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
                contentTv.setText(contentTv.getText().toString() + textView.getText());
                break;
            // Delete empties the whole input, not just the last character.
            case R.id.dialog_keyboard_del_tv:
                contentTv.setText("");
                break;
            // An empty input is ignored and the activity stays open. The KeysEvent is posted only
            // when FastClickUtil reports no fast click, but the listener call and finish() run
            // either way.
            case R.id.dialog_sure_ftv:
                if(TextUtils.isEmpty(contentTv.getText().toString())){
                    return;
                }
                if (!FastClickUtil.isFastClick()) {
                    KeysEvent keysEvent = new KeysEvent(contentTv.getText().toString());
                    RxBus.getInstance().post(keysEvent);
                }
                if (listener != null) {
                    listener.onConfirm(contentTv.getText().toString());
                }
                finish();
                break;
            // Cancel sends no RxBus event; only the listener is told before the activity finishes.
            case R.id.dialog_cancel_ftc:
                if (listener != null) {
                    listener.onCancel();
                }
                finish();
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Disposing here stops further ticks from posting events or requesting focus once the
        // activity is being destroyed.
        if (timerSubscription != null) {
            timerSubscription.dispose();
            timerSubscription = null;
        }
        super.onDestroy();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        focusedView = v;
        v.setBackgroundResource(hasFocus ? R.drawable.btn_foc : R.drawable.btn_nor);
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
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Replaces any earlier listener; null is allowed and turns off the callbacks.
     */
    public void setListener(NumberBoardListener listener) {
        this.listener = listener;
    }

    /**
     * Disposes the interval the same way onDestroy does; calling it again does nothing.
     */
    public void disposeTimer() {
        if (timerSubscription != null) {
            timerSubscription.dispose();
            timerSubscription = null;
        }
    }

    /**
     * onConfirm receives the non-empty input text, and onCancel receives nothing.
     */
    public interface NumberBoardListener {
        void onCancel();

        void onConfirm(String number);
    }
}
