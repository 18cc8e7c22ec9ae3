/*
 * WebView subclass whose input-connection override returns the base result unchanged, giving one
 * place to adjust how keyboard input is connected.
 */
package com.example.liangzhu.myapplication;

import android.content.Context;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;

public class WFS extends WebView {

    public WFS(Context context) {
        super(context);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        return super.onCreateInputConnection(outAttrs);
    }
}
