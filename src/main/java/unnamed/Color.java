/*
 * Immutable RGB color whose three components are set once in the constructor and read directly as
 * public fields.
 */
package unnamed;

/**
 * An RGB color with components from 0 to 1.
 */
public final class Color {

    public final float red;
    public final float green;
    public final float blue;

    public Color(float red, float green, float blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }
}
