// Stand-in for the vendored zxing camera scanner (a device; its code is not in the tree): it opens
// no camera and returns at once with RESULT_CANCELED, which the caller treats as "nothing scanned".
// The real scanner returns the extras "codedContent" (String) and "codedBitmap" (Bitmap).
package com.zenvaria.fairy.zxing.android;

import android.app.Activity;
import android.os.Bundle;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
