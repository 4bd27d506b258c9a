/*
 * Converts path argument strings to floats after checking that their count fills whole groups of
 * the given size.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for parsing a list of float strings into a list of <code>Float</code> objects.
 */
public final class SvgNumberParser {
    public static List<Float> parseFloats(int groupLength, List<String> floatStrings)
            throws SvgParseException {
        try {
            List<Float> floatValues = new ArrayList<Float>(floatStrings.size());
            // Three strings with groupLength 2 fail here, while an empty list passes and yields an
            // empty result. A groupLength of 0 throws ArithmeticException.
            if (floatStrings.size() % groupLength != 0) {
                throw new SvgParseException("Invalid number of SVG command arguments" +
                        " (expected multiple of " + groupLength + ", actual count = " +
                        floatStrings.size() + ")");
            }
            for (String str : floatStrings) {
                floatValues.add(Float.parseFloat(str));
            }
            return floatValues;
        } catch (NumberFormatException badFloat) {
            // Any string that Float.parseFloat rejects ends the whole parse with this exception.
            throw new SvgParseException("Invalid float value");
        }
    }
}
