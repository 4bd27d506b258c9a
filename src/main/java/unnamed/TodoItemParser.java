package unnamed;

import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class TodoItemParser
{
    public ArrayList<TodoItem> items = new ArrayList();

    public static TodoItemParser parse(String response)
        throws IOException
    {
        TodoItemParser p = new TodoItemParser();
        if (response != null)
            try {
                XmlPullParserFactory xmlFactory = XmlPullParserFactory.newInstance();
                xmlFactory.setNamespaceAware(true);

                XmlPullParser parser = xmlFactory.newPullParser();
                parser.setInput(new StringReader(response));
                // nextTag moves to the first start tag, which require insists is response;
                // otherwise an XmlPullParserException ends parsing with no items.
                parser.nextTag();

                parser.require(XmlPullParser.START_TAG, null, "response");
                while (parser.next() != XmlPullParser.END_DOCUMENT)
                {
                    if (parser.getEventType() == XmlPullParser.START_TAG)
                        switch (parser.getName().hashCode()) {
                        case 100526016:
                            if (parser.getName().equals("items"))
                                p.items.addAll(parseItems(parser));
                            else
                                AppUtils.skipElement(parser);
                            break;
                        default:
                            AppUtils.skipElement(parser);
                        }
                }
            } catch (IOException | XmlPullParserException e) {
                Log.w("TodoItemParser", "Failed to parse response XML response");
            }
        return p;
    }

    private static List<TodoItem> parseItems(XmlPullParser parser)
        throws IOException, XmlPullParserException
    {
        List<TodoItem> items = new ArrayList();
        parser.require(XmlPullParser.START_TAG, null, "items");
        // The loop runs until the end of the document, not until the closing items tag.
        while (parser.next() != XmlPullParser.END_DOCUMENT)
        {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;
            switch (parser.getName().hashCode()) {
            case 3242771:
                if (parser.getName().equals("item"))
                {
                    TodoItem item = new TodoItem();

                    item.key = parser.getAttributeValue(null, "key");
                    item.action = parser.getAttributeValue(null, "action");
                    item.type = parser.getAttributeValue(null, "type");
                    // The type match ignores case; next() steps past the item start tag before
                    // AppUtils.readText reads the value element.
                    if ("ACSR".equalsIgnoreCase(item.type)) {
                        parser.next();
                        item.value = AppUtils.readText(parser, "value");
                    }
                    // Items are added even when attributes are absent, leaving those fields null.
                    items.add(item);
                }
                else
                {
                    AppUtils.skipElement(parser);
                }
                break;
            default:
                AppUtils.skipElement(parser);
            }
        }
        return items;
    }
}
