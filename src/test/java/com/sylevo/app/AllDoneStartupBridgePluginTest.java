/*
 * Robolectric tests drive the AllDoneStartupBridge plugin through WebShell.call, as the web page
 * would. They cover what requestLogin and requestStartupSession answer for the options they get,
 * how the login URL is built from a template or from manifest metadata, and how a pending WeChat
 * code is reused. They also cover diagnostics echoing, the life of a pending WeChat result, and
 * logout. A session outlives its activity, so login tests first clear it through the plugin.
 */
package com.sylevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AllDoneStartupBridgePluginTest {
    /**
     * Clears any session that an earlier launch stored, so that each login test starts with no
     * session.
     */
    private static ActivityController<MainActivity> startWithoutSession() throws Exception {
        ActivityController<MainActivity> controller = WebShell.start(new Intent(Intent.ACTION_MAIN));
        WebShell.call(controller.get(), "clearStartupSession", "{}");
        return controller;
    }

    /**
     * Builds the same shape that EntryActivity sends: a plain intent with the payload string under
     * the given extra key.
     */
    private static Intent wechatResult(String extra, String payload) {
        return new Intent(Intent.ACTION_MAIN).putExtra(extra, payload);
    }

    @Test
    public void loginFlowAnswersByWhatItHas() throws Exception {
        ActivityController<MainActivity> controller = startWithoutSession();
        MainActivity activity = controller.get();
        // With empty options requestLogin reports missing-login-url. Given only a loginUrl, it
        // reports missing-upstream-auth, so both are needed before a login starts.
        assertEquals("missing-login-url", WebShell.call(activity, "requestLogin", "{}").getString("loginStatus"));
        assertEquals("missing-upstream-auth",
            WebShell.call(activity, "requestLogin", "{\"loginUrl\":\"https://login.example/start\"}").getString("loginStatus"));

        // The template has two placeholders. ${encodedCallbackUrl} becomes the encoded callback
        // alldone%3A%2F%2Fstartup, and {{source}} becomes android.plugin.requestStartupSession.
        // The other options follow as added query parameters.
        JSONObject started = WebShell.call(activity, "requestStartupSession", "{\"loginUrl\":\"https://login.example/start?cb=${encodedCallbackUrl}&from={{source}}\","
            + "\"upstreamAuthUrl\":\"https://auth.example/u\",\"preferredFamilyKey\":\"fam1\","
            + "\"pendingRoute\":{\"url\":\"/pages/register/register\",\"method\":\"redirectTo\"}}");
        assertEquals("started", started.getString("loginStatus"));
        // Starting a login opens an ACTION_VIEW intent whose data is exactly the loginUrl given in
        // the answer.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(started.getString("loginUrl"), opened.getDataString());
        assertTrue(opened.getDataString(), opened.getDataString().startsWith(
            "https://login.example/start?cb=alldone%3A%2F%2Fstartup&from=android.plugin.requestStartupSession&"));
        Uri url = opened.getData();
        assertEquals("https://auth.example/u", url.getQueryParameter("upstreamAuthUrl"));
        assertEquals("fam1", url.getQueryParameter("preferredFamilyKey"));
        // The pendingRoute object is flattened: its url becomes targetUrl and its method becomes
        // routeMethod.
        assertEquals("/pages/register/register", url.getQueryParameter("targetUrl"));
        assertEquals("redirectTo", url.getQueryParameter("routeMethod"));

        // The callback deep link brings an openid. After it, ensureStartupSession answers
        // session-ready rather than starting another login.
        controller.newIntent(WebShell.deepLink("alldone://startup?openid=o2"));
        assertEquals("session-ready", WebShell.call(activity, "ensureStartupSession", "{}").getString("loginStatus"));
    }

    @Test
    public void loginUrlComesFromTheManifestAndReusesThePendingWechatCode() throws Exception {
        ActivityController<MainActivity> controller = startWithoutSession();
        MainActivity activity = controller.get();
        // Writes STARTUP_LOGIN_URL into the app's metadata through the package manager shadow.
        // ensureStartupSession then finds a login URL with no loginUrl option and appends unionid
        // u9 as a query parameter.
        Bundle metaData = new Bundle();
        metaData.putString("com.sylevo.app.STARTUP_LOGIN_URL", "https://login.example/meta");
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = metaData;
        JSONObject started = WebShell.call(activity, "ensureStartupSession", "{\"unionid\":\"u9\"}");
        assertEquals("started", started.getString("loginStatus"));
        assertEquals("https://login.example/meta?unionid=u9", started.getString("loginUrl"));

        // A WeChat result with code wx1 arrives through onNewIntent. The next requestLogin puts it
        // on the metadata URL as authCode, and puts the errorCode option there as
        // upstreamErrorCode.
        controller.newIntent(wechatResult(MainActivity.INTENT_EXTRA_PENDING_WECHAT_AUTH_RESULT, "{\"code\":\"wx1\"}"));
        JSONObject reused = WebShell.call(activity, "requestLogin", "{\"errorCode\":\"EXCEED_AUTHORITY\"}");
        assertEquals("started", reused.getString("loginStatus"));
        assertEquals("https://login.example/meta?authCode=wx1&upstreamErrorCode=EXCEED_AUTHORITY", reused.getString("loginUrl"));
    }

    @Test
    public void diagnosticsAreKeptAndEchoed() throws Exception {
        // An openid deep link at launch gives a session, so hasSession is true. The onShellReady
        // options come back under lastDiagnostics, and phase names the method called.
        MainActivity activity = WebShell.launch("alldone://startup?openid=o3");
        JSONObject answer = WebShell.call(activity, "onShellReady", "{\"shellVersion\":\"1.2\"}");
        assertEquals("onShellReady", answer.getString("phase"));
        assertTrue(answer.getBoolean("hasSession"));
        assertEquals("1.2", answer.getJSONObject("lastDiagnostics").getString("shellVersion"));
    }

    @Test
    public void pendingWechatResultIsConsumedOnceClearedOrReportedInvalid() throws Exception {
        // The result extra is read at startup. Consuming it returns code wx2 and empties the slot,
        // so the following get reports idle.
        ActivityController<MainActivity> controller = WebShell.start(
            wechatResult(MainActivity.INTENT_EXTRA_PENDING_WECHAT_AUTH_RESULT, "{\"code\":\"wx2\"}"));
        MainActivity activity = controller.get();
        assertEquals("wx2", WebShell.call(activity, "consumePendingWechatAuthResult", "{}").getString("code"));
        assertEquals("idle", WebShell.call(activity, "getPendingWechatAuthResult", "{}").getString("status"));

        // An error payload that is not JSON is kept as an error with code
        // WECHAT_AUTH_RESULT_INVALID rather than dropped. Clearing it answers cleared, and the
        // slot is idle again.
        controller.newIntent(wechatResult(MainActivity.INTENT_EXTRA_PENDING_WECHAT_AUTH_ERROR, "not json"));
        JSONObject invalid = WebShell.call(activity, "getPendingWechatAuthResult", "{}");
        assertEquals("error", invalid.getString("status"));
        assertEquals("WECHAT_AUTH_RESULT_INVALID", invalid.getString("code"));
        assertEquals("cleared", WebShell.call(activity, "clearPendingWechatAuthResult", "{}").getString("status"));
        assertEquals("idle", WebShell.call(activity, "getPendingWechatAuthResult", "{}").getString("status"));
    }

    @Test
    public void clearStartupSessionLogsOut() throws Exception {
        MainActivity activity = WebShell.launch("alldone://startup?openid=o4");
        assertEquals("cleared", WebShell.call(activity, "clearStartupSession", "{}").getString("status"));
        assertFalse(WebShell.call(activity, "getStartupSession", "{}").getBoolean("hasSession"));
        assertFalse(WebShell.call(activity, "ensureStartupSession", "{}").getBoolean("hasSession"));
        // A fresh launch with no link also finds no session, so the clear reached the stored
        // session and not only the running activity.
        assertFalse(WebShell.call(WebShell.launch(null), "getStartupSession", "{}").getBoolean("hasSession"));
    }
}
