// Stand-in for the Facebook SDK's Unity wrapper: a message's fields, written as a JSON object.
package com.facebook.unity;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.Map;

public class UnityParams {
    private final JSONObject json;

    public UnityParams(Map<String, Serializable> map) {
        json = new JSONObject(map);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
