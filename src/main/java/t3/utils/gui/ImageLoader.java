package t3.utils.gui;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

/**
 * Loads images from the class path once and keeps them for the life of the display.
 */
public final class ImageLoader {

    private static final Map<String, Image> IMAGES = new ConcurrentHashMap<>();

    private ImageLoader() {
    }

    /**
     * Null when the resource is missing or unreadable; callers then show no image.
     */
    public static Image loadImage(String path) {
        Image image = IMAGES.get(path);
        if (image != null && !image.isDisposed()) return image;
        try (InputStream in = ImageLoader.class.getResourceAsStream(path)) {
            if (in == null) {
                Logger.warn("Image {} not found", path);
                return null;
            }
            image = new Image(Display.getDefault(), in);
        } catch (IOException | RuntimeException e) {
            Logger.warn(e, "Cannot load image {}", path);
            return null;
        }
        IMAGES.put(path, image);
        return image;
    }
}
