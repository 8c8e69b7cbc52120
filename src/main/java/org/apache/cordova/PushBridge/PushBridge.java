/*
 * Bridges push notifications into the Cordova web page and offers it a few native actions. A
 * push's "callParams" value is held in a static pending slot. When the app is in front and the
 * page has marked itself ready through checkNotify, an in-app broadcast makes a receiver pass the
 * escaped value to window._onPushNotify_, keep a copy and clear the slot. The open-door broadcast
 * replays that copy to window._opendoor_. pluginInitialize must register both receivers before
 * broadcasts can arrive, and onDestroy unregisters them.
 */
package org.apache.cordova.PushBridge;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.keny.junju.CallActivity;
import com.mob.pushsdk.MobPush;
import com.mob.pushsdk.MobPushCallback;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class PushBridge extends CordovaPlugin {

    static String TAG="PushBridge-plugin";

    /**
     * Cached registration id; pluginInitialize resets it to "", so the first getToken after each
     * init asks the push SDK again.
     */
    static String device_token="";

    BroadcastReceiver messageReceiver;

    BroadcastReceiver onOpenDoorMessage;

    public final static String MSG_CALL = "com.keny.junju.showcall";

    public final static String MSG_OPEN_DOOR = "com.keny.junju.opendoor";


    /**
     * Set only by checkNotify and cleared in onDestroy; until then pushes are only stored, never
     * broadcast.
     */
    public static boolean webAppReady = false;

    /**
     * Pending call data, where "" means nothing is waiting; it is cleared once delivered to the
     * page.
     */
    public static String callParams = "";

    /**
     * Keeps the last delivered call data after the slot is cleared, for the open-door event.
     */
    public static String callParams_backup = "";


    //转义后放入JS单引号字符串，防止推送内容注入脚本
    private static String jsEscape(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are escaped first so the backslashes added for quotes are not doubled; e.g.
        // O'Neil becomes O\'Neil inside the single-quoted JS argument.
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 the receivers are registered as not exported, so broadcasts from other apps
        // don't reach them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.cordova.getActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.cordova.getActivity().registerReceiver(receiver, filter);
        }
    }

    private void creatReceiver(){
        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                PushBridge.this.cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() {

                        // The window check keeps the call from failing before the page defines the
                        // handler.
                        String str = String.format("javascript:window['_onPushNotify_']&&window['_onPushNotify_']('%s')",jsEscape(callParams));
                        PushBridge.this.webView.loadUrl(str);

                        // The copy is taken before clearing so the open-door event can still send
                        // this data.
                        PushBridge.callParams_backup = callParams;
                        //清空，避免频繁回调
                        callParams = "";
                    }
                });

            }
        };

        onOpenDoorMessage = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                PushBridge.this.cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        // Reads the backup because callParams was already cleared by the call
                        // delivery.
                        String str = String.format("javascript:window['_opendoor_']&&window['_opendoor_']('%s')",jsEscape(callParams_backup));
                        PushBridge.this.webView.loadUrl(str);
                    }
                });

            }
        };
    }


    public static void keepCallParams(Map<String,String> dataMap){
        // A push without "callParams" leaves the pending value unchanged, as a null map does.
        String params = dataMap.get("callParams");
        if (params != null) {
            callParams = params;
        }
    }

    /**
     * Stores the push data, then broadcasts only if the app is in front and the page is ready;
     * otherwise the data waits for onResume or checkNotify.
     */
    public static void onCallMesssage(Context context,Map<String,String> dataMap){
        if (dataMap != null) {
            keepCallParams(dataMap);
        }

        if (isAppForeground(context) && webAppReady) {
            //通知前端
            Intent intent = new Intent();
            intent.setAction(MSG_CALL);
            // Received by messageReceiver, which does the actual hand-off to the page.
            context.sendBroadcast(intent);
        }
    }

    @Override
    protected void pluginInitialize() {
        // The receivers must exist before registration below.
        creatReceiver();

        device_token = "";

        IntentFilter callFilter = new IntentFilter(MSG_CALL);
        registerAppReceiver(messageReceiver, callFilter);

        IntentFilter openDoorFilter = new IntentFilter(MSG_OPEN_DOOR);
        registerAppReceiver(onOpenDoorMessage, openDoorFilter);

    }

    //回到前台时，若还有未处理的来电参数则通知前端
    @Override
    public void onResume(boolean multitasking) {
        Log.d(TAG,"onResume");

        if (!"".equals(callParams) && webAppReady) {
            // Passing null keeps the pending data and only re-tests foreground state before
            // broadcasting.
            onCallMesssage(cordova.getContext(),null);
        }
    }

    @Override
    public void onDestroy() {
        // Resetting both makes a new page wait for checkNotify again before receiving pushes.
        webAppReady = false;
        callParams = "";
        this.cordova.getActivity().unregisterReceiver(this.messageReceiver);
        this.cordova.getActivity().unregisterReceiver(this.onOpenDoorMessage);
        super.onDestroy();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("getToken")) {
            this.getToken(callbackContext);
            return true;
        }
        if (action.equals("showCallView")) {
            // args.getString throws JSONException if fewer than three arguments are sent.
            this.showCallView(callbackContext,args.getString(0),args.getString(1),args.getString(2));
            return true;
        }
        if (action.equals("toast")) {
            this.toast(callbackContext,args.getString(0));
            return true;
        }

        if (action.equals("checkNotify")) {
            // Runs on the UI thread, the same thread as the receivers' runnables, so this
            // read-and-clear cannot interleave with a delivery.
            this.cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Returns "" when no call is pending.
                    callbackContext.success(callParams);
                    //一次性读取，防止通知多次回调
                    callParams = "";
                    //标记web代码加载完了
                    webAppReady=true;
                }
            });

            return true;
        }

        // False tells Cordova the action is not handled here.
        return false;
    }

    private void getToken(CallbackContext callbackContext) {

        // A cached token answers at once; otherwise the SDK callback stores it and answers
        // asynchronously.
        if (device_token!=null && !"".equals(device_token)){
            callbackContext.success(device_token);
            return ;
        }

        MobPush.getRegistrationId(new MobPushCallback<String>() {
            @Override
            public void onCallback(final String deviceToken) {
                device_token = deviceToken;
                Log.i(TAG, "device token:"+ device_token);
                callbackContext.success(device_token);
            }
        });
    }

    private void showCallView(CallbackContext callbackContext,String channel, String devid, String roomno){
        //跳转到视频通话画面
        Intent intent = new Intent(cordova.getContext(), CallActivity.class);
        intent.putExtra("channel", channel);
        intent.putExtra("devid", devid);
        intent.putExtra("roomno", roomno);
        this.cordova.getActivity().startActivity(intent);

        // Success is sent right after the activity is started, not when the call screen closes.
        callbackContext.success("success");

    }

    private void toast(CallbackContext callbackContext,String msg){

        this.cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // The toast is created and shown on the UI thread, and success follows it.
                Toast.makeText(PushBridge.this.cordova.getContext(), msg, Toast.LENGTH_LONG).show();
                callbackContext.success();
            }
        });

    }

    //判断应用是否在前台
    public static boolean isAppForeground(Context context) {
        boolean result = false;
        // Looks for the process whose name equals the package name; a null list or no match gives
        // false.
        ActivityManager actMgr =  (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = actMgr.getRunningAppProcesses();
        if (null == runningAppProcesses) {
            Log.d(TAG, "runningAppProcessInfoList is null!");
            return result;
        }
        ActivityManager.RunningAppProcessInfo processInfo = null;
        Iterator<ActivityManager.RunningAppProcessInfo> iterator = runningAppProcesses.iterator();
        while (iterator.hasNext()) {
            processInfo = iterator.next();
            if(processInfo.processName.equals(context.getPackageName())){
                // Visible-only or background processes count as not in front.
                if(processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

}
