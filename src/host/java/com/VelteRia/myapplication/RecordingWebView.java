package com.VelteRia.myapplication;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Part of the Android host (Robolectric): Robolectric's WebView keeps only the last page load and
 * script; this keeps every one, in order, as the lines the start command prints.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    static final List<String> log = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        log.add(url.startsWith("javascript:") ? "js: " + url.substring(11) : "page: " + url);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        log.add("js: " + script.replaceFirst("^javascript:", ""));
    }
}
