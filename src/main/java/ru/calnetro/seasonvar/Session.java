/*
 * Wraps the app's default SharedPreferences to persist a few session values: the cookie map as a
 * JSON string, a user name, a cached home response and the id of the last shown notification.
 * Writes use apply, so they return before the data reaches disk, and each getter gives an empty
 * default when nothing was stored.
 */
package ru.calnetro.seasonvar;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class Session {

    private SharedPreferences prefs;

    Session(Context cntx) {
        prefs = PreferenceManager.getDefaultSharedPreferences(cntx);
    }
    /**
     * Keys and values become one JSON object string; each call replaces the whole stored map
     * rather than merging with it.
     */
    public void setCookies(Map cookies) {
        String jsonCookies = new JSONObject(cookies).toString();
        prefs.edit().putString("cookies", jsonCookies).apply();
    }
    public Map<String, String> getCookies() {
        Map<String, String> cookiesItems = new HashMap<String, String>();
        // A missing key falls back to '{}', giving an empty map; a parse failure is logged and the
        // entries read before it are returned.
        try {
            String jsonCookies = prefs.getString("cookies", new JSONObject().toString());
            JSONObject jsonObj = new JSONObject(jsonCookies);
            Iterator<String> nameItr = jsonObj.keys();
            while(nameItr.hasNext()) {
                String name = nameItr.next();
                // getString turns non-string values such as numbers into their text form.
                String value = jsonObj.getString(name);
                cookiesItems.put(name, value);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return cookiesItems;
    }
    public void setUserName(String userName) {
        prefs.edit().putString("username", userName).apply();
    }
    public String getUserName() {
        return prefs.getString("username", "");
    }

    public void setHomeResponse(String response) {
        prefs.edit().putString("home_response", response).apply();
    }
    public String getHomeResponse() {
        return prefs.getString("home_response", "");
    }

    public void setNotificationShowed(String id) {
        prefs.edit().putString("notificationShowed", id).apply();
    }

    public String getNotificationShowed() {
        return prefs.getString("notificationShowed", "");
    }
}
