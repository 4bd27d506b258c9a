package unnamed;

import android.content.Context;
import android.util.Log;

import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class DbsResponseParser {
    /**
     * Returns null for null input or for JSON that fails to parse or has the wrong shape;
     * otherwise a response whose items are null when no book set was built.
     */
    public static DbsResponse parse(byte[] jsonBytes, Context context) {
        if (jsonBytes == null) {
            Log.e("DBSResponseParser", "DBS response was empty");
            return null;
        }

        List<BookSet> sets = new ArrayList<>();
        String json = null;
        try {
            json = new String(jsonBytes, StandardCharsets.UTF_8);
            // The instance is discarded; parsing goes through the static method.
            new JsonTreeParser();
            JsonList response = JsonTreeParser.parse(new StringReader(json)).getAsArray();
            PromotionKey promotion = null;

            //complex layout
            Iterator<JsonItem> elementsIter = response.iterator();
            while(elementsIter.hasNext()) {
                JsonMap responseElement = elementsIter.next().getAsObject();

                // Only top-level elements whose "block" is the string "layout" are read; a missing
                // block yields null and is skipped, but a non-string block throws and aborts the
                // whole parse.
                if (!StringUtils2.isEqual(getStringValue(responseElement.get("block"), false), "layout")) {
                    continue;
                }
                JsonMap contents = null;
                JsonItem contentsElement = responseElement.get("contents");
                if (contentsElement == null) {
                    Log.w("DBSResponseParser", "DBS response missing contents field. Skipping");
                    continue;
                }
                else {
                    contents = contentsElement.getAsObject();
                }
                JsonItem widgetsElement = contents.get("widgets");
                if (widgetsElement == null) {
                    continue;
                }
                Iterator<JsonItem> widgetsIter = widgetsElement.getAsArray().iterator();
                while (widgetsIter.hasNext()) {
                    JsonItem widgetElement = widgetsIter.next();
                    if (widgetElement == null) {
                        Log.w("DBSResponseParser", "DBS response missing widget. Skipping");
                    } else {
                        JsonMap widget = widgetElement.getAsObject();
                        JsonMap metadata = widget.getObject("metadata");
                        if (metadata == null) {
                            Log.w("DBSResponseParser", "DBS response missing metadata field. Skipping");
                        } else {
                            JsonMap model = widget.getObject("model");
                            if (model == null) {
                                Log.w("DBSResponseParser", "DBS response missing model. Skipping");
                            } else {
                                // Throws NullPointerException, which the catch below does not
                                // handle, when metadata has no "type" key.
                                String type = metadata.get("type").getAsString();
                                if (type == null) {
                                    Log.w("DBSResponseParser", "DBS response missing type field. Skipping");
                                } else if (type.equals("vltn:shoveller")) {
                                    JsonMap seeMoreLink = model.getObject("seeMoreLink");
                                    if (seeMoreLink == null) {
                                        Log.w("DBSResponseParser", "Shoveler missing seeMore link. Skipping");
                                    } else {
                                        String seeMoreText = getStringValue(seeMoreLink.get("text"), true);
                                        // A relative url is resolved against the marketplace base
                                        // URL; if the URL is malformed the whole shoveler is
                                        // dropped silently.
                                        String seeMoreUrl = resolveUrl(getStringValue(seeMoreLink.get("url"), true), context);
                                        if (seeMoreUrl != null) {
                                            String title = null;
                                            JsonItem titleElement = model.get("title");
                                            if (titleElement == null) {
                                                Log.w("DBSResponseParser", "Shoveler missing title element. Skipping");
                                            } else {
                                                title = titleElement.getAsString();
                                                // Nested widgets are read from the widget, not from
                                                // its model.
                                                JsonList nestedWidgets = widget.getArray("widgets");
                                                if (nestedWidgets != null) {
                                                    List<ShovelerImage> images = new ArrayList<>();
                                                    Iterator<JsonItem> nestedIter = nestedWidgets.iterator();
                                                    while (nestedIter.hasNext()) {
                                                        JsonItem nested = nestedIter.next();
                                                        // A nested entry without a "model" object throws
                                                        // here and ends parsing of the entire response.
                                                        JsonMap nestedModel = nested.getAsObject().get("model").getAsObject();
                                                        JsonItem asinElement = nestedModel.get("asin");
                                                        JsonItem titleElement2 = nestedModel.get("title");
                                                        JsonItem subtitleElement = nestedModel.get("description");
                                                        JsonItem imageUrlElement = nestedModel.get("imageUrl");
                                                        JsonItem altText = nestedModel.get("imageAltText");
                                                        if (asinElement == null) {
                                                            Log.w("DBSResponseParser", "Shoveler image missing ASIN field. Skipping.");
                                                        } else if (imageUrlElement == null) {
                                                            Log.w("DBSResponseParser", "Shoveler image missing image URL field. Skipping.");
                                                        } else {
                                                            String asin = StringUtils2.normalize(getStringValue(asinElement, false));
                                                            String imageTitle = StringUtils2.normalize(getStringValue(titleElement2, true));
                                                            String subtitle = StringUtils2.normalize(getStringValue(subtitleElement, true));
                                                            String imageUrl = StringUtils2.normalize(getStringValue(imageUrlElement, false));
                                                            String imageAltText = StringUtils2.normalize(getStringValue(altText, true));
                                                            // Authors are joined with "; " so several names fit
                                                            // in one field.
                                                            String author = StringUtils2.normalize(StringUtils2.join(parseAuthors(nestedModel), "; "));
                                                            // Invalid ASIN or blank URL skips just this image;
                                                            // the rest of the shoveler is still kept.
                                                            if (asin == null || !AppUtils.isAsin(asin)) {
                                                                Log.w("DBSResponseParser", "Invalid ASIN in shoveler image (value = " + AsinFormatter.format(asin) + "). Skipping.");
                                                                continue;
                                                            }

                                                            if (StringUtils2.isBlank(imageUrl)) {
                                                                Log.w("DBSResponseParser", "Blank image URL in shoveler image. Skipping.");
                                                                continue;
                                                            }
                                                            images.add(new ShovelerImage(asin, imageTitle, author, subtitle, imageUrl, imageAltText));
                                                        }
                                                    }

                                                    // A set is added even when every image was skipped,
                                                    // giving an empty image list.
                                                    sets.add(new BookSet(title, images, seeMoreText, seeMoreUrl));
                                                } else {
                                                    Log.w("DBSResponseParser", "Shoveler missing nested widgets. Skipping");
                                                }
                                            }
                                        }
                                    }
                                } else if (type.equals("vltn:product-details")) { //get promo data
                                    JsonMap productActions = model.getObject("productActions");
                                    if (productActions == null) {
                                        Log.w("DBSResponseParser", "Asin Actions are missing product actions. Skipping");
                                    }
                                    else {
                                        // Only the first action is read for promotion data.
                                        JsonList actions = productActions.getArray("actions");

                                        if ( actions== null || actions.elements.size() == 0) {
                                            Log.w("DBSResponseParser", "Asin Actions are missing or empty. Skipping");
                                        }
                                        else {
                                            JsonMap productActionsObj = actions.elements.get(0).getAsObject();
                                            JsonItem promoCreditElement = productActionsObj.get("totalPromotionCredit");
                                            JsonItem promoEndElement = productActionsObj.get("promotionExpiration");
                                            if (promoCreditElement == null || promoEndElement == null) {
                                                Log.d("DBSResponseParser", "Asin Actions contains no promotion credit information.");
                                            } else {
                                                // A later product-details widget overwrites an
                                                // earlier promotion, so the last one in the response
                                                // wins.
                                                promotion = new PromotionKey(promoCreditElement.getAsString(), promoEndElement.getAsLong());
                                            }

                                        }
                                    }

                                } else {
                                    continue;
                                }
                            }
                        }
                    }
                }

            }
            // An empty list is reported as null so callers test one case.
            return new DbsResponse(CollectionUtils.isEmpty(sets) ? null : sets, promotion);



        } catch (JsonFormatException | IllegalStateException e) {
            Log.e("DBSResponseParser", "Failed to parse DBS response JSON", e);
            Log.e("DBSResponseParser", "The invalid JSON response was: '" + json + "'");
            return null;
        }
    }

    /**
     * With isNullAllowed true a missing element gives null; any present value must be a JSON
     * string or JSON null, else it throws and the parse fails. Example: a number 5 throws even
     * when null is allowed.
     */
    private static String getStringValue(JsonItem element, boolean isNullAllowed) {
        if (isNullAllowed && element == null ) {
            return null;
        }

        if (element != null && element instanceof JsonScalar) {
            if (element instanceof JsonNullValue) {
                return null;
            }
            if (((JsonScalar) element).value instanceof String) {
                return element.getAsString();
            }
        }

        throw new JsonFormatException("Error parsing home feed JSON. Expected string. Actual JSON value: " + element);
    }

    /**
     * Absolute url values replace the base; "/x" against a base host yields that host plus "/x".
     */
    private static String resolveUrl(String url, Context context) {
        try {
            Marketplace marketplace = Marketplace.fromLocale(context);
            String baseUrl = marketplace.getBaseUrl();
            return (new URL(new URL(baseUrl), url)).toString();
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * Blank or missing names are dropped, so the result may be empty but is never null.
     */
    private static List<String> parseAuthors(JsonMap nestedModel) {
        List<String> authors = new ArrayList<>();

        if (nestedModel != null) {
            JsonItem authorsElement = nestedModel.get("authors");
            if (authorsElement != null) {
                JsonList jsonAuthors = authorsElement.getAsArray();

                for (JsonItem element : jsonAuthors) {
                    JsonMap author = element.getAsObject();
                    String authorName = getStringValue(author.get("name"), true);
                    if (!StringUtils2.isBlank(authorName)) {
                        authors.add(authorName);
                    }
                }
            }
        }

        return authors;
    }
}
