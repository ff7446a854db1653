package exitguard;

/**
 * Turns System.exit into a SecurityException while installed, so that a test can see the app exit
 * and the host's JVM stays. Kept outside com.kb, whose classes the host instruments.
 */
public class ExitGuard extends SecurityManager {

    public static void install() {
        System.setSecurityManager(new ExitGuard());
    }

    public static void uninstall() {
        System.setSecurityManager(null);
    }

    /**
     * Allows everything but exit. Otherwise the default policy could refuse even uninstall's
     * setSecurityManager(null).
     */
    @Override
    public void checkPermission(java.security.Permission permission) {
    }

    @Override
    public void checkExit(int status) {
        throw new SecurityException("exit " + status);
    }
}
