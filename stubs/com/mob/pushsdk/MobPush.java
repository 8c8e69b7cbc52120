// Stands in for the MobPush SDK, which no registry here serves: only the member PushBridge calls.
package com.mob.pushsdk;

import java.util.UUID;

public class MobPush {

    private static String registrationId;

    // Hands the callback this install's registration id, made once at random.
    public static synchronized void getRegistrationId(MobPushCallback<String> callback) {
        if (registrationId == null) {
            registrationId = UUID.randomUUID().toString().replace("-", "");
        }
        callback.onCallback(registrationId);
    }
}
