package app.listeners;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

// Passes each of the two callbacks on to its own listener.
final class ListenerPair implements UserMessagingPlatform.OnConsentFormLoadFailureListener, UserMessagingPlatform.OnConsentFormLoadSuccessListener {
    private final UserMessagingPlatform.OnConsentFormLoadSuccessListener first;
    private final UserMessagingPlatform.OnConsentFormLoadFailureListener second;

    /**
     * Order differs from the interfaces: the success callback goes to the first argument, the
     * failure callback to the second.
     */
    ListenerPair(UserMessagingPlatform.OnConsentFormLoadSuccessListener successListener, UserMessagingPlatform.OnConsentFormLoadFailureListener failureListener) {
        this.first = successListener;
        this.second = failureListener;
    }

    @Override
    public final void onConsentFormLoadSuccess(ConsentForm consentForm) {
        this.first.onConsentFormLoadSuccess(consentForm);
    }

    @Override
    public final void onConsentFormLoadFailure(FormError formError) {
        this.second.onConsentFormLoadFailure(formError);
    }
}
