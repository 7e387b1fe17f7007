/*
 * Reports which operating system and CPU architecture the JVM runs on, from the os.name and
 * os.arch properties read once when the class loads.
 */
package t3.utils;

import java.util.Locale;

public final class PlatformUtils {

    /**
     * Locale.ROOT keeps the lower-casing independent of the user's locale. A missing property
     * gives "", so every check then answers false.
     */
    private static final String OS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    private static final String ARCH = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);

    private PlatformUtils() {
    }

    public static boolean isWindows() {
        return OS.startsWith("windows");
    }

    public static boolean isMac() {
        return OS.startsWith("mac");
    }

    public static boolean isLinux() {
        return OS.startsWith("linux");
    }

    public static boolean isAarch64() {
        return ARCH.equals("aarch64") || ARCH.equals("arm64");
    }
}
