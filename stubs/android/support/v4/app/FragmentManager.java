/* Stand-in for the support library's FragmentManager (not served by the registries): looks fragments up in the platform manager. */
package android.support.v4.app;

public class FragmentManager {
    private final android.app.FragmentManager platformManager;

    FragmentManager(android.app.FragmentManager platformManager) {
        this.platformManager = platformManager;
    }

    public Fragment findFragmentById(int id) {
        // A fragment outside this Fragment class throws ClassCastException here.
        return (Fragment) platformManager.findFragmentById(id);
    }
}
