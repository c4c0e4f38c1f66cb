/*
 * Holds the C2D_MESSAGE permission name as a constant string that the app's code can refer to.
 */
package welmetro.polcon;

public final class Manifest {
    public Manifest() {}
    public static final class permission
    {
        public static final String C2D_MESSAGE="welmetro.polcon.permission.C2D_MESSAGE";
    }
}
