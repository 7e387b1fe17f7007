package t3.utils.files.paths;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class PathUtils {
    private PathUtils() {
    }

    /**
     * Makes the folder and any missing parents, so output can be written into it.
     */
    public static Path prepare(Path folder) {
        try {
            return Files.createDirectories(folder);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot prepare " + folder, e);
        }
    }
}
