/*
 * Reads class-path resources for the game as raw bytes or as an image, returning null instead of
 * throwing when a resource is missing or cannot be read. A single shared instance serves byte
 * reads, while image loading is static.
 */
package game;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

public final class ResourceLoader {
    private static final ResourceLoader instance = new ResourceLoader();

    private ResourceLoader() {
    }

    public static ResourceLoader getInstance() {
        return instance;
    }

    // Reads the class-path resource "/" + name; null if missing or unreadable.
    public byte[] readBytes(String name) {
        InputStream in = null;
        try {
            in = getClass().getResourceAsStream("/" + name);
            if (in == null) {
                // Throwing here sends a missing resource through the same catch as read errors, so
                // callers see null in both cases.
                throw new IOException("resource not found: /" + name);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on success and on failure, so the stream is closed either way; a close error is
            // ignored.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Static, so it is independent of the shared instance; IOException from createImage becomes
     * null.
     */
    public static Image loadImage(String name) {
        try {
            return Image.createImage("/" + name);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
