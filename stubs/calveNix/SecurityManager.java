package calveNix;

/*
 * Stand-in for the browser's security manager of the old browser Java. There an applet asked it
 * for the scope in which it may load a native library; a plain JVM grants that already, so this
 * call does nothing.
 */
public class SecurityManager {

    public static void setScopePermission() { }
}
