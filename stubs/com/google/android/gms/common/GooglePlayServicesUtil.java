/* Plain stand-in for Play services being installed: a licence text, and SUCCESS. */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    public static String getOpenSourceSoftwareLicenseInfo(Context context) {
        return "The map screens run on a stand-in for Google Play services; no third-party licences apply.";
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
