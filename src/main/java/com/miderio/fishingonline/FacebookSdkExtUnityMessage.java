/*
 * Builds one message for a Unity GameObject method from named values. send serializes them with
 * UnityParams and delivers them through UnityReflection. The put methods return the same object,
 * so calls can be chained before a final send or sendError.
 */
package com.miderio.fishingonline;

import android.util.Log;

import com.facebook.unity.UnityParams;
import com.facebook.unity.UnityReflection;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class FacebookSdkExtUnityMessage {
    private Map<String, Serializable> params = new HashMap<String, Serializable>();
    private String gameObjectName;
    private String methodName;

    public FacebookSdkExtUnityMessage(String gameObjectName, String methodName) {
        this.gameObjectName = gameObjectName;
        this.methodName = methodName;
    }

    /**
     * Backed by a HashMap, so reusing a name overwrites the earlier value.
     */
    public FacebookSdkExtUnityMessage put(String name, Serializable value) {
        params.put(name, value);
        return this;
    }

    public FacebookSdkExtUnityMessage putCallbackId(int callbackId) {
        put("callbackId", callbackId);
        return this;
    }

    public FacebookSdkExtUnityMessage putCancelled() {
        put("cancelled", true);
        return this;
    }


    /** The string with opaque id value in the request/response */
    public FacebookSdkExtUnityMessage putID(String id) {
        put("id", id);
        return this;
    }


    public void sendError(String errorMsg) {
        put("error", errorMsg);
        send();
    }

    public void send() {
        // Checked only when Java assertions are enabled.
        assert methodName != null : "no method specified";
        String message = new UnityParams(params).toString();
        Log.v("FacebookSdkExt", "sending to Unity " + methodName + "(" + message + ")");
        try {
            // If the native library is not loaded, the UnsatisfiedLinkError is caught and the
            // message is dropped after logging.
            UnityReflection.SendMessage(gameObjectName, methodName, message);
        } catch (UnsatisfiedLinkError error) {
            // If the DLL is not loaded Unity throws an UnsatisfiedLinkError
            Log.v("FacebookSdkExt", "message not send, Unity not initialized");
        }
    }

    public static FacebookSdkExtUnityMessage create(String gameObjectName, String methodName,
            int callback_id) {
        FacebookSdkExtUnityMessage msg = new FacebookSdkExtUnityMessage(gameObjectName, methodName);
        // Stores the id under "callback_id", unlike putCallbackId, which uses "callbackId".
        msg.put("callback_id", callback_id);
        return msg;
    }
}
