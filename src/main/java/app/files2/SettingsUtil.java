package app.files2;

/**
 * Has no members, and the private constructor keeps it from being instantiated.
 */
public final class SettingsUtil {

    private SettingsUtil() {
    }
}
