/*
 * Holds the C2D_MESSAGE permission name as a compile-time string constant.
 */
package than.chi.mong.vn.game.mobo;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="vn.game.mobo.permission.C2D_MESSAGE";
    }
}
