/* Stand-in for the support library's WakefulBroadcastReceiver (not served by the registries): a plain base class. */
package android.support.v4.content;

import android.content.BroadcastReceiver;

/**
 * Lacks the library's startWakefulService, so no wake lock is held.
 */
public abstract class WakefulBroadcastReceiver extends BroadcastReceiver {
}
