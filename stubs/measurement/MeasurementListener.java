// Stand-in for the Google Measurement SDK's event listener
// (AppMeasurementSdk.OnEventListener): told of each logged event.
package measurement;

import android.os.Bundle;

public interface MeasurementListener {
    void onEvent(String origin, String name, Bundle params, long timestampInMillis);
}
