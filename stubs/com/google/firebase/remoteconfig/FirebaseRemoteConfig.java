// Stand-in for Firebase Remote Config: serves the values of the app's defaults xml, no fetching.
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;

import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;

    private final Map<String, String> values = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /**
     * Replaces the defaults with the entries of an xml resource in the form
     * &lt;defaultsMap&gt;&lt;entry&gt;&lt;key/&gt;&lt;value/&gt;&lt;/entry&gt;...; read at once
     * with the context of the initialised FirebaseApp.
     */
    public synchronized void setDefaultsAsync(int xmlResId) {
        values.clear();
        try (XmlResourceParser xml = FirebaseApp.getInstance().getApplicationContext().getResources().getXml(xmlResId)) {
            String key = null, value = null;
            for (int e = xml.getEventType(); e != XmlPullParser.END_DOCUMENT; e = xml.next()) {
                if (e == XmlPullParser.START_TAG && "key".equals(xml.getName())) {
                    key = xml.nextText().trim();
                } else if (e == XmlPullParser.START_TAG && "value".equals(xml.getName())) {
                    value = xml.nextText();
                } else if (e == XmlPullParser.END_TAG && "entry".equals(xml.getName())) {
                    if (key != null) {
                        values.put(key, value == null ? "" : value);
                    }
                    key = value = null;
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read remote config defaults", e);
        }
    }

    public synchronized FirebaseRemoteConfigValue getValue(String key) {
        return new FirebaseRemoteConfigValue(values.get(key));
    }
}
