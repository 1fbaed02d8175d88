package com.sylevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchWithDeepLinkPushesAndPersistsTheSession() throws Exception {
        MainActivity activity = WebShell.launch("alldone://startup?openid=o1&unionid=u1&targetPage=manager");
        String pushed = WebShell.lastScript(activity);
        assertTrue(pushed, pushed.contains("window.__ALLDONE_STARTUP_SESSION__") && pushed.contains("\"openid\":\"o1\""));

        JSONObject answer = WebShell.call(activity, "getStartupSession", "{}");
        assertEquals("android.launch", answer.getString("source"));
        JSONObject session = answer.getJSONObject("startupSession");
        assertEquals("u1", session.getString("unionid"));
        assertEquals("/pages/manager/manager", session.getJSONObject("pendingRoute").getString("url"));
        assertEquals("switchTab", session.getJSONObject("pendingRoute").getString("method"));

        JSONObject restored = WebShell.call(WebShell.launch(null), "getStartupSession", "{}");
        assertEquals("o1", restored.getJSONObject("startupSession").getString("openid"));
    }
}
