// Stand-in for Google's User Messaging Platform (UMP) consent SDK: request parameters.
package com.google.android.ump;

public class ConsentRequestParameters {
    public static final class Builder {
        public ConsentRequestParameters build() { return new ConsentRequestParameters(); }
    }
}
