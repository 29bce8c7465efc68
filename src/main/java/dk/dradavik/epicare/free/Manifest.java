/*
 * Declares the custom permission name as a constant string for code references.
 */
package dk.dradavik.epicare.free;

public final class Manifest {

    public static final class permission {
        public static final String MAPS_RECEIVE = "dk.dradavik.epicare.free.permission.MAPS_RECEIVE";
    }
}
