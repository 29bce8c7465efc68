/* Stand-in for Android's hidden ITelephony interface, with the two calls PhoneFunctions makes. */
package com.android.internal.telephony;

public interface ITelephony {
    boolean endCall();

    void answerRingingCall();
}
