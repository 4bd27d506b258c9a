/*
 * Maps each distinct input string to a sequential label shared process-wide, returning the same
 * label on repeat requests.
 */
package unnamed;

import java.util.HashMap;

public class AsinMapper {
    private static HashMap<String, String> asinMap = new HashMap<String, String>();

    public static void reset() {
    }

    public static String getAsin(String asin) {
        String mappedAsin;
        synchronized (AsinMapper.class) {
            if (asinMap.containsKey(asin)) {
                mappedAsin = asinMap.get(asin);
            } else {
                // The number is the map size plus one, so the third new input gets "asin3".
                mappedAsin = String.format("asin%s", asinMap.size() + 1);
                asinMap.put(asin, mappedAsin);
            }
            return mappedAsin;
        }
    }
}
