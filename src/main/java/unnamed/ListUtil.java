/*
 * Unboxes a Float list into a float array of the same length and order.
 */
package unnamed;

import java.util.ArrayList;

public final class ListUtil {

    private ListUtil() {
    }

    public static float[] toFloatArray(ArrayList<Float> list) {
        float[] a = new float[list.size()];
        for (int i = 0; i < a.length; i++) a[i] = list.get(i);
        return a;
    }
}
