/*
 * Writes a byte array to a file, replacing any earlier content.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * File writing.
 */
public final class FileUtils {

    /** Writes the file anew with the bytes. */
    public static void writeBytes(File file, byte[] bytes) throws IOException {
        // Try-with-resources closes the stream even when the write throws.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }
}
