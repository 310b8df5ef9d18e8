package parser;

import android.util.Xml;

import com.valvotia.internal.data.TimedTextFactoryException;

import http.MediaType;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Walks an XML document with an XmlPullParser and reports it element by element:
 * onElementStart when an element opens, onElementText with the text of an element that holds
 * no other element, and onElementEnd when an element closes. Subclasses keep the state they
 * need; each hook returns whether it handled the name.
 */
public abstract class ResponseParser {
    protected boolean onElementStart(String name) throws TimedTextFactoryException, JSONException {
        return false;
    }

    protected boolean onElementText(String name, String value) throws TimedTextFactoryException, JSONException {
        return false;
    }

    protected boolean onElementEnd(String name) throws TimedTextFactoryException, JSONException {
        return false;
    }

    /**
     * Reads a response entity in the charset its content type names (or the one the document
     * declares) and returns the parsed result; here that is the parser itself.
     */
    public Object parse(InputStream stream, MediaType contentType, int size) throws IOException, JSONException {
        try {
            parseStream(stream, contentType == null ? null : contentType.getCharset());
        } catch (XmlPullParserException e) {
            throw new IOException(e.getMessage(), e);
        }
        return this;
    }

    /**
     * Lyrics data the hooks reject comes back as an IOException.
     */
    public void parseStream(InputStream stream, String charset) throws XmlPullParserException, IOException, JSONException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(stream, charset);
        try {
            walk(parser);
        } catch (TimedTextFactoryException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public void parse(String document) throws XmlPullParserException, IOException, TimedTextFactoryException, JSONException {
        Reader reader = new StringReader(document);
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(reader);
        walk(parser);
    }

    private void walk(XmlPullParser parser) throws XmlPullParserException, IOException, TimedTextFactoryException, JSONException {
        String tag = null;
        // Text of the element opened last; dropped as soon as another element opens inside it.
        StringBuilder text = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                tag = parser.getName();
                text = new StringBuilder();
                onElementStart(tag);
            } else if (event == XmlPullParser.TEXT) {
                if (text != null) {
                    text.append(parser.getText());
                }
            } else if (event == XmlPullParser.END_TAG) {
                if (text != null && parser.getName().equals(tag)) {
                    onElementText(tag, text.toString());
                }
                text = null;
                onElementEnd(parser.getName());
            }
        }
    }
}
