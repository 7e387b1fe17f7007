/*
 * Adds the program's window icon to the caller's list; when the image loader returns null the list
 * is left unchanged.
 */
package t3.utils;

import java.util.List;

import org.eclipse.swt.graphics.Image;

import t3.utils.gui.ImageLoader;

/**
 * The program's window icons.
 */
public final class AppIcons {

    private AppIcons() {
    }

    public static void addIcons(List<Image> images) {
        Image icon = ImageLoader.loadImage("/t3/utils/gui/icons/Eldanex.png");
        if (icon != null) images.add(icon);
    }
}
