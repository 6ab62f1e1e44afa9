// Stand-in for the Firebase SDK (Cloud Messaging), which no registry here serves. Built from the
// Bundle the messaging host delivers, read with the SDK's keys: "from", data pairs (keys not
// starting with "google." or "gcm."), and a notification part when "gcm.n.e" is "1", with its
// title and body under "gcm.n.title" / "gcm.n.body" (older senders: "gcm.notification.").
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    public Notification getNotification() {
        // This builds a new Notification on each call, where the SDK builds it once and keeps it.
        return "1".equals(notificationValue("e")) ? new Notification() : null;
    }

    private String notificationValue(String key) {
        String value = bundle.getString("gcm.n." + key);
        return value != null ? value : bundle.getString("gcm.notification." + key);
    }

    public class Notification {

        public String getTitle() {
            return notificationValue("title");
        }

        public String getBody() {
            return notificationValue("body");
        }
    }
}
