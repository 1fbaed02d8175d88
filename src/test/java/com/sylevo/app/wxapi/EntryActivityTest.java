/*
 * Runs the whole WeChat login round trip. The SDK's MMessageActV2 builds the intent that WeChat
 * would send, an entry activity turns it into a MainActivity intent, and the plugin then reports
 * the pending result. Two entry activity classes are driven, one with a success and one with a
 * cancel.
 */
package com.sylevo.app.wxapi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sylevo.app.MainActivity;
import com.sylevo.app.WebShell;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EntryActivityTest {
    /** WeChat answers a login: the SDK builds the intent that WeChat sends to the entry activity. */
    private static Intent wechatAnswers(Class<? extends Activity> entryActivity, int errCode, String code) {
        // state is fixed to s1. code may be null, as in the cancel case.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        resp.state = "s1";
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = "com.sylevo.app";
        args.targetClassName = entryActivity.getName();
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        // send starts an activity on the application. Robolectric records the start instead of
        // running it, so the intent is read back as the next started activity.
        MMessageActV2.send(RuntimeEnvironment.getApplication(), args);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        intent.putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        return intent;
    }

    /** The entry activity hands WeChat's answer on: the intent that it starts MainActivity with. */
    private static Intent entryActivityHandsOn(Class<? extends Activity> entryActivity, Intent wechatIntent) {
        // setup runs onCreate, where the entry activity handles the intent and starts
        // MainActivity. That start is read back from the application.
        Robolectric.buildActivity(entryActivity, wechatIntent).setup();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void wechatLoginResultReachesTheWebShell() throws Exception {
        Intent success = entryActivityHandsOn(WXEntryActivity.class, wechatAnswers(WXEntryActivity.class, 0, "wx-code-1"));
        // MainActivity is started with the forwarded intent itself, so the plugin reports success
        // with the code that WeChat returned.
        ActivityController<MainActivity> controller = WebShell.start(success);
        MainActivity activity = controller.get();
        JSONObject result = WebShell.call(activity, "getPendingWechatAuthResult", "{}");
        assertEquals("success", result.getString("status"));
        assertEquals("wx-code-1", result.getString("code"));

        // errCode -2 sends the payload under the error extra. Delivered through onNewIntent, it
        // replaces the earlier success, and the code comes back as the number -2.
        Intent cancelled = entryActivityHandsOn(WXPayEntryActivity.class, wechatAnswers(WXPayEntryActivity.class, -2, null));
        controller.newIntent(cancelled);
        result = WebShell.call(activity, "getPendingWechatAuthResult", "{}");
        assertEquals("error", result.getString("status"));
        assertEquals(-2, result.getInt("code"));
    }
}
