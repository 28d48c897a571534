package app.listeners;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

// Passes each of the two callbacks on to its own listener.
final class ListenerPair implements UserMessagingPlatform.OnConsentFormLoadFailureListener, UserMessagingPlatform.OnConsentFormLoadSuccessListener {
    private final UserMessagingPlatform.OnConsentFormLoadSuccessListener first;
    private final UserMessagingPlatform.OnConsentFormLoadFailureListener second;

    /**
     * Order differs from the interfaces: a() goes to the first argument, b() to the second.
     */
    ListenerPair(UserMessagingPlatform.OnConsentFormLoadSuccessListener finishListener, UserMessagingPlatform.OnConsentFormLoadFailureListener startListener) {
        this.first = finishListener;
        this.second = startListener;
    }

    @Override
    public final void onConsentFormLoadSuccess(ConsentForm consentForm) {
        this.first.onConsentFormLoadSuccess(consentForm);
    }

    @Override
    public final void onConsentFormLoadFailure(FormError finishEvent) {
        this.second.onConsentFormLoadFailure(finishEvent);
    }
}
