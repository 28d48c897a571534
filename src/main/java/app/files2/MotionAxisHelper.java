/*
 * Reads one axis of a joystick or gamepad motion event and zeroes values inside the device's flat
 * zone, through one shared instance.
 */
package app.files2;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.InputDevice;
import android.view.MotionEvent;

public final class MotionAxisHelper {

    public static final MotionAxisHelper INSTANCE = new MotionAxisHelper();

    private MotionAxisHelper() {
    }

    /**
     * Returns 0 when the device reports no range for the axis on the event's source, or when the
     * absolute value does not exceed flat. With flat 0.1, -0.05 gives 0 and 0.3 passes unchanged.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public final float getFilteredAxisValue(MotionEvent event, InputDevice device, int axisId) {
        float result = 0.0f;
        InputDevice.MotionRange motionRange = device.getMotionRange(axisId, event.getSource());
        if (motionRange != null) {
            float flat = motionRange.getFlat();
            float axisValue = event.getAxisValue(axisId);
            if (Math.abs(axisValue) > flat) {
                result = axisValue;
            }
        }
        return result;
    }
}
