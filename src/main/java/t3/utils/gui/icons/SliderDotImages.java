package t3.utils.gui.icons;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

import t3.utils.gui.theming.ThemeManager;

/**
 * Loads each icon once from the current theme's icon folder and keeps it for the life of the
 * display.
 */
public final class SliderDotImages {

    private static final Map<SliderDotState, Image> IMAGES = new EnumMap<>(SliderDotState.class);

    private SliderDotImages() {
    }

    /**
     * Null when the icon file is missing or unreadable; callers then show no image.
     */
    public static synchronized Image getImage(SliderDotState state) {
        Image image = IMAGES.get(state);
        if (image != null && !image.isDisposed()) return image;
        String path = ThemeManager.INSTANCE.getIconPath() + state.name() + ".png";
        try (InputStream in = SliderDotImages.class.getResourceAsStream(path)) {
            if (in == null) {
                Logger.warn("Icon {} not found", path);
                return null;
            }
            image = new Image(Display.getDefault(), in);
        } catch (IOException | RuntimeException e) {
            Logger.warn(e, "Cannot load icon {}", path);
            return null;
        }
        IMAGES.put(state, image);
        return image;
    }
}
