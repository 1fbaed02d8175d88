package com.sylevo.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the web shell's part, for the start and the tests: sends a plugin call through the WebView's
 * JavaScript interface androidBridge as Capacitor's native-bridge.js does, and reads the answer that
 * the host evaluates in the page.
 */
public final class WebShell {
    /**
     * The host answers by evaluating window.Capacitor.fromNative(<json>). The JSON lies between
     * this prefix and the closing parenthesis.
     */
    private static final String ANSWER_PREFIX = "window.Capacitor.fromNative(";
    /**
     * The ids keep rising across calls, so an answer an earlier call left in the page is never
     * taken for the current one.
     */
    private static int nextCallbackId = 1;

    private WebShell() {
    }

    /** Android starts MainActivity, with the deep link when one is given, on a device that has a WebView. */
    public static MainActivity launch(String link) {
        return start(link == null ? new Intent(Intent.ACTION_MAIN) : deepLink(link)).get();
    }

    /** The intent with which Android opens the app for a deep link. */
    public static Intent deepLink(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    public static ActivityController<MainActivity> start(Intent intent) {
        // Robolectric needs a current WebView package to be set so the activity starts as it would
        // on a device that has one.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Runs the work posted during startup, such as pushing the session script, before the
        // caller reads the page.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The script that the host last evaluated in the page. */
    public static String lastScript(MainActivity activity) {
        return shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
    }

    /** Calls a method of AllDoneStartupBridge and returns the data of its answer. */
    public static JSONObject call(MainActivity activity, String method, String options) throws Exception {
        String callbackId = String.valueOf(nextCallbackId++);
        WebView webView = activity.getBridge().getWebView();
        MessageHandler androidBridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        androidBridge.postMessage(new JSONObject()
            .put("type", "message")
            .put("callbackId", callbackId)
            .put("pluginId", "AllDoneStartupBridge")
            .put("methodName", method)
            .put("options", new JSONObject(options))
            .toString());
        // The plugin may answer later. The main looper is idled every 10 ms for up to 5 seconds
        // before giving up.
        long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = lastScript(activity);
            if (script != null && script.startsWith(ANSWER_PREFIX)) {
                // Drops the prefix and the final ")" to leave the answer's JSON.
                JSONObject answer = new JSONObject(script.substring(ANSWER_PREFIX.length(), script.length() - 1));
                // A script with another call's id is skipped, and polling goes on.
                if (callbackId.equals(answer.optString("callbackId"))) {
                    return answer.getJSONObject("data");
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("No answer to " + method);
    }
}
