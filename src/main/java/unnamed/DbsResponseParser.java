/*
 * Turns a UTF-8 JSON array into a DbsResponse by walking the widgets of each layout block.
 * Shoveller widgets become BookSet entries holding their valid nested images, with the see-more
 * link resolved against the current marketplace's base URL. Product-details widgets supply a
 * PromotionKey from their first action. Missing parts of a widget are logged and that widget or
 * image is skipped, while malformed JSON, a non-string where getStringValue needs a string, or a
 * top-level value that is not an array makes parse return null. getStringValue, resolveUrl and
 * parseAuthors are the helpers parse calls on its way down.
 */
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
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

public final class DbsResponseParser {
    /**
     * Returns null for null input or a caught parse failure; otherwise a DbsResponse whose items
     * may be null and whose promotion may be null.
     */
    public static DbsResponse parse(byte[] jsonBytes, Context context) {
        if (jsonBytes == null) {
            Log.e("DBSResponseParser", "DBS response was empty");
            return null;
        }

        List<BookSet> sets = new ArrayList<>();
        // Declared outside the try so the catch block can log the raw text it failed on.
        String json = null;
        try {
            json = new String(jsonBytes, StandardCharsets.UTF_8);
            // A top-level object or primitive makes getAsJsonArray throw IllegalStateException,
            // and malformed text throws JsonParseException from the parser; both are caught below.
            JsonArray response = JsonParser.parseReader(new StringReader(json)).getAsJsonArray();
            // Overwritten by each product-details widget that carries both promotion fields, so
            // the last such widget in document order wins.
            PromotionKey promotion = null;

            //complex layout
            Iterator<JsonElement> elementsIter = response.iterator();
            while(elementsIter.hasNext()) {
                JsonObject responseElement = elementsIter.next().getAsJsonObject();

                // Only elements whose block is the string layout are read; a non-string block such
                // as a number makes getStringValue throw, which fails the whole parse.
                if (!StringUtils2.isEqual(getStringValue(responseElement.get("block"), true), "layout")) {
                    continue;
                }
                JsonObject contents = null;
                JsonElement contentsElement = responseElement.get("contents");
                if (contentsElement == null) {
                    Log.w("DBSResponseParser", "DBS response missing contents field. Skipping");
                    continue;
                }
                else {
                    // A contents value that is not an object throws IllegalStateException here,
                    // which ends the whole parse instead of skipping one element.
                    contents = contentsElement.getAsJsonObject();
                }
                JsonElement widgetsElement = contents.get("widgets");
                // A layout without widgets contributes nothing and is skipped without a log line.
                if (widgetsElement == null) {
                    continue;
                }
                Iterator<JsonElement> widgetsIter = widgetsElement.getAsJsonArray().iterator();
                while (widgetsIter.hasNext()) {
                    JsonElement widgetElement = widgetsIter.next();
                    if (widgetElement == null) {
                        Log.w("DBSResponseParser", "DBS response missing widget. Skipping");
                    } else {
                        JsonObject widget = widgetElement.getAsJsonObject();
                        JsonObject metadata = widget.getAsJsonObject("metadata");
                        if (metadata == null) {
                            Log.w("DBSResponseParser", "DBS response missing metadata field. Skipping");
                        } else {
                            JsonObject model = widget.getAsJsonObject("model");
                            if (model == null) {
                                Log.w("DBSResponseParser", "DBS response missing model. Skipping");
                            } else {
                                // A metadata object with no "type" key yields null and the
                                // widget is skipped.
                                String type = metadata.has("type") ? metadata.get("type").getAsString() : null;
                                if (type == null) {
                                    Log.w("DBSResponseParser", "DBS response missing type field. Skipping");
                                } else if (type.equals("vltn:shoveller")) {
                                    JsonObject seeMoreLink = model.getAsJsonObject("seeMoreLink");
                                    if (seeMoreLink == null) {
                                        Log.w("DBSResponseParser", "Shoveler missing seeMore link. Skipping");
                                    } else {
                                        String seeMoreText = getStringValue(seeMoreLink.get("text"), true);
                                        String seeMoreUrl = resolveUrl(getStringValue(seeMoreLink.get("url"), true), context);
                                        // The see-more text may be null; when resolveUrl returns
                                        // null the whole shoveller is dropped without a log line.
                                        if (seeMoreUrl != null) {
                                            String title = null;
                                            JsonElement titleElement = model.get("title");
                                            if (titleElement == null) {
                                                Log.w("DBSResponseParser", "Shoveler missing title element. Skipping");
                                            } else {
                                                title = titleElement.getAsString();
                                                // Nested image widgets sit on the widget itself,
                                                // beside metadata and model, not inside model.
                                                JsonArray nestedWidgets = widget.getAsJsonArray("widgets");
                                                if (nestedWidgets != null) {
                                                    List<ShovelerImage> images = new ArrayList<>();
                                                    Iterator<JsonElement> nestedIter = nestedWidgets.iterator();
                                                    while (nestedIter.hasNext()) {
                                                        JsonElement nested = nestedIter.next();
                                                        // A nested entry without a "model" object is
                                                        // skipped.
                                                        JsonElement nestedModelElement = nested.getAsJsonObject().get("model");
                                                        if (nestedModelElement == null) {
                                                            Log.w("DBSResponseParser", "Shoveler image missing model. Skipping.");
                                                            continue;
                                                        }
                                                        JsonObject nestedModel = nestedModelElement.getAsJsonObject();
                                                        JsonElement asinElement = nestedModel.get("asin");
                                                        JsonElement titleElement2 = nestedModel.get("title");
                                                        JsonElement subtitleElement = nestedModel.get("description");
                                                        JsonElement imageUrlElement = nestedModel.get("imageUrl");
                                                        JsonElement altText = nestedModel.get("imageAltText");
                                                        // A missing asin or imageUrl skips the image by
                                                        // falling through to the next iteration rather than
                                                        // by continue.
                                                        if (asinElement == null) {
                                                            Log.w("DBSResponseParser", "Shoveler image missing ASIN field. Skipping.");
                                                        } else if (imageUrlElement == null) {
                                                            Log.w("DBSResponseParser", "Shoveler image missing image URL field. Skipping.");
                                                        } else {
                                                            // The false flag has no effect here, as both
                                                            // elements were checked non-null above; a non-string
                                                            // value still throws and fails the whole parse.
                                                            String asin = StringUtils2.normalize(getStringValue(asinElement, false));
                                                            String imageTitle = StringUtils2.normalize(getStringValue(titleElement2, true));
                                                            String subtitle = StringUtils2.normalize(getStringValue(subtitleElement, true));
                                                            String imageUrl = StringUtils2.normalize(getStringValue(imageUrlElement, false));
                                                            String imageAltText = StringUtils2.normalize(getStringValue(altText, true));
                                                            // parseAuthors keeps only non-blank names, in array
                                                            // order, before they are joined with the "; "
                                                            // separator.
                                                            String author = StringUtils2.normalize(StringUtils2.join(parseAuthors(nestedModel), "; "));
                                                            // The ASIN is checked after normalize, so validation
                                                            // sees the normalized value; an invalid one skips
                                                            // just this image.
                                                            if (asin == null || !AppUtils.isAsin(asin)) {
                                                                Log.w("DBSResponseParser", "Invalid ASIN in shoveler image (value = " + AsinMapper.getAsin(asin) + "). Skipping.");
                                                                continue;
                                                            }

                                                            if (StringUtils2.isBlank(imageUrl)) {
                                                                Log.w("DBSResponseParser", "Blank image URL in shoveler image. Skipping.");
                                                                continue;
                                                            }
                                                            // Title, author, subtitle and alt text may be null;
                                                            // only the ASIN and image URL are checked.
                                                            images.add(new ShovelerImage(asin, imageTitle, author, subtitle, imageUrl, imageAltText));
                                                        }
                                                    }

                                                    // The set is added even when every nested image was
                                                    // skipped, so a BookSet can hold an empty image
                                                    // list.
                                                    sets.add(new BookSet(title, images, seeMoreText, seeMoreUrl));
                                                } else {
                                                    Log.w("DBSResponseParser", "Shoveler missing nested widgets. Skipping");
                                                }
                                            }
                                        }
                                    }
                                } else if (type.equals("vltn:product-details")) { //get promo data
                                    // Product-details widgets carry promotion data under
                                    // model.productActions.actions.
                                    JsonObject productActions = model.getAsJsonObject("productActions");
                                    if (productActions == null) {
                                        Log.w("DBSResponseParser", "Asin Actions are missing product actions. Skipping");
                                    }
                                    else {
                                        JsonArray actions = productActions.getAsJsonArray("actions");

                                        if ( actions== null || actions.size() == 0) {
                                            Log.w("DBSResponseParser", "Asin Actions are missing or empty. Skipping");
                                        }
                                        else {
                                            // Only the first action is read; later actions are
                                            // ignored even if they carry promotion fields.
                                            JsonObject productActionsObj = actions.get(0).getAsJsonObject();
                                            JsonElement promoCreditElement = productActionsObj.get("totalPromotionCredit");
                                            JsonElement promoEndElement = productActionsObj.get("promotionExpiration");
                                            // Both credit and expiration must be present; with
                                            // either missing, any earlier promotion is kept.
                                            if (promoCreditElement == null || promoEndElement == null) {
                                                Log.d("DBSResponseParser", "Asin Actions contains no promotion credit information.");
                                            } else {
                                                // The credit is kept as a string while the
                                                // expiration is read as a long, so the expiration
                                                // must be a number or numeric text.
                                                promotion = new PromotionKey(promoCreditElement.getAsString(), promoEndElement.getAsLong());
                                            }

                                        }
                                    }

                                } else {
                                    // Any other widget type is ignored.
                                    continue;
                                }
                            }
                        }
                    }
                }

            }
            // When CollectionUtils.isEmpty holds for the list, items is null rather than an empty
            // list.
            return new DbsResponse(CollectionUtils.isEmpty(sets) ? null : sets, promotion);



        } catch (JsonParseException | IllegalStateException e) {
            // Catches malformed JSON and the JsonParseException thrown by getStringValue, plus
            // IllegalStateException from reading a value as the wrong container type; each case
            // logs the raw text and returns null.
            Log.e("DBSResponseParser", "Failed to parse DBS response JSON", e);
            Log.e("DBSResponseParser", "The invalid JSON response was: '" + json + "'");
            return null;
        }
    }

    /**
     * Returns the text of a JSON string primitive and null for JSON null; a Java null returns null
     * only when isNullAllowed is true. Anything else throws JsonParseException: a number such as
     * 5, a boolean, an object, or a Java null with the flag false.
     */
    private static String getStringValue(JsonElement element, boolean isNullAllowed) {
        if (isNullAllowed && element == null ) {
            return null;
        }

        if (element != null && (element instanceof JsonPrimitive || element instanceof JsonNull)) {
            if (element instanceof JsonNull) {
                return null;
            }
            if (((JsonPrimitive) element).isString()) {
                return element.getAsString();
            }
        }

        throw new JsonParseException("Error parsing home feed JSON. Expected string. Actual JSON value: " + element);
    }

    /**
     * Resolves url against the base URL of the marketplace from Marketplace.fromLocale: an
     * absolute url replaces the base, while a path starting with / keeps the base's scheme and
     * host. A malformed base or url returns null.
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
     * Collects the name of each object in the authors array, skipping blank names; with no authors
     * key the list is empty. An authors value that is not an array, or an entry that is not an
     * object, throws IllegalStateException and ends the parse.
     */
    private static List<String> parseAuthors(JsonObject nestedModel) {
        List<String> authors = new ArrayList<>();

        if (nestedModel != null) {
            JsonElement authorsElement = nestedModel.get("authors");
            if (authorsElement != null) {
                JsonArray jsonAuthors = authorsElement.getAsJsonArray();

                for (JsonElement element : jsonAuthors) {
                    JsonObject author = element.getAsJsonObject();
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
