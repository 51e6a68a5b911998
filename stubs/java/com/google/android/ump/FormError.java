// Stand-in for Google's User Messaging Platform (consent SDK), which is not served here.
// The app only passes form errors through its listeners and reads nothing from them; this
// consent service reports none.
package com.google.android.ump;

public class FormError {

    private FormError() {
    }
}
