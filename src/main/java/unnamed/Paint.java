package unnamed;

/**
 * A unit's blip on the radar.
 */
final class Paint {

    boolean enabled;
    int colour;
    int x;
    int z;

    /**
     * The setters store values as given; nothing is checked or clamped.
     */
    public final void setEnabled(boolean on) {
        enabled = on;
    }

    public final void setColour(int rgb) {
        colour = rgb;
    }

    public final void setLocation(int x, int z) {
        this.x = x;
        this.z = z;
    }
}
