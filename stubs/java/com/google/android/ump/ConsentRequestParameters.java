// Stand-in for Google's User Messaging Platform (consent SDK), which is not served here.
// The app sets no parameters, so the request carries none.
package com.google.android.ump;

public class ConsentRequestParameters {

    private ConsentRequestParameters() {
    }

    public static class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
