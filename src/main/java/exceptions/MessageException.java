/*
 * Checked exception whose public constructor rejects an empty message; the check runs after super.
 */
package exceptions;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.common.internal.Preconditions;

public class MessageException extends Exception {

    public MessageException(@RecentlyNonNull String message) {
        super(message);
        Preconditions.checkNotEmpty(message, "Detail message must not be empty");
    }
    @Deprecated
    protected MessageException() {
    }
}
