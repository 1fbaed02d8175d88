/*
 * Exposes a Capacitor plugin named AllDoneStartupBridge so web code can read, request and clear
 * the startup session and a pending Wechat auth result held by the host MainActivity. Each plugin
 * method finds the host through getHostActivity and forwards to it, so the plugin keeps no state
 * of its own. Session requests and readiness notifications share two helpers that stamp the result
 * with success and the calling phase name. When the host is not a MainActivity, every method still
 * resolves, with a fallback object instead of an error.
 */
package com.sylevo.app;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AllDoneStartupBridge")
public class AllDoneStartupBridgePlugin extends Plugin {
    @PluginMethod
    public void getStartupSession(PluginCall call) {
        // The host is null when the plugin runs inside another activity; web code then receives an
        // empty object rather than a rejection.
        MainActivity activity = getHostActivity();
        if (activity == null) {
            call.resolve(new JSObject());
            return;
        }
        call.resolve(activity.getStartupSessionPayload());
    }

    @PluginMethod
    public void requestLogin(PluginCall call) {
        resolveSessionRequest(call, "requestLogin");
    }

    @PluginMethod
    public void requestStartupSession(PluginCall call) {
        resolveSessionRequest(call, "requestStartupSession");
    }

    @PluginMethod
    public void ensureStartupSession(PluginCall call) {
        resolveSessionRequest(call, "ensureStartupSession");
    }

    @PluginMethod
    public void onWebReady(PluginCall call) {
        resolveDiagnostics(call, "onWebReady");
    }

    @PluginMethod
    public void onShellReady(PluginCall call) {
        resolveDiagnostics(call, "onShellReady");
    }

    @PluginMethod
    public void notifyStartupReady(PluginCall call) {
        resolveDiagnostics(call, "notifyStartupReady");
    }

    @PluginMethod
    public void getPendingWechatAuthResult(PluginCall call) {
        MainActivity activity = getHostActivity();
        if (activity == null) {
            // Without a MainActivity, all three pending-result methods resolve to an object
            // holding only status idle.
            JSObject empty = new JSObject();
            empty.put("status", "idle");
            call.resolve(empty);
            return;
        }
        call.resolve(activity.getPendingWechatAuthResult());
    }

    @PluginMethod
    public void consumePendingWechatAuthResult(PluginCall call) {
        MainActivity activity = getHostActivity();
        if (activity == null) {
            JSObject empty = new JSObject();
            empty.put("status", "idle");
            call.resolve(empty);
            return;
        }
        call.resolve(activity.consumePendingWechatAuthResult());
    }

    @PluginMethod
    public void clearPendingWechatAuthResult(PluginCall call) {
        MainActivity activity = getHostActivity();
        if (activity == null) {
            JSObject empty = new JSObject();
            empty.put("status", "idle");
            call.resolve(empty);
            return;
        }
        call.resolve(activity.clearPendingWechatAuthResult());
    }

    @PluginMethod
    public void clearStartupSession(PluginCall call) {
        MainActivity activity = getHostActivity();
        if (activity == null) {
            JSObject result = new JSObject();
            // Unlike the other fallbacks, this one reports success false, so callers can tell that
            // nothing was cleared.
            result.put("success", false);
            result.put("status", "missing-activity");
            call.resolve(result);
            return;
        }
        call.resolve(activity.clearStartupSessionForLogout());
    }

    private void resolveSessionRequest(PluginCall call, String phase) {
        MainActivity activity = getHostActivity();
        JSObject baseResult = new JSObject();
        baseResult.put("success", true);
        baseResult.put("phase", phase);
        if (activity == null) {
            call.resolve(baseResult);
            return;
        }
        // The source tag is the phase with a prefix, e.g. requestLogin gives
        // android.plugin.requestLogin; the web call's data is passed along with it.
        JSObject sessionResult = activity.requestStartupSession("android.plugin." + phase, call.getData());
        // These keys are written after the activity builds its result, so they override any
        // success or phase value it returned.
        sessionResult.put("success", true);
        sessionResult.put("phase", phase);
        call.resolve(sessionResult);
    }

    private void resolveDiagnostics(PluginCall call, String phase) {
        MainActivity activity = getHostActivity();
        if (activity != null) {
            // Diagnostics are stored before the result is built, so lastDiagnostics is read only
            // after this call's data has been handed over.
            activity.storeStartupDiagnostics(call.getData());
        }
        JSObject result = new JSObject();
        result.put("success", true);
        result.put("phase", phase);
        // This is false when there is no activity or the session payload has no hasSession key.
        result.put("hasSession", activity != null && activity.getStartupSessionPayload().optBoolean("hasSession", false));
        if (activity != null) {
            result.put("lastDiagnostics", activity.getLastDiagnostics());
        }
        call.resolve(result);
    }

    private MainActivity getHostActivity() {
        if (getActivity() instanceof MainActivity) {
            return (MainActivity) getActivity();
        }
        return null;
    }
}
