package app.input;

/**
 * The X screen's size, given as "WxH" (e.g. "800x600"); toString gives it back in that form.
 */
public class ContainerConfig {
    public final int width;
    public final int height;

    public ContainerConfig(String resolution) {
        String[] parts = resolution.toLowerCase(java.util.Locale.ROOT).split("x");
        this.width = Integer.parseInt(parts[0].trim());
        this.height = Integer.parseInt(parts[1].trim());
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
