package t3.utils.sync;

/**
 * One compared pair offered for synchronization: its value on each side (null where the side has
 * none) and whether it is to be written.
 */
public class SyncItem {

    public boolean selected;
    public Object sourceValue;
    public Object targetValue;

    public SyncItem(boolean selected, Object sourceValue, Object targetValue) {
        this.selected = selected;
        this.sourceValue = sourceValue;
        this.targetValue = targetValue;
    }
}
