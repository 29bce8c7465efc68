/*
 * Stand-in for the support library's Fragment (not served by the registries). It extends the
 * platform Fragment, so the platform inflater builds it from a <fragment> tag.
 */
package android.support.v4.app;

public class Fragment extends android.app.Fragment {
}
