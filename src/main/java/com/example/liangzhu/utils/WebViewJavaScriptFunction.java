/*
 * Declares one callback, onJsFunctionCalled, which implementers receive with a string tag.
 */
package com.example.liangzhu.utils;

public interface WebViewJavaScriptFunction {
    void onJsFunctionCalled(String tag);

}
