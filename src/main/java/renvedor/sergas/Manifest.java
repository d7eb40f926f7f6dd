package renvedor.sergas;

/**
 * Contains strings used for Activity, Service, Receiver, Permission, MetaData entries in the
 * app's merged manifest.
 */
public final class Manifest {
    /**
     * Holds the permission name string only; it grants nothing by itself.
     */
    public static final class permission {
        /** The name of the push permission. */
        public static final String C2D_MESSAGE = "renvedor.sergas.permission.C2D_MESSAGE";
    }
}
