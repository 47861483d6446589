/*
 * Shows one dialog that serves two settings, picked by mode: the player type (three options) or
 * the video size (four options, the fourth being automatic). The options follow D-pad focus:
 * moving focus onto an option selects it, saves the index straight to SpUtils under playerType or
 * playerSize, and asks FairyApplication to apply the player preferences. show() reads the saved
 * index after super.show() has created the views, then draws the selection icons and focuses OK.
 */
package com.zenvaria.fairy.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.zenvaria.dal.prefs.SpUtils;
import com.zenvaria.fairy.application.FairyApplication;
import com.zenvaria.fairy.ui.base.BaseDialog;
import com.zenvaria.support.gonzalez.view.GonTextView;
import com.zenvaria.support.xlog.XLog;
import com.newsunshine.turbo.R;

public class PlayerSettingDialog2 extends BaseDialog implements View.OnClickListener, View.OnFocusChangeListener {

    /** 视频大小「自动」选项的索引，也是 playerSize 的默认值 */
    public static final int AUTO_INDEX = 3;

    int mode;//0: 播放器类型  1:视频大小更改
    /**
     * Index of the chosen option. It is loaded from preferences in show() and written back on
     * every change or OK press.
     */
    int selected;

    GonTextView titleView;
    GonTextView optionOne;
    GonTextView optionTwo;
    GonTextView optionThree;
    GonTextView optionFour;

    GonTextView okButton;

    public PlayerSettingDialog2(Context context, int mode) {
        super(context);
        this.mode = mode;

    }

    /**
     * Mode 0 hides the fourth option; any other mode shows it with the auto label.
     */
    private void setupLabels(){
        if(mode == 0){
            titleView.setText(R.string.dialog_player_type_tips);
            optionOne.setText(R.string.dialog_player_type_hard);
            optionTwo.setText(R.string.dialog_player_type_soft);
            optionThree.setText(R.string.dialog_player_type_system);
            optionFour.setVisibility(View.GONE);
        } else {
            titleView.setText(R.string.dialog_player_size_tips);
            optionOne.setText(R.string.dialog_player_size_origin);
            optionTwo.setText(R.string.dialog_player_size_center);
            optionThree.setText(R.string.dialog_player_size_full);
            optionFour.setText(R.string.activity_setting_size_auto);
            optionFour.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Swaps the option's drawable between the selected and unselected icons.
     */
    private void updateOption(GonTextView option, boolean selected) {
        option.setGonRightDrawable(getContext().getResources().getDrawable(
                selected ? R.drawable.icon_team_selected : R.drawable.icon_team_un_selected), 40, 40, 10);
    }

    /**
     * Choosing the option that is already selected returns early, so nothing is written. OK
     * dismisses and then falls through to the save, so the current index is stored once more on
     * confirm.
     */
    @Override
    public void onClick(View v) {
        if (v == optionOne) {
            if (selected == 0) return;
            selected = 0;
            refreshSelection();
        } else if (v == optionTwo) {
            if (selected == 1) return;
            selected = 1;
            refreshSelection();
        } else if (v == optionThree) {
            if (selected == 2) return;
            selected = 2;
            refreshSelection();
        } else if(v == optionFour) {
            if (selected == 3) return;
            selected = 3;
            refreshSelection();
        } else if (okButton == v) {
            dismiss();
        }
        if(mode == 0){
            SpUtils.getInstance().putInt("playerType", selected);
        } else {
            SpUtils.getInstance().putInt("playerSize", selected);
        }
        FairyApplication.instance.applyPlayerPrefs();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_player_setting);
        titleView = (GonTextView) findViewById(R.id.dialog_language_title);
        optionOne = (GonTextView) findViewById(R.id.dialog_language_rb1);
        optionTwo = (GonTextView) findViewById(R.id.dialog_language_rb2);
        optionThree = (GonTextView) findViewById(R.id.dialog_language_rb3);
        optionFour = (GonTextView) findViewById(R.id.dialog_language_rb4);

        okButton = (GonTextView) findViewById(R.id.dialog_language_ok_ftv);
        okButton.setOnClickListener(this);
        optionOne.setOnClickListener(this);
        optionThree.setOnClickListener(this);
        optionTwo.setOnClickListener(this);
        optionFour.setOnClickListener(this);
        okButton.setOnFocusChangeListener(this);
        optionOne.setOnFocusChangeListener(this);
        optionTwo.setOnFocusChangeListener(this);
        optionThree.setOnFocusChangeListener(this);
        optionFour.setOnFocusChangeListener(this);
        setupLabels();

    }

    /**
     * On an option, gaining focus acts as a click, so the selection moves with the D-pad and is
     * saved at once. On OK, focus only swaps the background.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v == okButton) {
            okButton.setBackgroundResource(hasFocus ? R.drawable.btn_foc : R.drawable.btn_nor);
        } else {
            if (hasFocus)
                onClick(v);
        }
    }

    /**
     * Out-of-range indexes are drawn as a fallback but selected itself is not changed. Mode 0
     * falls back to the third option. For example, a stored 5 highlights option three. Mode 1 maps
     * anything outside 0..2 to index 3, so a stored 3 or -1 both highlight the auto option.
     */
    public void refreshSelection() {
        int idx = selected;
        if( idx < 0 || idx > 2){
            if(mode == 0)
                idx = 2;
            else
                idx = 3;
        }
        updateOption(optionOne, idx == 0);
        updateOption(optionTwo, idx == 1);
        updateOption(optionThree, idx == 2);
        updateOption(optionFour, idx == 3);
    }


    /**
     * super.show() runs first so the views exist before selected is read and drawn. playerSize
     * defaults to AUTO_INDEX when unset.
     */
    @Override
    public void show() {
        super.show();
        if(mode == 0){
            selected = SpUtils.getInstance().getInt("playerType");
        } else {
            selected = SpUtils.getInstance().getIntOr("playerSize", AUTO_INDEX);
        }
        XLog.debug("zxh", "PlayerSettingDialog type ："+selected);
        refreshSelection();
        okButton.requestFocus();
    }
}
