/*
 * Hosts a Capacitor web shell and keeps a startup session, meaning an identity plus an optional
 * route to open, that it hands to the web page. Deep-link intents from launch or onNewIntent are
 * parsed into a session, merged into static in-memory state, saved to shared preferences, and
 * injected into the WebView as a global plus a call to the shell. A separate pending auth result
 * arrives as intent extras, is kept in the same preferences file, and is read, consumed or cleared
 * by the plugin-facing public methods. When the web side asks for a session and none exists, the
 * activity builds a login URL from options and manifest meta-data and opens it externally; the
 * login page is then expected to return through the callback deep link.
 */
package com.sylevo.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
    private static final String TAG = "AllDoneStartupHost";
    private static final String LOGIN_URL_META_DATA_KEY = "com.sylevo.app.STARTUP_LOGIN_URL";
    private static final String UPSTREAM_AUTH_URL_META_DATA_KEY = "com.sylevo.app.STARTUP_UPSTREAM_AUTH_URL";
    private static final String DEFAULT_CALLBACK_URL = "alldone://startup";
    public static final String INTENT_EXTRA_PENDING_WECHAT_AUTH_RESULT = "com.sylevo.app.pendingWechatAuthResult";
    public static final String INTENT_EXTRA_PENDING_WECHAT_AUTH_ERROR = "com.sylevo.app.pendingWechatAuthError";
    private static final String PREFS_NAME = "allDoneStartupHost";
    private static final String PREF_STARTUP_SESSION = "startupSession";
    private static final String PREF_STARTUP_SOURCE = "startupSource";
    private static final String PREF_PENDING_WECHAT_AUTH_RESULT = "pendingWechatAuthResult";
    private static final String PREF_PENDING_WECHAT_AUTH_ERROR = "pendingWechatAuthError";
    private static final String INDEX_PATH = "/pages/index/index";
    private static final String INVITE_PATH = "/pages/join-family/join-family";
    private static final String MANAGER_PATH = "/pages/manager/manager";
    private static final String REGISTER_PATH = "/pages/register/register";

    /**
     * Static, so the session outlives a recreated activity within the same process; on a fresh
     * process onCreate refills it from preferences. Replaced wholesale or merged key by key in
     * storeStartupSession.
     */
    private static JSObject startupSession = new JSObject();
    /**
     * Last diagnostics object posted by the web shell; kept only in memory and cleared on logout.
     */
    private static JSObject lastDiagnostics = new JSObject();
    /**
     * Source label of the session currently held, persisted beside it and reported to the web
     * side.
     */
    private static String lastSessionSource = "";

    // The intent whose deep link has been applied; a session request applies only a newer one.
    private Intent appliedStartupIntent;

    /**
     * Preferences are restored before the launch intent is read, so a partial deep link merges
     * into the saved session instead of starting an empty one. The plugin must be registered
     * before super.onCreate, because the Capacitor bridge is built there.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(AllDoneStartupBridgePlugin.class);
        super.onCreate(savedInstanceState);
        restorePersistedStartupSession();
        bootstrapPendingWechatAuthFromIntent(getIntent(), "android.launch");
        bootstrapStartupSessionFromIntent(getIntent(), "android.launch");
    }

    /**
     * setIntent comes first so getIntent and appliedStartupIntent both point at the new intent.
     * requestStartupSession then sees it as already applied and does not parse it again.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        bootstrapPendingWechatAuthFromIntent(intent, "android.newIntent");
        bootstrapStartupSessionFromIntent(intent, "android.newIntent");
    }

    /**
     * Re-injects the session each time the activity returns to the foreground, for example after
     * an external login page hands control back. The dispatch does nothing while the session is
     * empty.
     */
    @Override
    public void onResume() {
        super.onResume();
        dispatchStartupSessionToWeb("android.onResume");
    }

    /**
     * Back navigation goes through WebView history first. A legal page with no history, for
     * instance one loaded directly by loadUrl, goes back to the bridge's local app URL instead of
     * closing the activity. Any other case falls through to the default back handling.
     */
    @Override
    public void onBackPressed() {
        if (bridge != null && bridge.getWebView() != null) {
            WebView webView = bridge.getWebView();
            String currentUrl = normalizeText(webView.getUrl());

            if (webView.canGoBack()) {
                webView.goBack();
                return;
            }

            if (currentUrl.contains("/legal/user-agreement.html") || currentUrl.contains("/legal/privacy-policy.html")) {
                webView.loadUrl(bridge.getLocalUrl());
                return;
            }
        }

        super.onBackPressed();
    }

    /**
     * Returns a deep copy, so callers can change the payload without touching the static session.
     * hasSession is true when the session holds at least one key.
     */
    public JSObject getStartupSessionPayload() {
        JSObject payload = new JSObject();
        JSObject sessionCopy = copyObject(startupSession);
        payload.put("startupSession", sessionCopy);
        payload.put("source", lastSessionSource);
        payload.put("hasSession", sessionCopy.length() > 0);
        return payload;
    }

    /**
     * Compares the intent by reference. A deep link is parsed again only when the current intent
     * is a different object from the one last bootstrapped.
     */
    public JSObject requestStartupSession(String source, JSObject options) {
        if (getIntent() != appliedStartupIntent) {
            bootstrapStartupSessionFromIntent(getIntent(), source);
        }

        // With forceLogin, the login flow runs even though a session exists. The session is only
        // pushed to the web page when the flow reports hasSession.
        boolean forceLogin = options != null && options.optBoolean("forceLogin", false);
        if (startupSession.length() == 0 || forceLogin) {
            JSObject loginResult = startLoginFlow(source, options);
            if (loginResult.optBoolean("hasSession", false)) {
                dispatchStartupSessionToWeb(source);
            }
            return loginResult;
        }

        // An existing session is re-dispatched on every request, so a page that reloaded still
        // receives it.
        dispatchStartupSessionToWeb(source);

        JSObject payload = getStartupSessionPayload();
        payload.put("loginStatus", "session-ready");
        payload.put("loginMessage", "宿主已命中可用 startup session。 ");
        return payload;
    }

    /**
     * Stores a deep copy so later changes by the caller do not reach the stored diagnostics.
     */
    public void storeStartupDiagnostics(JSObject payload) {
        lastDiagnostics = copyObject(payload);
        Log.d(TAG, "Received startup diagnostics from shell: " + lastDiagnostics);
    }

    public JSObject getLastDiagnostics() {
        return copyObject(lastDiagnostics);
    }

    /**
     * Peeks without clearing; consumePendingWechatAuthResult reads the same data and then removes
     * it.
     */
    public JSObject getPendingWechatAuthResult() {
        return readPendingWechatAuthResult(false);
    }

    public JSObject consumePendingWechatAuthResult() {
        return readPendingWechatAuthResult(true);
    }

    public JSObject clearPendingWechatAuthResult() {
        clearPendingWechatAuthResultStore();
        JSObject payload = new JSObject();
        payload.put("status", "cleared");
        return payload;
    }

    /**
     * Resets memory and disk together. commit writes synchronously, so the keys are gone before
     * the success payload returns. The pending-result keys are also cleared by
     * clearPendingWechatAuthResultStore just above; the repeat does no harm.
     */
    public JSObject clearStartupSessionForLogout() {
        startupSession = new JSObject();
        lastSessionSource = "";
        lastDiagnostics = new JSObject();
        clearPendingWechatAuthResultStore();

        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        preferences.edit()
            .remove(PREF_STARTUP_SESSION)
            .remove(PREF_STARTUP_SOURCE)
            .remove(PREF_PENDING_WECHAT_AUTH_RESULT)
            .remove(PREF_PENDING_WECHAT_AUTH_ERROR)
            .commit();

        JSObject payload = new JSObject();
        payload.put("success", true);
        payload.put("status", "cleared");
        return payload;
    }

    /**
     * Only the pending auth extras are handled here; the deep-link data is handled by
     * bootstrapStartupSessionFromIntent. If both extras are present, the result is stored first
     * and the error second. Because each store removes the other key, the error wins.
     */
    private void bootstrapPendingWechatAuthFromIntent(Intent intent, String source) {
        if (intent == null) {
            return;
        }

        String rawResult = normalizeText(intent.getStringExtra(INTENT_EXTRA_PENDING_WECHAT_AUTH_RESULT));
        String rawError = normalizeText(intent.getStringExtra(INTENT_EXTRA_PENDING_WECHAT_AUTH_ERROR));
        if (isEmpty(rawResult) && isEmpty(rawError)) {
            return;
        }

        if (!isEmpty(rawResult)) {
            storePendingWechatAuthPayload(rawResult, true, source + ".intentExtra");
        }
        if (!isEmpty(rawError)) {
            storePendingWechatAuthPayload(rawError, false, source + ".intentExtra");
        }

        // Extras are removed once stored, so a later pass over the same intent object finds
        // nothing to store again.
        intent.removeExtra(INTENT_EXTRA_PENDING_WECHAT_AUTH_RESULT);
        intent.removeExtra(INTENT_EXTRA_PENDING_WECHAT_AUTH_ERROR);
    }

    /**
     * Only one of result or error is kept at a time: writing one removes the other. A blank
     * payload after trimming is ignored and changes nothing.
     */
    private void storePendingWechatAuthPayload(String rawPayload, boolean success, String source) {
        String normalizedPayload = normalizeText(rawPayload);
        if (normalizedPayload.isEmpty()) {
            return;
        }

        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit()
            .putString(success ? PREF_PENDING_WECHAT_AUTH_RESULT : PREF_PENDING_WECHAT_AUTH_ERROR, normalizedPayload)
            .remove(success ? PREF_PENDING_WECHAT_AUTH_ERROR : PREF_PENDING_WECHAT_AUTH_RESULT);
        boolean committed = editor.commit();
        Log.d(TAG, "Stored pending WeChat auth payload from " + normalizeText(source) + " success=" + success + " committed=" + committed);
    }

    /**
     * With consume set, both keys are cleared before parsing, so even a corrupt payload is dropped
     * after one read. A stored result is reported ahead of an error; with neither key present the
     * status is idle.
     */
    private JSObject readPendingWechatAuthResult(boolean consume) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String rawResult = normalizeText(preferences.getString(PREF_PENDING_WECHAT_AUTH_RESULT, ""));
        String rawError = normalizeText(preferences.getString(PREF_PENDING_WECHAT_AUTH_ERROR, ""));
        if (consume) {
            clearPendingWechatAuthResultStore();
        }

        if (!isEmpty(rawResult)) {
            return parsePendingWechatAuthPayload(rawResult, "success");
        }

        if (!isEmpty(rawError)) {
            return parsePendingWechatAuthPayload(rawError, "error");
        }

        JSObject payload = new JSObject();
        payload.put("status", "idle");
        return payload;
    }

    private void clearPendingWechatAuthResultStore() {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        preferences.edit()
            .remove(PREF_PENDING_WECHAT_AUTH_RESULT)
            .remove(PREF_PENDING_WECHAT_AUTH_ERROR)
            .commit();
    }

    /**
     * The stored text must be a JSON object. Its own fields are kept, and status is set to success
     * or error. Text that fails to parse becomes an error payload with code
     * WECHAT_AUTH_RESULT_INVALID.
     */
    private JSObject parsePendingWechatAuthPayload(String rawPayload, String status) {
        try {
            JSObject payload = new JSObject(rawPayload);
            payload.put("status", normalizeText(status));
            return payload;
        } catch (JSONException error) {
            Log.w(TAG, "Failed to parse pending WeChat auth payload", error);
            JSObject payload = new JSObject();
            payload.put("status", "error");
            payload.put("code", "WECHAT_AUTH_RESULT_INVALID");
            payload.put("message", "宿主暂存的微信授权结果已损坏，请重新发起微信登录。 ");
            return payload;
        }
    }

    /**
     * A session carrying an openid or unionid replaces the stored one. A session without them is
     * merged: restored from disk first if memory is empty, then only non-blank values copied over.
     * Example: stored {openid:o1, preferredFamilyKey:f1} plus an incoming {openid:"",
     * preferredFamilyKey:f2} gives {openid:o1, preferredFamilyKey:f2}. An identity also clears any
     * pending auth result, since the login it belonged to is now settled.
     */
    public void storeStartupSession(JSObject session, String source) {
        if (session == null || session.length() == 0) {
            return;
        }

        boolean carriesIdentity = !isEmpty(session.optString("openid", "")) || !isEmpty(session.optString("unionid", ""));
        if (!carriesIdentity && startupSession.length() == 0) {
            restorePersistedStartupSession();
        }
        if (carriesIdentity || startupSession.length() == 0) {
            startupSession = copyObject(session);
        } else {
            // A link with no openid or unionid updates the stored session instead of replacing it.
            JSObject update = copyObject(session);
            Iterator<String> keys = update.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // optString turns nested objects such as pendingRoute into their JSON text, so
                // they count as non-blank and are copied. Empty strings from a deep link, like the
                // always-present openid, are skipped.
                if (!isEmpty(update.optString(key, ""))) {
                    startupSession.put(key, update.opt(key));
                }
            }
        }
        lastSessionSource = normalizeText(source);
        if (carriesIdentity) {
            clearPendingWechatAuthResultStore();
        }
        // Persisted with apply, which writes to disk asynchronously, unlike the commit used for
        // the pending auth keys.
        persistStartupSession();
        Log.d(TAG, "Stored startup session from " + lastSessionSource + ": " + startupSession);
        dispatchStartupSessionToWeb("native.storeStartupSession");
    }

    /**
     * Leaves the current state untouched when nothing is saved. Saved text that is not valid JSON
     * resets the session to empty and the source to blank.
     */
    private void restorePersistedStartupSession() {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String rawSession = normalizeText(preferences.getString(PREF_STARTUP_SESSION, ""));
        if (rawSession.isEmpty()) {
            return;
        }

        try {
            startupSession = new JSObject(rawSession);
            // Falls back to the label "persisted" when no source was saved with the session.
            lastSessionSource = normalizeText(preferences.getString(PREF_STARTUP_SOURCE, "persisted"));
            Log.d(TAG, "Restored persisted startup session from " + lastSessionSource + ": " + startupSession);
        } catch (JSONException error) {
            Log.w(TAG, "Failed to restore persisted startup session", error);
            startupSession = new JSObject();
            lastSessionSource = "";
        }
    }

    private void persistStartupSession() {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        preferences.edit()
            .putString(PREF_STARTUP_SESSION, startupSession.toString())
            .putString(PREF_STARTUP_SOURCE, lastSessionSource)
            .apply();
    }

    /**
     * Builds one payload that echoes the request for the web side to diagnose, then decides in
     * order: session-ready, missing-login-url, missing-upstream-auth, and finally started or
     * failed when the browser is launched. The early session-ready return applies only when a
     * session exists and forceLogin is off.
     */
    private JSObject startLoginFlow(String source, JSObject options) {
        JSObject payload = getStartupSessionPayload();
        payload.put("requestSource", normalizeText(source));
        payload.put("requestAuthCodePresent", options != null && !isEmpty(normalizeText(options.optString("authCode", ""))));
        payload.put("requestUnionidPresent", options != null && !isEmpty(normalizeText(options.optString("unionid", ""))));
        payload.put("requestPreferredFamilyKey", options == null ? "" : normalizeText(options.optString("preferredFamilyKey", "")));
        payload.put("requestErrorCode", options == null ? "" : normalizeText(options.optString("errorCode", "")));
        // Reports the pending route's url, falling back to its path when url is absent.
        payload.put("requestPendingRouteUrl", options != null && options.optJSONObject("pendingRoute") != null
            ? normalizeText(options.optJSONObject("pendingRoute").optString("url", options.optJSONObject("pendingRoute").optString("path", "")))
            : "");
        String loginUrl = resolveLoginUrl(options, source);
        payload.put("loginUrlConfigured", !isEmpty(loginUrl));

        if (payload.optBoolean("hasSession", false) && (options == null || !options.optBoolean("forceLogin", false))) {
            payload.put("loginStatus", "session-ready");
            payload.put("loginMessage", "宿主已命中可用 startup session。 ");
            return payload;
        }

        if (isEmpty(loginUrl)) {
            payload.put("loginStatus", "missing-login-url");
            payload.put("loginMessage", "Android 宿主尚未配置 STARTUP_LOGIN_URL，暂时无法主动拉起登录。 ");
            return payload;
        }

        // The login URL counts as actionable only if its query carries an upstream auth URL, an
        // auth code, a unionid or an openid. Without one of these the URL is not opened and the
        // status is missing-upstream-auth.
        JSObject loginCapability = describeLoginUrl(loginUrl);
        boolean actionableLoginUrl = loginCapability.optBoolean("loginUrlActionable", false);
        payload.put("loginUrlActionable", actionableLoginUrl);
        payload.put("upstreamAuthUrlConfigured", loginCapability.optBoolean("upstreamAuthUrlConfigured", false));
        payload.put("loginUrlHasAuthCode", loginCapability.optBoolean("loginUrlHasAuthCode", false));
        payload.put("loginUrlHasUnionid", loginCapability.optBoolean("loginUrlHasUnionid", false));
        payload.put("loginUrlHasOpenid", loginCapability.optBoolean("loginUrlHasOpenid", false));

        if (!actionableLoginUrl) {
            payload.put("loginStarted", false);
            payload.put("loginStatus", "missing-upstream-auth");
            payload.put("loginUrl", loginUrl);
            payload.put("loginMessage", "当前宿主只有 startup-login 承接页，但既没有 authCode / unionid / openid，也没有配置 upstreamAuthUrl；继续跳外部页只会停在空页。 ");
            return payload;
        }

        try {
            Intent loginIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(loginUrl));
            // NEW_TASK opens the login URL in its own task. Any launch failure, such as no app
            // able to handle the URL, is caught and reported as failed.
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(loginIntent);
            payload.put("loginStarted", true);
            payload.put("loginStatus", "started");
            payload.put("loginUrl", loginUrl);
            payload.put("loginMessage", "Android 宿主已拉起登录入口，等待通过 " + DEFAULT_CALLBACK_URL + " 回灌 startup session。 ");
        } catch (Exception error) {
            Log.w(TAG, "Failed to open startup login url: " + loginUrl, error);
            payload.put("loginStarted", false);
            payload.put("loginStatus", "failed");
            payload.put("loginUrl", loginUrl);
            payload.put("loginMessage", "Android 宿主拉起登录失败：" + normalizeText(error.getMessage()));
        }

        return payload;
    }

    /**
     * Option values take precedence; manifest meta-data fills only what options leave blank.
     * String.valueOf turns a missing meta-data entry into the text "null", which is why both
     * values are later checked against "null".
     */
    private String resolveLoginUrl(JSObject options, String source) {
        String configured = options == null ? "" : normalizeText(options.optString("loginUrl", ""));
        String upstreamAuthUrl = options == null ? "" : normalizeText(options.optString("upstreamAuthUrl", ""));
        if (isEmpty(configured) || isEmpty(upstreamAuthUrl)) {
            try {
                ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                if (appInfo.metaData != null) {
                    if (isEmpty(configured)) {
                        configured = normalizeText(String.valueOf(appInfo.metaData.get(LOGIN_URL_META_DATA_KEY)));
                    }
                    if (isEmpty(upstreamAuthUrl)) {
                        upstreamAuthUrl = normalizeText(String.valueOf(appInfo.metaData.get(UPSTREAM_AUTH_URL_META_DATA_KEY)));
                    }
                }
            } catch (Exception error) {
                Log.w(TAG, "Failed to read startup login url meta-data", error);
            }
        }

        if (isEmpty(configured) || "null".equalsIgnoreCase(configured)) {
            return "";
        }

        // Placeholders are filled in both ${name} and {{name}} forms, raw or encoded. Example: a
        // configured value ending in ?cb={{encodedCallbackUrl}} with no callbackUrl option becomes
        // ?cb=alldone%3A%2F%2Fstartup.
        String callbackUrl = normalizeText(options == null ? DEFAULT_CALLBACK_URL : options.optString("callbackUrl", DEFAULT_CALLBACK_URL));
        String resolvedCallbackUrl = isEmpty(callbackUrl) ? DEFAULT_CALLBACK_URL : callbackUrl;
        String encodedCallbackUrl = Uri.encode(resolvedCallbackUrl);
        String normalizedSource = normalizeText(source);
        String encodedSource = Uri.encode(normalizedSource);
        String resolved = configured
            .replace("${callbackUrl}", resolvedCallbackUrl)
            .replace("{{callbackUrl}}", resolvedCallbackUrl)
            .replace("${encodedCallbackUrl}", encodedCallbackUrl)
            .replace("{{encodedCallbackUrl}}", encodedCallbackUrl)
            .replace("${source}", normalizedSource)
            .replace("{{source}}", normalizedSource)
            .replace("${encodedSource}", encodedSource)
            .replace("{{encodedSource}}", encodedSource);

        if (!isEmpty(upstreamAuthUrl) && !"null".equalsIgnoreCase(upstreamAuthUrl)) {
            resolved = appendQueryParameter(resolved, "upstreamAuthUrl", upstreamAuthUrl);
        }

        String authCode = options == null ? "" : normalizeText(options.optString("authCode", ""));
        String unionid = options == null ? "" : normalizeText(options.optString("unionid", ""));
        String preferredFamilyKey = options == null ? "" : normalizeText(options.optString("preferredFamilyKey", ""));
        String errorCode = options == null ? "" : normalizeText(options.optString("errorCode", ""));
        String errorMessage = options == null ? "" : normalizeText(options.optString("errorMessage", ""));
        // A stored successful auth result fills a missing authCode or unionid only for the listed
        // error codes. The stored result is only peeked at here, not consumed. For unionid, the
        // key unionid is tried first, then unionId.
        boolean shouldReusePendingWechatAuth = shouldReusePendingWechatAuthForFallback(errorCode)
            && (isEmpty(authCode) || isEmpty(unionid));
        if (shouldReusePendingWechatAuth) {
            JSObject pendingWechatAuth = readPendingWechatAuthResult(false);
            if ("success".equals(normalizeText(pendingWechatAuth.optString("status", "")))) {
                if (isEmpty(authCode)) {
                    authCode = normalizeText(pendingWechatAuth.optString("code", ""));
                }
                if (isEmpty(unionid)) {
                    unionid = normalizeText(pendingWechatAuth.optString("unionid", pendingWechatAuth.optString("unionId", "")));
                }
            }
        }
        // Parameters with blank values are skipped by appendQueryParameter, so only the fields
        // actually known appear in the URL.
        resolved = appendQueryParameter(resolved, "authCode", authCode);
        resolved = appendQueryParameter(resolved, "unionid", unionid);
        resolved = appendQueryParameter(resolved, "preferredFamilyKey", preferredFamilyKey);
        resolved = appendPendingRouteQueryParameters(resolved, options == null ? null : options.optJSONObject("pendingRoute"));
        resolved = appendQueryParameter(resolved, "upstreamErrorCode", errorCode);
        resolved = appendQueryParameter(resolved, "upstreamErrorMessage", errorMessage);
        return resolved;
    }

    /**
     * True for EXCEED_AUTHORITY or any code starting with CLOUDBASE_, such as CLOUDBASE_TIMEOUT.
     * It is false for a blank code.
     */
    private boolean shouldReusePendingWechatAuthForFallback(String errorCode) {
        String normalizedErrorCode = normalizeText(errorCode);
        return "EXCEED_AUTHORITY".equals(normalizedErrorCode) || normalizedErrorCode.startsWith("CLOUDBASE_");
    }

    /**
     * Turns the pending route back into query parameters the login page can pass on. Example:
     * {url:"/pages/register/register", method:"redirectTo", delay:0} adds targetUrl, routeMethod
     * and routeDelay=0. A delay of 0 is still appended because only a missing delay is skipped.
     */
    private String appendPendingRouteQueryParameters(String url, JSONObject pendingRoute) {
        if (pendingRoute == null || pendingRoute.length() == 0) {
            return url;
        }

        String resolved = appendQueryParameter(url, "targetUrl", normalizeText(pendingRoute.optString("url", pendingRoute.optString("path", ""))));
        resolved = appendQueryParameter(resolved, "routeMethod", normalizeText(pendingRoute.optString("method", "")));
        resolved = appendQueryParameter(resolved, "routeFallbackMethod", normalizeText(pendingRoute.optString("fallbackMethod", "")));

        Object delayValue = pendingRoute.opt("delay");
        if (delayValue != null) {
            resolved = appendQueryParameter(resolved, "routeDelay", String.valueOf(delayValue));
        }

        return resolved;
    }

    /**
     * Returns the URL unchanged when any argument is blank. Uri.Builder encodes the value. If
     * building fails, the pair is encoded by hand and joined with & or ?, depending on whether the
     * URL already has a query.
     */
    private String appendQueryParameter(String url, String key, String value) {
        if (isEmpty(url) || isEmpty(key) || isEmpty(value)) {
            return url;
        }

        try {
            Uri parsedUrl = Uri.parse(url);
            return parsedUrl.buildUpon().appendQueryParameter(key, value).build().toString();
        } catch (Exception error) {
            Log.w(TAG, "Failed to append query parameter to startup login url", error);
            String separator = url.contains("?") ? "&" : "?";
            return url + separator + Uri.encode(key) + "=" + Uri.encode(value);
        }
    }

    /**
     * Each capability is true when any of its alias keys has a non-blank value. A parse failure
     * leaves every flag false, so the URL is judged not actionable.
     */
    private JSObject describeLoginUrl(String loginUrl) {
        JSObject payload = new JSObject();
        boolean hasUpstreamAuthUrl = false;
        boolean hasAuthCode = false;
        boolean hasUnionid = false;
        boolean hasOpenid = false;

        try {
            Uri parsedUrl = Uri.parse(loginUrl);
            hasUpstreamAuthUrl = !isEmpty(pickFirstQueryValue(parsedUrl, "upstreamAuthUrl", "authUrl"));
            hasAuthCode = !isEmpty(pickFirstQueryValue(parsedUrl, "authCode", "wechatCode", "oauthCode"));
            hasUnionid = !isEmpty(pickFirstQueryValue(parsedUrl, "unionid", "unionId", "startupUnionid", "startupUnionId"));
            hasOpenid = !isEmpty(pickFirstQueryValue(parsedUrl, "openid", "openId", "startupOpenid", "startupOpenId"));
        } catch (Exception error) {
            Log.w(TAG, "Failed to inspect startup login url", error);
        }

        payload.put("upstreamAuthUrlConfigured", hasUpstreamAuthUrl);
        payload.put("loginUrlHasAuthCode", hasAuthCode);
        payload.put("loginUrlHasUnionid", hasUnionid);
        payload.put("loginUrlHasOpenid", hasOpenid);
        payload.put("loginUrlActionable", hasUpstreamAuthUrl || hasAuthCode || hasUnionid || hasOpenid);
        return payload;
    }

    /**
     * The intent is marked applied even when it yields no session, so requestStartupSession will
     * not parse the same intent again.
     */
    private void bootstrapStartupSessionFromIntent(Intent intent, String source) {
        appliedStartupIntent = intent;
        JSObject session = buildStartupSessionFromIntent(intent);
        if (session == null || session.length() <= 0) {
            return;
        }

        storeStartupSession(session, source);
    }

    /**
     * Returns null unless the data URI carries an openid, a unionid, a preferred family key or a
     * route. openid and preferredFamilyKey are always put, even as empty strings, while unionid
     * and pendingRoute appear only when present. The merge in storeStartupSession skips the empty
     * strings.
     */
    private JSObject buildStartupSessionFromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }

        Uri data = intent.getData();
        if (data == null) {
            return null;
        }

        String openid = pickFirstQueryValue(data, "openid", "openId", "startupOpenid", "startupOpenId");
        String unionid = pickFirstQueryValue(data, "unionid", "unionId", "startupUnionid", "startupUnionId");
        String preferredFamilyKey = pickFirstQueryValue(data, "preferredFamilyKey", "currentSpaceKey", "spaceKey");
        JSObject pendingRoute = buildPendingRouteFromUri(data);

        if (isEmpty(openid) && isEmpty(unionid) && isEmpty(preferredFamilyKey) && pendingRoute.length() == 0) {
            return null;
        }

        JSObject session = new JSObject();
        session.put("openid", openid);
        if (!isEmpty(unionid)) {
            session.put("unionid", unionid);
        }
        session.put("preferredFamilyKey", preferredFamilyKey);
        if (pendingRoute.length() > 0) {
            session.put("pendingRoute", pendingRoute);
        }
        return session;
    }

    /**
     * An explicit target URL wins over a named page, and either one wins over invite parameters.
     * Invite parameters build a navigateTo route to the join-family page. Example: scene=s1&code=X
     * gives /pages/join-family/join-family?shareCode=X&scene=s1. An empty object means the link
     * carries no route at all.
     */
    private JSObject buildPendingRouteFromUri(Uri uri) {
        String directUrl = pickFirstQueryValue(uri, "targetUrl", "routeUrl", "launchUrl", "targetPath", "routePath", "launchPath");
        String namedPage = pickFirstQueryValue(uri, "targetPage", "routePage", "launchPage");
        String path = !isEmpty(directUrl) ? directUrl : resolveNamedLaunchPath(namedPage);

        if (!isEmpty(path)) {
            String method = resolveRouteMethod(pickFirstQueryValue(uri, "routeMethod", "launchMethod"), path);
            JSObject route = new JSObject();
            route.put("method", method);
            route.put("url", normalizePath(path));
            route.put("delay", parseRouteDelay(pickFirstQueryValue(uri, "routeDelay", "launchDelay")));
            route.put("fallbackMethod", resolveFallbackMethod(pickFirstQueryValue(uri, "routeFallbackMethod", "launchFallbackMethod"), method));
            return route;
        }

        String scene = pickFirstQueryValue(uri, "scene");
        String shareCode = pickFirstQueryValue(uri, "shareCode", "code");
        String familyKey = pickFirstQueryValue(uri, "familyKey");

        if (isEmpty(scene) && isEmpty(shareCode) && isEmpty(familyKey)) {
            return new JSObject();
        }

        List<String> queryParts = new ArrayList<>();
        appendQueryPart(queryParts, "shareCode", shareCode);
        appendQueryPart(queryParts, "familyKey", familyKey);
        appendQueryPart(queryParts, "scene", scene);
        appendQueryPart(queryParts, "spaceName", pickFirstQueryValue(uri, "spaceName", "familyName"));
        appendQueryPart(queryParts, "inviterName", pickFirstQueryValue(uri, "inviterName"));

        JSObject route = new JSObject();
        route.put("method", "navigateTo");
        route.put("url", INVITE_PATH + (queryParts.isEmpty() ? "" : "?" + String.join("&", queryParts)));
        route.put("delay", 0);
        route.put("fallbackMethod", "");
        return route;
    }

    /**
     * Both key and value are URI-encoded, so the joined invite query stays a valid query string.
     */
    private void appendQueryPart(List<String> queryParts, String key, String value) {
        if (!isEmpty(value)) {
            queryParts.add(Uri.encode(key) + "=" + Uri.encode(value));
        }
    }

    /**
     * Aliases are tried in the given order, and the first non-blank trimmed value wins.
     * Uri.getQueryParameter throws for opaque URIs, and no caller here catches that except
     * describeLoginUrl.
     */
    private String pickFirstQueryValue(Uri uri, String... keys) {
        for (String key : keys) {
            String value = normalizeText(uri.getQueryParameter(key));
            if (!value.isEmpty()) {
                return value;
            }
        }
        return "";
    }

    /**
     * Maps short page names and their aliases to page paths. An unknown or blank name gives "",
     * which leaves buildPendingRouteFromUri to fall back to invite parameters.
     */
    private String resolveNamedLaunchPath(String name) {
        String normalized = normalizeText(name);
        switch (normalized) {
            case "index":
            case "home":
                return INDEX_PATH;
            case "manager":
            case "mine":
                return MANAGER_PATH;
            case "register":
                return REGISTER_PATH;
            case "join-family":
            case "joinFamily":
                return INVITE_PATH;
            default:
                return "";
        }
    }

    /**
     * Accepts only the four navigation methods. Otherwise the method is inferred from the path
     * without its query string. Example: "pages/manager/manager?tab=1" becomes
     * "/pages/manager/manager", which gives switchTab; any other path gives redirectTo.
     */
    private String resolveRouteMethod(String method, String path) {
        String normalizedMethod = normalizeText(method);
        if ("redirectTo".equals(normalizedMethod) || "switchTab".equals(normalizedMethod) || "navigateTo".equals(normalizedMethod) || "reLaunch".equals(normalizedMethod)) {
            return normalizedMethod;
        }

        String normalizedPath = normalizePath(path).split("\\?")[0];
        if (INDEX_PATH.equals(normalizedPath) || MANAGER_PATH.equals(normalizedPath)) {
            return "switchTab";
        }

        return "redirectTo";
    }

    /**
     * An explicit valid fallback is kept. Otherwise switchTab falls back to reLaunch, and every
     * other method has no fallback.
     */
    private String resolveFallbackMethod(String fallbackMethod, String method) {
        String normalizedFallback = normalizeText(fallbackMethod);
        if ("redirectTo".equals(normalizedFallback) || "switchTab".equals(normalizedFallback) || "navigateTo".equals(normalizedFallback) || "reLaunch".equals(normalizedFallback)) {
            return normalizedFallback;
        }

        return "switchTab".equals(method) ? "reLaunch" : "";
    }

    /**
     * Rounds to whole units and clamps below at zero. Example: "2.6" gives 3, "-4" gives 0, and
     * "abc" gives 0.
     */
    private int parseRouteDelay(String value) {
        if (isEmpty(value)) {
            return 0;
        }

        try {
            return Math.max(0, Math.round(Float.parseFloat(value)));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Adds a leading slash so "pages/index/index" and "/pages/index/index" compare equal against
     * the path constants.
     */
    private String normalizePath(String path) {
        String normalized = normalizeText(path);
        if (normalized.isEmpty()) {
            return "";
        }

        return normalized.startsWith("/") ? normalized : "/" + normalized;
    }

    private String normalizeText(String value) {
        return value == null ? "" : value.trim();
    }

    private boolean isEmpty(String value) {
        return normalizeText(value).isEmpty();
    }

    /**
     * Makes a deep copy, so nested objects and arrays are not shared with the source. A field that
     * fails to copy is logged and left out; the other fields are still copied.
     */
    private JSObject copyObject(JSObject source) {
        JSObject copied = new JSObject();
        if (source == null) {
            return copied;
        }

        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                copied.put(key, copyJsonValue(source.opt(key)));
            } catch (JSONException error) {
                Log.w(TAG, "Failed to copy startup object field: " + key, error);
            }
        }

        return copied;
    }

    /**
     * A plain JSONObject is rebuilt as a JSObject. Strings, numbers, booleans and null are
     * returned as they are.
     */
    private Object copyJsonValue(Object value) throws JSONException {
        if (value instanceof JSObject) {
            return copyObject((JSObject) value);
        }

        if (value instanceof JSONObject) {
            JSObject nested = new JSObject();
            JSONObject object = (JSONObject) value;
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                nested.put(key, copyJsonValue(object.opt(key)));
            }
            return nested;
        }

        if (value instanceof JSONArray) {
            JSONArray copied = new JSONArray();
            JSONArray array = (JSONArray) value;
            for (int index = 0; index < array.length(); index += 1) {
                copied.put(copyJsonValue(array.opt(index)));
            }
            return copied;
        }

        return value;
    }

    /**
     * The session JSON is placed directly into the script as an object literal. The reason goes
     * through JSONObject.quote, so it becomes a valid JS string literal. Object.assign merges the
     * session over any value already on the global, keeping keys the page set itself. The shell
     * callback runs only if the shell defines it. Posting to the WebView runs evaluateJavascript
     * on the WebView's own thread, whichever thread this method is called from.
     */
    private void dispatchStartupSessionToWeb(String reason) {
        if (bridge == null || bridge.getWebView() == null || startupSession.length() == 0) {
            return;
        }

        String sessionJson = startupSession.toString();
        String reasonJson = JSONObject.quote(normalizeText(reason));
        String script = "(function(){"
            + "window.__ALLDONE_STARTUP_SESSION__ = Object.assign({}, window.__ALLDONE_STARTUP_SESSION__ || {}, " + sessionJson + ");"
            + "window.__ALLDONE_STARTUP_BRIDGE_LAST_REASON__ = " + reasonJson + ";"
            + "if (window.AllDoneShell && typeof window.AllDoneShell.consumeHostSession === 'function') {"
            + "window.AllDoneShell.consumeHostSession(" + sessionJson + ");"
            + "}"
            + "})();";
        bridge.getWebView().post(() -> bridge.getWebView().evaluateJavascript(script, null));
    }
}
