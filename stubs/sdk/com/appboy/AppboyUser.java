// Stand-in for the Appboy SDK's user, which cannot be had here: keeps the attributes it is given
// in a map and logs them.
package com.appboy;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class AppboyUser {
    private static final String TAG = "AppboyUser";
    private final String userId;
    private final Map<String, Object> attributes = new LinkedHashMap<String, Object>();

    AppboyUser(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    /** A copy of the attributes set so far ("email", "firstName", "lastName" and custom ones). */
    public synchronized Map<String, Object> getAttributes() {
        return new LinkedHashMap<String, Object>(attributes);
    }

    public boolean setEmail(String email) {
        return put("email", email);
    }

    public boolean setFirstName(String firstName) {
        return put("firstName", firstName);
    }

    public boolean setLastName(String lastName) {
        return put("lastName", lastName);
    }

    public boolean setCustomUserAttribute(String key, boolean value) {
        return put(key, value);
    }

    private synchronized boolean put(String key, Object value) {
        attributes.put(key, value);
        Log.i(TAG, "user " + userId + ": " + key + " = " + value);
        return true;
    }
}
