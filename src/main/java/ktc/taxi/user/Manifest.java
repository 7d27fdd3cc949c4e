package ktc.taxi.user;

/**
 * Holds the app-scoped C2D_MESSAGE permission name as a constant.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="ktc.taxi.user.permission.C2D_MESSAGE";
    }
}
