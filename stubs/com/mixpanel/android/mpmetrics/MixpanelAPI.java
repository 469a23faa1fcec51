// Stand-in for Mixpanel's MixpanelAPI: accepts events and profile updates; nothing is sent. The events with
// properties are kept in sent (name and properties), for tests to see what would have left the phone.
package com.mixpanel.android.mpmetrics;

import android.content.Context;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class MixpanelAPI {

    public static final List<String> sent = new CopyOnWriteArrayList<>();
    private static final Map<String, MixpanelAPI> instances = new HashMap<>();
    private String distinctId = UUID.randomUUID().toString();
    private final People people = new People();

    public static synchronized MixpanelAPI getInstance(Context context, String token) {
        MixpanelAPI api = instances.get(token);
        if (api == null) {
            api = new MixpanelAPI();
            instances.put(token, api);
        }
        return api;
    }

    public void track(String eventName) {
    }

    public void track(String eventName, JSONObject properties) {
        sent.add(eventName + " " + properties);
    }

    public void identify(String distinctId) {
        this.distinctId = distinctId;
    }

    public String getDistinctId() {
        return distinctId;
    }

    public People getPeople() {
        return people;
    }

    public static class People {
        public void identify(String distinctId) {
        }

        public void set(String property, Object value) {
        }
    }
}
