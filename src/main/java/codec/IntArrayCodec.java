package codec;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns an int array into the list of longs the cloud database stores numbers as, and back.
 */
public class IntArrayCodec {

    public static List<Long> encode(int[] values) {
        ArrayList<Long> list = new ArrayList<>();
        if (values != null) for (int v : values) list.add((long) v);
        return list;
    }

    /** Null entries read as 0. */
    public static int[] decode(List<? extends Number> list) {
        if (list == null) return new int[0];
        int[] values = new int[list.size()];
        for (int i = 0; i < values.length; i++) {
            Object v = list.get(i);
            values[i] = v instanceof Number ? ((Number) v).intValue() : 0;
        }
        return values;
    }
}
