/*
 * Flattens an XML stream into a map from element name to text content, returning null instead of a
 * partial map when the stream cannot be read or parsed.
 */
package com.draratro.nssetup.app.nscommunicator;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * HttpからGetしたXMLをパースするクラスです.
 */
public class SoapResponseParser {

    static public HashMap<String, String> parse(InputStream xml) {
        HashMap<String, String> result = new HashMap<String, String>();

        try {

            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(xml, "utf-8");

            // Text is stored under the name of the most recent start tag, even after that element
            // has closed.
            String key = "";

            for(int eventType = parser.getEventType();
                eventType != XmlPullParser.END_DOCUMENT;
                eventType = parser.next()) {

                switch(eventType){
                case XmlPullParser.START_TAG:
                    key = parser.getName();
                    // Each element gets an entry, so empty elements map to an empty string, and a
                    // repeated tag name overwrites earlier values.
                    result.put(key, "");
                    break;

                case XmlPullParser.TEXT:
                    String value = parser.getText();
                    // Text containing a newline or tab, such as indentation between tags, is
                    // skipped so it cannot overwrite a real value.
                    if(value.contains("\n") || value.contains("\t")){
                        //Through processing
                    } else {
                        result.put(key, value);
                    }
                    break;

                }
            }
        } catch (XmlPullParserException e) {
            result = null;
        } catch (IOException e) {
            result = null;
        }

        return result;
    }
}
