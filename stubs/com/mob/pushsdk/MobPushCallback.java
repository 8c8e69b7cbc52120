// Stands in for the MobPush SDK, which no registry here serves: only the member PushBridge calls.
package com.mob.pushsdk;

public interface MobPushCallback<T> {
    void onCallback(T result);
}
