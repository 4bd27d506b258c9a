/*
 * Turns SVG path data embedded in XML into SvgPath objects. parsePathData walks the document and
 * hands each paths element to parsePathElements. That method reads the d attribute of each path
 * child character by character, splits it into command letters and argument strings, and asks the
 * handler registered for each letter to build a PathSegment. The optional c attribute becomes the
 * path's fill color. Argument strings are gathered in one list that is cleared and reused between
 * commands.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Path parser for SVG path data
 */
public final class PathParser {
    /**
     * Upper and lower case letters share one handler, which receives the letter itself and so can
     * tell the two apart. Only these letters end arguments and start a command; any other letter
     * is treated as part of a number.
     */
    private static final Map<Character, PathCommandHandler> COMMAND_HANDLERS =
            new HashMap<Character, PathCommandHandler>() {
                {
                    MoveToFactory mf = new MoveToFactory();
                    LineToFactory lf = new LineToFactory();
                    VerticalLineFactory vlf = new VerticalLineFactory();
                    HorizontalLineFactory hlf = new HorizontalLineFactory();
                    QuadCurveFactory qcf = new QuadCurveFactory();
                    CurveToFactory curveToFactory = new CurveToFactory();
                    ClosePathFactory cpf = new ClosePathFactory();

                    put('M', mf);
                    put('m', mf);
                    put('L', lf);
                    put('l', lf);
                    put('V', vlf);
                    put('v', vlf);
                    put('H', hlf);
                    put('h', hlf);
                    put('Q', qcf);
                    put('q', qcf);
                    put('C', curveToFactory);
                    put('c', curveToFactory);
                    put('z', cpf);
                    put('Z', cpf);
                }
            };

    /**
     * Parse SVG path data from a given XML parser. The parser is expected to contain the following
     * structure:
     * <pre>
     * {@code
     * <paths>
     *   <path d="pathData1" c="fillColor1" />
     *   <path d="pathData2" />  <!-- c (fill color) attribute is optional -->
     *   ...
     * </paths>
     * }
     * </pre>
     *
     * @param parser XmlPullParser object for the target SVG
     * @return list of parsed SVG paths
     */
    public static List<SvgPath> parsePathData(XmlPullParser parser) throws IOException,
            XmlPullParserException, SvgParseException {
        // The parser must not have been advanced yet, or require throws XmlPullParserException.
        parser.require(XmlPullParser.START_DOCUMENT, null, null);
        List<SvgPath> parsedPaths = new ArrayList<SvgPath>();

        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (StringUtils2.equals("paths", parser.getName())) {
                    parsePathElements(parser, parsedPaths);
                } else {
                    AppUtils.skipElement(parser);
                }
            }
        }
        return parsedPaths;
    }

    /**
     * Parses individual SVG drawable commands within the <code>paths</code> element
     *
     * @param parser       XmlPullParser object to read from
     * @param parsedResult list in which to save the parsed paths
     */
    private static void parsePathElements(XmlPullParser parser, List<SvgPath> parsedResult)
            throws IOException, XmlPullParserException, SvgParseException {
        parser.require(XmlPullParser.START_TAG, null, "paths");
        // Stops at the first END_TAG, which is the closing tag of paths only as long as each child
        // element is fully consumed below.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (StringUtils2.equals("path", parser.getName())) {
                    String pathData = parser.getAttributeValue(null, "d");
                    if (pathData != null) {
                        List<PathSegment> parsedSegments = new ArrayList<PathSegment>();
                        StringBuilder argBuffer = new StringBuilder();
                        List<String> floatParseBuffer = new ArrayList<String>();
                        // The command whose arguments are being collected; plotCmdSet tells
                        // whether any command has been seen yet.
                        char plotCmd = 0;
                        boolean plotCmdSet = false;
                        boolean argBufferEmpty = true;
                        for (int pathDataIndex = 0; pathDataIndex < pathData.length();
                             pathDataIndex++) {
                            char dataChar = pathData.charAt(pathDataIndex);
                            // A command letter closes the previous command: a pending number is
                            // flushed, the previous segment is built, and the list is cleared.
                            // Tokens read before the first command are dropped here without error.
                            if (COMMAND_HANDLERS.containsKey(dataChar)) {
                                if (!argBufferEmpty) {
                                    floatParseBuffer.add(argBuffer.toString());
                                    argBufferEmpty = true;
                                }
                                if (plotCmdSet) {
                                    // The handler gets the shared list, which is cleared right
                                    // after, so it must take what it needs during this call.
                                    parsedSegments.add(COMMAND_HANDLERS.get(plotCmd).createSegment(
                                            plotCmd, floatParseBuffer));
                                }
                                floatParseBuffer.clear();
                                plotCmd = dataChar;
                                plotCmdSet = true;
                            } else if (argBufferEmpty) {
                                // Separators between numbers are skipped; a new token reuses
                                // argBuffer after truncating it.
                                if (!isSeparator(dataChar)) {
                                    argBuffer.setLength(0);
                                    argBuffer.append(dataChar);
                                    argBufferEmpty = false;
                                }
                            } else {
                                // Only isSeparator characters end a number, so the text 1-2 stays
                                // a single token.
                                if (isSeparator(dataChar)) {
                                    floatParseBuffer.add(argBuffer.toString());
                                    argBufferEmpty = true;
                                } else {
                                    argBuffer.append(dataChar);
                                }
                            }
                        }
                        // The last command has no following letter to close it, so its segment is
                        // built here. Tracing "M1,2 L3 4z": M gets [1, 2] when L arrives, L gets
                        // [3, 4] when z arrives, and z gets an empty list here.
                        if (plotCmdSet) {
                            if (!argBufferEmpty) {
                                floatParseBuffer.add(argBuffer.toString());
                            }
                            parsedSegments.add(COMMAND_HANDLERS.get(plotCmd).createSegment(
                                    plotCmd, floatParseBuffer));
                        }

                        Integer fillColor = null;
                        String color = parser.getAttributeValue(null, "c");
                        if (!StringUtils2.isBlank(color)) {
                            // Long.decode accepts decimal, 0x, # and leading-zero octal forms, and
                            // intValue keeps the low 32 bits, so "#FF0000FF" (4278190335) becomes
                            // -16776961. A malformed value throws NumberFormatException out of
                            // this method.
                            fillColor = Long.decode(color).intValue();
                        }
                        parsedResult.add(new SvgPath(parsedSegments, fillColor));
                    }
                    // Steps past the path start tag; for an empty path element this consumes its
                    // END_TAG, which would otherwise end the enclosing loop early. The code
                    // therefore expects path elements to have no content.
                    parser.next();
                } else {
                    AppUtils.skipElement(parser);
                }
            }
        }
    }

    /**
     * Checks whether or not the given character is a separator within a path data command.
     *
     * @param c character to check
     * @return true if the given character is a separator, false otherwise
     */
    private static boolean isSeparator(char c) {
        // Whitespace and comma only; minus signs and periods are not separators.
        return c == ' ' || c == '\n' || c == '\r' || c == '\f' || c == '\t' || c == ',';
    }
}
