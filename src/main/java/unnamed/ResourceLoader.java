package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Opens the resources of Resources.FILE_NAMES from the jar.
 */
public final class ResourceLoader {

    public final InputStream openStream(int index) {
        // getResourceAsStream returns null for a missing resource, and index must lie within
        // Resources.FILE_NAMES.
        return getClass().getResourceAsStream(Resources.FILE_NAMES[index]);
    }

    /**
     * Returns null when the image is missing or can't be read.
     */
    public static Image createImage(int index) {
        try {
            // The same index addresses the images array in Settings.
            return Image.createImage(Resources.FILE_NAMES[index]);
        } catch(IOException e) {
            return null;
        }
    }
}
