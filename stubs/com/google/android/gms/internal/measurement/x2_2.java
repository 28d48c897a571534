// Stand-in for the Google Measurement SDK's internal delegate (the class AppMeasurementWrapper
// imports as x2_2): nothing is sent anywhere. Events are logged and handed to the registered
// listeners; user properties, conditional user properties, default event parameters, consent,
// the current screen, the data-collection flag and the ids are kept in memory.
package com.google.android.gms.internal.measurement;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import analytics.AppMeasurementWrapper;
import measurement.MeasurementListener;

public class x2_2 {
    private static final String TAG = "AppMeasurement";

    private final String appId;
    private final String gmpAppId;
    private final List<MeasurementListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, Object> userProperties = new HashMap<>();
    private final Map<String, Bundle> conditionalProperties = new LinkedHashMap<>();
    private final Bundle consent = new Bundle();
    private Bundle defaultParameters = new Bundle();
    private String appInstanceId = UUID.randomUUID().toString();
    private long sessionId = System.currentTimeMillis() / 1000;
    private String screenName;
    private String screenClass;
    private boolean enabled = true;

    private x2_2(String appId, String gmpAppId) {
        this.appId = appId;
        this.gmpAppId = gmpAppId;
    }

    /** getInstance(context, origin, logTag, gmpAppId, options) */
    public static x2_2 u(Context context, String appId, String logTag, String gmpAppId, Bundle options) {
        return new x2_2(appId, gmpAppId);
    }

    public AppMeasurementWrapper r() { return new AppMeasurementWrapper(this); }

    /** setUserId: kept as the internal user property "_id". */
    public void G(String id) { userProperties.put("_id", id); }

    /** logEvent: the default event parameters with the event's own on top. */
    public void H(String origin, String name, Bundle params) {
        if (!enabled) return;
        Bundle merged = q(params, true);
        long now = System.currentTimeMillis();
        Log.i(TAG, "Event " + origin + ":" + name + " " + merged);
        for (MeasurementListener l : listeners) l.onEvent(origin, name, merged, now);
    }

    public void I(String name) { userProperties.remove(name); }

    public long p() { return sessionId; }

    public String w() { return appInstanceId; }

    public String x() { return gmpAppId; }

    public String y() { return screenName; }

    public String z() { return screenClass; }

    public String A() { return appId; }

    /** getConditionalUserProperties(origin, namePrefix); null matches any. */
    public List<Bundle> B(String origin, String namePrefix) {
        List<Bundle> out = new ArrayList<>();
        for (Bundle b : conditionalProperties.values()) {
            if ((origin == null || origin.equals(b.getString("origin")))
                    && (namePrefix == null || b.getString("name").startsWith(namePrefix))) out.add(new Bundle(b));
        }
        return out;
    }

    /** getMaxUserProperties: the SDK's limit of 25. */
    public int o(String origin) { return 25; }

    /** getUserProperties(origin, namePrefix, includeInternal): internal names start with "_". */
    public Map<String, Object> C(String origin, String namePrefix, boolean includeInternal) {
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<String, Object> e : userProperties.entrySet()) {
            String name = e.getKey();
            if ((namePrefix == null || name.startsWith(namePrefix)) && (includeInternal || !name.startsWith("_"))) {
                out.put(name, e.getValue());
            }
        }
        return out;
    }

    /** setConditionalUserProperty: one per origin and name. */
    public void J(String origin, String name, Bundle bundle) {
        Bundle b = new Bundle(bundle);
        b.putString("origin", origin);
        b.putString("name", name);
        conditionalProperties.put(origin + ":" + name, b);
    }

    /** Default event parameters: set (get false) or return them with params on top (get true). */
    public Bundle q(Bundle params, boolean get) {
        if (!get) {
            defaultParameters = params == null ? new Bundle() : new Bundle(params);
            return null;
        }
        Bundle out = new Bundle(defaultParameters);
        if (params != null) out.putAll(params);
        return out;
    }

    public void b(MeasurementListener listener) { listeners.add(listener); }

    /** resetAnalyticsData: stored data cleared, new instance and session ids. */
    public void c(Bundle data) {
        userProperties.clear();
        conditionalProperties.clear();
        defaultParameters = new Bundle();
        appInstanceId = UUID.randomUUID().toString();
        sessionId = System.currentTimeMillis() / 1000;
    }

    /** setDefaultConsent: consent types to their status. */
    public void d(Bundle bundle) { consent.putAll(bundle); }

    /** setCurrentScreen: without a class name, the activity's. */
    public void e(Activity activity, String name, String className) {
        screenName = name;
        screenClass = className != null ? className : activity.getClass().getSimpleName();
    }

    public void f(boolean enabled) { this.enabled = enabled; }

    /** setUserProperty(origin, name, value, setOnDevice) */
    public void g(String origin, String name, Object value, boolean setOnDevice) { userProperties.put(name, value); }
}
