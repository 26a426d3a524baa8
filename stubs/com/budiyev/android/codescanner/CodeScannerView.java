// Stand-in for the code scanner library's preview view (a camera device): an empty frame where the
// camera would show, and the point where whoever plays the camera hands in a decoded code.
package com.budiyev.android.codescanner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.zxing.Result;

public class CodeScannerView extends FrameLayout {

    CodeScanner scanner;

    public CodeScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void decode(Result result) {
        if (scanner != null && scanner.callback != null) {
            scanner.callback.onDecoded(result);
        }
    }
}
