package app.files2;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

/**
 * Lets a field hold only a number with at most {@code before} digits before the point and
 * {@code after} after it. With after above 0 a leading '-' and one '.' are allowed (a signed
 * decimal, e.g. a sync of "-1.25"); with after 0 only digits (e.g. a speed percentage).
 */
public final class DecimalDigitsInputFilter implements InputFilter {
    private final Pattern pattern;

    public DecimalDigitsInputFilter(int before, int after) {
        // "-." alone is refused: it is the one prefix that does not parse as a number.
        pattern = Pattern.compile(after > 0
                ? "(?!-\\.$)-?[0-9]{0," + before + "}(\\.[0-9]{0," + after + "})?"
                : "[0-9]{0," + before + "}");
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        return pattern.matcher(result).matches() ? null : "";
    }
}
