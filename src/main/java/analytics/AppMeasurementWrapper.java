/*
 * Exposes an x2_2 instance through named methods, each of which passes its arguments straight to
 * one delegate call and returns that call's result unchanged. The wrapper keeps no state of its
 * own apart from the delegate reference. You get an instance either from the constructor, given an
 * existing delegate, or from create, which calls x2_2's static u factory and returns whatever r
 * gives back.
 */
package analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.internal.measurement.x2_2;

import java.util.List;
import java.util.Map;

import measurement.MeasurementListener;

public class AppMeasurementWrapper {

    /**
     * Adds no members to MeasurementListener; it serves as the parameter type that
     * registerEventListener accepts.
     */
    public interface EventListener extends MeasurementListener { }

    /**
     * The only collaborator for every call; being final, a wrapper stays bound to the delegate it
     * was built with.
     */
    private final x2_2 delegate;



    public AppMeasurementWrapper(x2_2 delegate) { this.delegate = delegate; }


    public static AppMeasurementWrapper create(Context context, String appId,
                                               String listenerClassName,
                                               String postAppId,
                                               Bundle data) {
        // The wrapper returned is whatever r() yields on the object u builds, so this method never
        // calls the constructor itself.
        return x2_2.u(context, appId, listenerClassName, postAppId, data).r();
    }


    public void setUserId(String id) { delegate. G(id); }

    public void logEvent(String inappId, String id, Bundle bundle) {
        delegate.H(inappId, id, bundle);
    }

    public void removeUserProperty(String id) { delegate.I(id); }

    public long getSessionId() { return delegate.p(); }

    public String getAppInstanceId() { return delegate.w(); }

    public String getGmpAppId() { return delegate.x(); }

    public List<Bundle> getConditionalUserProperties(String inappId, String id) {
        return delegate.B(inappId, id);
    }

    public String getCurrentScreenName() { return delegate.y(); }

    public String getCurrentScreenClass() { return delegate.z(); }

    public String getAppId() { return delegate.A(); }

    public int getMaxUserProperties(String id) { return delegate.o(id); }

    public Map<String, Object> getUserProperties(String inappId, String id, boolean flag) {
        return delegate.C(inappId, id, flag);
    }

    public void setConditionalUserProperty(String inappId, String id, Bundle bundle) {
        delegate.J(inappId, id, bundle);
    }

    /**
     * Shares the delegate's q with getDefaultEventParameters; passing false selects this form, and
     * the Bundle q returns is discarded.
     */
    public void setDefaultEventParameters(Bundle bundle) {
        delegate.q(bundle,false);
    }

    /**
     * Same q call as the setter but with true, and here its Bundle result is handed back to the
     * caller.
     */
    public Bundle getDefaultEventParameters(Bundle bundle) {
        return delegate.q(bundle,true);
    }

    public void registerEventListener(EventListener event) { delegate.b(event); }

    public void resetAnalyticsData(Bundle data) { delegate.c(data); }

    public void setDefaultConsent(Bundle bundle) { delegate.d(bundle); }

    public void setCurrentScreen(Activity activity, String id, String idAlt) {
        delegate.e(activity, id, idAlt);
    }

    public void setUserProperty(String inappId, String id, Object obj) {
        // The fourth argument is fixed at true, so callers cannot choose it.
        delegate.g(inappId, id, obj,true);
    }

    public final void setDataCollectionEnabled(boolean flag) { delegate.f(flag); }
}
