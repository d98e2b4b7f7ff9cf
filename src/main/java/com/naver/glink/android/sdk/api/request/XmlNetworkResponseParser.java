/*
 * Flattens an XML answer into a Gson JsonObject mapping element name to trimmed text, then has
 * Gson bind that object into the requested class, as JSON answers are bound. The pull loop tracks
 * whether the open element has had a child element: START_TAG marks it a leaf, and END_TAG records
 * it only if it is still marked, then unmarks it so enclosing elements are skipped.
 */
package com.naver.glink.android.sdk.api.request;

import android.util.Xml;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonObject;
import com.naver.glink.android.sdk.model.BaseModel;
import com.navercorp.volleyextensions.volleyer.response.parser.NetworkResponseParser;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;

/**
 * Reads an XML answer (the photo uploader's) into a model: the text of each element that holds
 * only text becomes the field of the same name, whatever its depth.
 */
public class XmlNetworkResponseParser implements NetworkResponseParser {

    @Override
    public <T> Response<T> parseNetworkResponse(NetworkResponse response, Class<T> clazz) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new ByteArrayInputStream(response.data), HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            JsonObject fields = new JsonObject();
            String text = "";
            // For example, <r><url>a</url></r> records url=a, but at </r> leaf is already false,
            // so r is not added.
            boolean leaf = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    text = "";
                    leaf = true;
                } else if (event == XmlPullParser.TEXT) {
                    // Only the last text event before an end tag is kept.
                    text = parser.getText();
                } else if (event == XmlPullParser.END_TAG) {
                    if (leaf) {
                        // A repeated element name overwrites the earlier value, so the last
                        // occurrence wins.
                        fields.addProperty(parser.getName(), text.trim());
                    }
                    leaf = false;
                }
            }
            return Response.success(BaseModel.GSON.fromJson(fields, clazz), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            // Malformed XML or a failed binding becomes a ParseError.
            return Response.error(new ParseError(e));
        }
    }
}
