/*
 * Builds a connection title from a fixed base name and an optional suffix, with a separate display
 * name returned when the custom name is asked for. For example, base "Local" with suffix "dev"
 * gives "Local - dev", and a null or empty suffix gives "Local".
 */
package t3.eldanex.gui.chatGPT.prompt;

import org.pmw.tinylog.Logger;

public final class ConnectionTitle {
    private final String baseName;
    private String displayName;
    /**
     * volatile so buildName sees a suffix set on another thread.
     */
    private volatile String suffix;

    public ConnectionTitle(String baseName, String suffix) {
        this.baseName = baseName;
        this.displayName = baseName;
        this.suffix = suffix;
    }
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
    public synchronized void setSuffix(String newSuffix) {
        this.suffix = newSuffix;
    }

    public String getName(boolean useCustomName) {
        if(useCustomName)
            return this.displayName;

        return buildName();
    }
    public String getFullName() {
        return buildName();
    }

    private String buildName() {
        try {
            // Read once, so a suffix cleared meanwhile on another thread is not appended as "null".
            String current = suffix;
            if (current == null || current.isEmpty()) {
                return baseName;
            }
            return baseName + " - " + current;
        } catch (Exception e) {
            Logger.error(e);
            return baseName;
        }
    }
}
