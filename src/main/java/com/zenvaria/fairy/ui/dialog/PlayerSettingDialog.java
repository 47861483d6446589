/*
 * Shows a yes/no choice for the jump_to_live boolean preference. show loads the stored value into
 * autoLive and draws the selected and unselected marks. Choosing an option, by click or just by
 * moving focus onto it, updates autoLive and redraws both marks. Every click this dialog handles,
 * including OK, writes autoLive back to the preference, so a choice is saved at once rather than
 * on confirm.
 */
package com.zenvaria.fairy.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenvaria.fairy.ui.base.BaseDialog;
import com.zenvaria.fairy.util.PrefsUtils;
import com.zenvaria.support.gonzalez.view.GonTextView;
import com.zenvaria.support.xlog.XLog;
import com.newsunshine.turbo.R;

/**
 * Player settings dialog.
 *
 * <p>In mode 0 it shows a yes/no toggle for starting live playback at boot, stored under
 * the {@code jump_to_live} preference.
 */
public class PlayerSettingDialog extends BaseDialog implements View.OnClickListener, View.OnFocusChangeListener {
    GonTextView yesOption, noOption;
    GonTextView thirdOption;
    GonTextView fourthOption;
    GonTextView okButton,titleText,subtitleText;
    /**
     * setupLabels sets labels only for mode 0; any other value leaves the layout's own texts and
     * visibility.
     */
    int mode;
    /**
     * Current toggle value, loaded in show and written to the preference on every click.
     */
    boolean autoLive;
    public PlayerSettingDialog(Context context, int i){
        super(context);
        this.mode = i;

    }
    private void setupLabels() {
        // Mode 0 sets the title and yes/no texts, and hides the subtitle and the third and fourth
        // options, so only yes and no remain.
        if (mode == 0){
            titleText.setText(R.string.activity_setting_auto_live);
            if (subtitleText!=null){
                subtitleText.setText(R.string.tip_auto_boot);
                subtitleText.setVisibility(View.GONE);
            }
            yesOption.setText(R.string.activity_setting_yes);
            noOption.setText(R.string.activity_setting_no);
            thirdOption.setVisibility(View.GONE);
            // The fourth option may be missing from the layout, hence the null checks here and in
            // onCreate.
            if (fourthOption!=null)fourthOption.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view == yesOption){
            autoLive = true;
            refreshOptions();
        }
        else if (view == noOption){
            autoLive = false;
            refreshOptions();
        }
        else if (okButton == view){
            dismiss();

        }
        // Runs after every branch, so clicking OK or the third option re-saves the unchanged
        // value.
        PrefsUtils.putBoolean("jump_to_live", autoLive ,getContext());
    }

    @Override
    protected void onCreate(Bundle paramBundle)
    {
        super.onCreate(paramBundle);
        setContentView(R.layout.dialog_player_setting);
        titleText = (GonTextView)findViewById(R.id.dialog_language_title);
        subtitleText =  (GonTextView)findViewById(R.id.dialog_language_subtitle);
        yesOption = (GonTextView)findViewById(R.id.dialog_language_rb1);
        noOption = (GonTextView)findViewById(R.id.dialog_language_rb2);
        thirdOption = (GonTextView) findViewById(R.id.dialog_language_rb3);
        fourthOption = (GonTextView) findViewById(R.id.dialog_language_rb4);
        okButton =  (GonTextView)findViewById(R.id.dialog_language_ok_ftv);
        okButton.setOnClickListener(this);
        yesOption.setOnClickListener(this);
        // The third option is wired even though mode 0 hides it.
        thirdOption.setOnClickListener(this);
        noOption.setOnClickListener(this);
        okButton.setOnFocusChangeListener(this);
        yesOption.setOnFocusChangeListener(this);
        noOption.setOnFocusChangeListener(this);
        thirdOption.setOnFocusChangeListener(this);
        if (fourthOption!=null){
            fourthOption.setOnClickListener(this);
            fourthOption.setOnFocusChangeListener(this);
        }
        setupLabels();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus){
        if (v == okButton){
            v.setBackgroundResource(hasFocus ? R.drawable.btn_foc : R.drawable.btn_nor);
        }else if(hasFocus){
            this.onClick(v);
        }
    }

    public void refreshOptions(){
        // Exactly one of the two options carries the selected icon at any time.
        if (autoLive){
            yesOption.setGonRightDrawable(getContext().getResources().getDrawable(R.drawable.icon_team_selected),40,40,10);
            noOption.setGonRightDrawable(getContext().getResources().getDrawable(R.drawable.icon_team_un_selected),40,40,10);
        }else {
            yesOption.setGonRightDrawable(getContext().getResources().getDrawable(R.drawable.icon_team_un_selected),40,40,10);
            noOption.setGonRightDrawable(getContext().getResources().getDrawable(R.drawable.icon_team_selected),40,40,10);
        }
    }

    @Override
    public void show() {
        super.show();
        // Falls back to false when the preference has never been written.
        autoLive = PrefsUtils.getBoolean("jump_to_live", false, getContext());
        XLog.error("jdoe","PlayerSettingDialog 开机启动直播 ："+autoLive);
        refreshOptions();
        // Focus goes to OK rather than an option, so opening the dialog does not trigger the
        // focus-as-click path.
        okButton.requestFocus();
    }
}
