/*
 * Immutable triple of a camera input width, height and image format, set once in the constructor
 * and read through public fields.
 */
package unnamed;

/**
 * One camera input size and format for createInputConfiguration.
 */
public final class InputConfigEntry {
    public final int width;
    public final int height;
    public final int format;

    public InputConfigEntry(int width, int height, int format) {
        this.width = width;
        this.height = height;
        this.format = format;
    }
}
