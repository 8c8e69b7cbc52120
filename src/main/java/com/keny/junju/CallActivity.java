/*
 * Shows an incoming-call screen labelled with the room number and device id from the launching
 * intent, and broadcasts the open-door message when its button is pressed.
 */
package com.keny.junju;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import org.apache.cordova.PushBridge.PushBridge;

//来电画面，由PushBridge.showCallView打开
public class CallActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);

        Intent intent = getIntent();
        TextView callInfo = findViewById(R.id.call_info);
        // The room number is passed before the device id to fill the string resource's
        // placeholders, so extras 101 and dev7 give "Room 101, device dev7".
        callInfo.setText(getString(R.string.call_info, intent.getStringExtra("roomno"), intent.getStringExtra("devid")));

        // PushBridge turns this broadcast into window['_opendoor_'] on the web page.
        findViewById(R.id.open_door).setOnClickListener(v -> sendBroadcast(new Intent(PushBridge.MSG_OPEN_DOOR)));
    }
}
