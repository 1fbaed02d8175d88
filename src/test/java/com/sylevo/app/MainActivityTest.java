/*
 * Robolectric tests of how MainActivity turns a startup deep link into a session. The session is
 * pushed into the page, kept for later launches and merged with later links. It carries a pending
 * route whose URL, method, delay and fallback come from the link's query parameters. A last test
 * checks back navigation on a legal page that has no history.
 */
package com.sylevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchWithDeepLinkPushesAndPersistsTheSession() throws Exception {
        // targetPage=manager maps to /pages/manager/manager, opened with switchTab and falling
        // back to reLaunch.
        MainActivity activity = WebShell.launch("alldone://startup?openid=o1&unionid=u1&targetPage=manager");
        // The host evaluates a script that assigns window.__ALLDONE_STARTUP_SESSION__ and contains
        // the session's fields as JSON.
        String pushed = WebShell.lastScript(activity);
        assertTrue(pushed, pushed.contains("window.__ALLDONE_STARTUP_SESSION__") && pushed.contains("\"openid\":\"o1\""));

        JSONObject answer = WebShell.call(activity, "getStartupSession", "{}");
        // source records how the session arrived: android.launch for the starting intent, and
        // android.newIntent for a later one, as the next test shows.
        assertEquals("android.launch", answer.getString("source"));
        JSONObject session = answer.getJSONObject("startupSession");
        assertEquals("u1", session.getString("unionid"));
        assertEquals("/pages/manager/manager", session.getJSONObject("pendingRoute").getString("url"));
        assertEquals("switchTab", session.getJSONObject("pendingRoute").getString("method"));
        assertEquals("reLaunch", session.getJSONObject("pendingRoute").getString("fallbackMethod"));

        // A launch with no link restores the stored session, openid o1.
        JSONObject restored = WebShell.call(WebShell.launch(null), "getStartupSession", "{}");
        assertEquals("o1", restored.getJSONObject("startupSession").getString("openid"));

        // A shareCode link keeps the stored openid and unionid rather than replacing the session.
        // It routes to join-family with shareCode in the query.
        JSONObject invited = WebShell.call(WebShell.launch("alldone://startup?shareCode=abc"), "getStartupSession", "{}").getJSONObject("startupSession");
        assertEquals("o1", invited.getString("openid"));
        assertEquals("u1", invited.getString("unionid"));
        assertEquals("/pages/join-family/join-family?shareCode=abc", invited.getJSONObject("pendingRoute").getString("url"));
    }

    @Test
    public void deepLinksGiveTheirRoutes() throws Exception {
        // targetUrl gains a leading slash, and routeDelay 1.6 comes back as the whole number 2.
        // With an explicit routeMethod the fallback method is empty.
        ActivityController<MainActivity> controller = WebShell.start(WebShell.deepLink("alldone://startup?targetUrl=pages/register/register&routeMethod=navigateTo&routeDelay=1.6"));
        assertRoute(WebShell.call(controller.get(), "getStartupSession", "{}"), "navigateTo", "/pages/register/register", 2, "");

        // familyKey and spaceName are carried into the join-family URL still percent-encoded, so
        // My%20Home stays as it is. No routeDelay gives a delay of 0.
        controller.newIntent(WebShell.deepLink("alldone://startup?shareCode=abc&familyKey=f1&spaceName=My%20Home"));
        JSONObject answer = WebShell.call(controller.get(), "getStartupSession", "{}");
        assertEquals("android.newIntent", answer.getString("source"));
        assertRoute(answer, "navigateTo", "/pages/join-family/join-family?shareCode=abc&familyKey=f1&spaceName=My%20Home", 0, "");
    }

    /**
     * Checks the four route fields of a getStartupSession answer. getInt and getString also fail
     * when a field is missing.
     */
    private static void assertRoute(JSONObject answer, String method, String url, int delay, String fallbackMethod) throws Exception {
        JSONObject route = answer.getJSONObject("startupSession").getJSONObject("pendingRoute");
        assertEquals(method, route.getString("method"));
        assertEquals(url, route.getString("url"));
        assertEquals(delay, route.getInt("delay"));
        assertEquals(fallbackMethod, route.getString("fallbackMethod"));
    }

    @Test
    public void backOnALegalPageWithNoHistoryLoadsTheLocalUrl() {
        MainActivity activity = WebShell.launch(null);
        WebView webView = activity.getBridge().getWebView();
        // Clearing history leaves the WebView nothing to go back to, so the back press should load
        // the bridge's local URL instead.
        webView.loadUrl("https://localhost/legal/privacy-policy.html");
        webView.clearHistory();
        activity.onBackPressed();
        assertEquals(activity.getBridge().getLocalUrl(), shadowOf(webView).getLastLoadedUrl());
    }
}
