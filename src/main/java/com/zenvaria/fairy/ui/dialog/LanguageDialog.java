package com.zenvaria.fairy.ui.dialog;

import android.content.Context;

import com.zenvaria.dal.utils.LocaleManager;
import com.newsunshine.turbo.R;

import java.util.Locale;

/**
 * First-run language choice (simplified Chinese, English, traditional Chinese) shown as a
 * ChoiceDialog. The pick is saved as the user locale, then the listener is told; the list cannot
 * be closed without a pick.
 */
public class LanguageDialog {

    public interface LanguageChangeListener {
        void onLanguageChanged();
    }

    private static final Locale[] LOCALES = {
            LocaleManager.CHINA_LOCALE, LocaleManager.US_LOCALE, LocaleManager.TAIWAN_LOCALE};

    private final ChoiceDialog dialog;
    private LanguageChangeListener listener;

    public LanguageDialog(final Context context) {
        String[] names = {context.getString(R.string.lang_cn), context.getString(R.string.lang_en),
                context.getString(R.string.lang_tw)};
        int current = 0;
        Locale user = LocaleManager.getUserLocale(context);
        for (int i = 0; i < LOCALES.length; i++) {
            if (LOCALES[i].getCountry().equals(user.getCountry())) current = i;
        }
        dialog = new ChoiceDialog(context, context.getString(R.string.lang_title), null, names, null,
                current, index -> {
                    LocaleManager.saveUserLocale(context, LOCALES[index]);
                    if (listener != null) listener.onLanguageChanged();
                });
        // Picking the preselected language also counts as a choice.
        dialog.setCurrentIndex(current);
        dialog.setCancelable(false);
    }

    public void setLanguageChangeListener(LanguageChangeListener listener) {
        this.listener = listener;
    }

    public void show() {
        dialog.show();
    }
}
