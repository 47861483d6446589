/*
 * Shows a view's text in upper case using the locale captured when the transformation is built;
 * only the displayed form changes, not the underlying text.
 */
package app.ui.text;

import android.content.Context;
import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

import android.support.annotation.RestrictTo;

import java.util.Locale;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class AllCapsTransformation implements TransformationMethod {

    private Locale mLocale;

    public AllCapsTransformation(Context context) {
        // Read once here, so later locale changes in the configuration are not picked up by this
        // instance.
        mLocale = context.getResources().getConfiguration().locale;
    }

    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        // Null source gives null; toString drops any spans, so styled text is shown plain.
        return (source != null) ? source.toString().toUpperCase(mLocale) : null;
    }

    @Override
    public void onFocusChanged(View view,
                               CharSequence sourceText,
                               boolean focused,
                               int direction,
                               Rect previouslyFocusedRect) {

    }

}
