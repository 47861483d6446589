/*
 * Shows a movie's title and full description in a dialog that closes from its close button or from
 * a tap anywhere on its root view. The title and text are fixed at construction and written into
 * the layout in onCreate, which also styles the card and sets the initial focus.
 */
package com.zenvaria.fairy.ui.detail;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenvaria.fairy.ui.base.BaseDialog;
import com.zenvaria.fairy.ui.widget.ImageViewUtils;
import com.zenvaria.fairy.ui.widget.TvPillButton;
import com.newsunshine.turbo.R;

public class DetailDescDialog extends BaseDialog {
    private final CharSequence title;
    private final CharSequence text;

    public DetailDescDialog(Context context, CharSequence title, CharSequence text) {
        super(context);
        this.title = title;
        this.text = text;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_detail_desc);
        super.onCreate(savedInstanceState);

        // Gives the card a rounded background built in code from colorSurfaceAlt, with a corner
        // value of 20.
        findViewById(R.id.detail_desc_card).setBackgroundDrawable(
                ImageViewUtils.createRoundedBackground(ImageViewUtils.colorSurfaceAlt, (int) (20)));

        ((TextView) findViewById(R.id.detail_desc_title)).setText(title);
        ((TextView) findViewById(R.id.detail_desc_text)).setText(text);

        TvPillButton close = (TvPillButton) findViewById(R.id.detail_desc_close);
        close.setIconAndLabel(0, getContext().getString(R.string.detail_ui_close));
        close.setSizes(28, 0, 40);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.detail_desc_root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Initial focus goes to the scrolling text rather than the close button, so the remote's
        // direction keys reach the scroll view first.
        findViewById(R.id.detail_desc_scroll).requestFocus();
    }
}
