// Stand-in for the code scanner library (a camera device): no camera here. Whoever plays the camera
// hands a decoded Result to CodeScannerView.decode, which passes it to the registered callback.
package com.budiyev.android.codescanner;

import android.content.Context;

public class CodeScanner {

    DecodeCallback callback;

    public CodeScanner(Context context, CodeScannerView view) {
        view.scanner = this;
    }

    public void setDecodeCallback(DecodeCallback callback) {
        this.callback = callback;
    }

    /** There is no camera preview to start. */
    public void startPreview() {
    }
}
