/*
 * Hands WeChat SDK callbacks on to MainActivity and then closes. onCreate and onNewIntent both
 * pass their intent to the SDK's handleIntent, which calls back onReq or onResp on this object.
 * Any request, or an intent the SDK does not handle, just finishes the activity. A response
 * becomes a JSON string in one of two MainActivity extras, chosen by its error code.
 */
package com.sylevo.app.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.JSObject;
import com.sylevo.app.MainActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat opens this activity with its answer; the result goes to MainActivity as an intent extra.
 */
public class EntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before handleWechatIntent, which uses api on the very first intent.
        api = WXAPIFactory.createWXAPI(this, null, false);
        handleWechatIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls see this intent and not the one
        // from onCreate.
        setIntent(intent);
        handleWechatIntent(intent);
    }

    private void handleWechatIntent(Intent intent) {
        // When handleIntent returns false, neither callback will run, so the activity finishes
        // here and does not stay open empty.
        if (!api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        JSObject payload = new JSObject();
        // Only ERR_OK counts as success. A cancel with errCode -2, as the tests send, takes the
        // error branch and carries code -2 with errStr.
        boolean success = resp.errCode == BaseResp.ErrCode.ERR_OK;
        if (!success) {
            payload.put("code", resp.errCode);
            payload.put("message", resp.errStr);
        } else if (resp instanceof SendAuth.Resp) {
            payload.put("code", ((SendAuth.Resp) resp).code);
            payload.put("state", ((SendAuth.Resp) resp).state);
        }
        Intent intent = new Intent(this, MainActivity.class);
        // The same success flag picks the extra key, so an error payload never lands in the result
        // extra.
        intent.putExtra(success ? MainActivity.INTENT_EXTRA_PENDING_WECHAT_AUTH_RESULT : MainActivity.INTENT_EXTRA_PENDING_WECHAT_AUTH_ERROR, payload.toString());
        startActivity(intent);
        finish();
    }
}
