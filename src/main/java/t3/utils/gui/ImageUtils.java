package t3.utils.gui;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

/**
 * Images built from others. Label providers ask for them on every paint, so each is made once and
 * kept for the life of the display.
 */
public final class ImageUtils {

    private static final Map<List<Object>, Image> CACHE = new HashMap<>();

    private ImageUtils() {
    }

    /**
     * A rectangle filled with the colour.
     */
    public static synchronized Image createColorImage(Color color, int width, int height) {
        List<Object> key = List.of(color.getRGB(), width, height);
        Image image = CACHE.get(key);
        if (image == null || image.isDisposed()) {
            image = new Image(Display.getDefault(), width, height);
            GC gc = new GC(image);
            gc.setBackground(color);
            gc.fillRectangle(0, 0, width, height);
            gc.dispose();
            CACHE.put(key, image);
        }
        return image;
    }

    /**
     * The top image drawn centred over the base; the top image alone when there is no base.
     */
    public static synchronized Image overlay(Image base, Image top) {
        if (base == null || top == null) {
            return base == null ? top : base;
        }
        List<Object> key = List.of(base, top);
        Image image = CACHE.get(key);
        if (image == null || image.isDisposed()) {
            Rectangle baseBounds = base.getBounds();
            Rectangle topBounds = top.getBounds();
            image = new Image(Display.getDefault(), baseBounds.width, baseBounds.height);
            GC gc = new GC(image);
            gc.drawImage(base, 0, 0);
            gc.drawImage(top, (baseBounds.width - topBounds.width) / 2, (baseBounds.height - topBounds.height) / 2);
            gc.dispose();
            CACHE.put(key, image);
        }
        return image;
    }
}
