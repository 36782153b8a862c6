/*
 * Exposes one permission name as a constant, reached as Manifest.permission.C2D_MESSAGE.
 */
package jp.co.quavilix.majigirl;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="jp.co.quavilix.majigirl.permission.C2D_MESSAGE";
    }
}
