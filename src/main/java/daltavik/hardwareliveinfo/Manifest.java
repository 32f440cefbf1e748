/*
 * Holds the app's C2D_MESSAGE permission name as a single constant that code can reference.
 */
package daltavik.hardwareliveinfo;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="daltavik.hardwareliveinfo.permission.C2D_MESSAGE";
    }
}
