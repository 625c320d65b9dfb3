package com.norlaria.minianalogpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

/**
 * Does what the page's cordova.js does: talks to Cordova's bridge through the web view's
 * onJsPrompt, first gap_init to get the secret, then gap: exec calls.
 */
class PageBridge {

    private static final String TAG = "PageBridge";

    /** The eval bridge: messages reach the page through WebView.evaluateJavascript. */
    private static final int EVAL_BRIDGE_MODE = 3;

    private final WebView webView;
    private final String secret;

    PageBridge(Activity activity) {
        // CordovaActivity gives its web view id 100.
        webView = activity.findViewById(100);
        secret = prompt("", "gap_init:" + EVAL_BRIDGE_MODE);
    }

    /** Calls service's action with no arguments and returns the encoded result. */
    String exec(String service, String action) {
        return prompt("[]", "gap:[" + secret + ",\"" + service + "\",\"" + action + "\",\"" + service + "1\"]");
    }

    /** The page that the web view loaded. */
    String url() {
        return webView.getUrl();
    }

    /** The script that last reached the page. */
    String lastScript() {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    private String prompt(String message, String defaultValue) {
        JsPromptResult result = new JsPromptResult(jsResult -> { });
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, webView.getUrl(), message, defaultValue, result);
        return result.getStringResult();
    }
}
