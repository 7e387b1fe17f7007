package t3.utils.settings;

/**
 * Names a window whose size is remembered in {@link WindowSettings}.
 */
public record WindowKey(String name) {
}
