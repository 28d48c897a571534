package app.listeners;

import i7.b_2;
import i7.e_2;
import i7.f_2;

// Passes each of the two callbacks on to its own listener.
final class ListenerPair implements f_2.a_2, f_2.b_2 {
    private final f_2.b_2 first;
    private final f_2.a_2 second;

    /**
     * Order differs from the interfaces: a() goes to the first argument, b() to the second.
     */
    ListenerPair(f_2.b_2 finishListener, f_2.a_2 startListener) {
        this.first = finishListener;
        this.second = startListener;
    }

    @Override
    public final void a(b_2 consentForm) {
        this.first.a(consentForm);
    }

    @Override
    public final void b(e_2 finishEvent) {
        this.second.b(finishEvent);
    }
}
