// Stand-in for the Google Measurement SDK's internal delegate (the class AppMeasurementWrapper
// imports as x2_2): nothing is sent anywhere. Events are logged and handed to the registered
// listeners; what the wrapper reads back (user properties, conditional user properties, default
// event parameters, the current screen, the ids) is kept in memory.
package com.google.android.gms.internal.measurement;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import analytics.AppMeasurementWrapper;
import measurement.MeasurementListener;

public class x2_2 {
    private final String appId;
    private final String gmpAppId;
    private final List<MeasurementListener> listeners = new ArrayList<>();
    private final Map<String, Object> userProperties = new HashMap<>();
    private final List<Bundle> conditionalProperties = new ArrayList<>();
    private Bundle defaultParameters;
    private String screenName;
    private String screenClass;

    private x2_2(String appId, String gmpAppId) {
        this.appId = appId;
        this.gmpAppId = gmpAppId;
    }

    public static x2_2 u(Context context, String appId, String logTag, String gmpAppId, Bundle options) {
        return new x2_2(appId, gmpAppId);
    }

    public AppMeasurementWrapper r() { return new AppMeasurementWrapper(this); }

    public void G(String id) { }

    /** logEvent */
    public void H(String origin, String name, Bundle params) {
        Log.i("AppMeasurement", origin + ":" + name + " " + params);
        for (MeasurementListener l : listeners) l.onEvent(origin, name, params, System.currentTimeMillis());
    }

    public void I(String name) { userProperties.remove(name); }

    public long p() { return 0; }

    public String w() { return null; }

    public String x() { return gmpAppId; }

    public String y() { return screenName; }

    public String z() { return screenClass; }

    public String A() { return appId; }

    public List<Bundle> B(String origin, String namePrefix) { return conditionalProperties; }

    public int o(String origin) { return 25; }

    public Map<String, Object> C(String origin, String namePrefix, boolean includeInternal) { return userProperties; }

    public void J(String origin, String name, Bundle bundle) { conditionalProperties.add(bundle); }

    /** Default event parameters: set (get false) or returned (get true). */
    public Bundle q(Bundle params, boolean get) {
        if (!get) defaultParameters = params;
        return defaultParameters;
    }

    public void b(MeasurementListener listener) { listeners.add(listener); }

    public void c(Bundle data) { }

    public void d(Bundle bundle) { }

    public void e(Activity activity, String name, String className) {
        screenName = name;
        screenClass = className;
    }

    public void f(boolean enabled) { }

    public void g(String origin, String name, Object value, boolean setOnDevice) { userProperties.put(name, value); }
}
