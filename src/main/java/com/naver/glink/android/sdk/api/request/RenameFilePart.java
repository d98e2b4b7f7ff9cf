package com.naver.glink.android.sdk.api.request;

import com.navercorp.volleyextensions.volleyer.http.ContentType;
import com.navercorp.volleyextensions.volleyer.multipart.AbstractPart;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * A file part whose file name is sent URL-encoded, so that a name outside ASCII (a photo named in
 * the user's language) does not break the part header.
 */
public class RenameFilePart extends AbstractPart {

    private final File        file;
    private final ContentType contentType;
    private final String      filename;

    public RenameFilePart(String name, File file, ContentType contentType) {
        super(name);
        this.file = file;
        this.contentType = contentType;
        String encoded;
        try {
            encoded = URLEncoder.encode(file.getName(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            encoded = file.getName();
        }
        this.filename = encoded;
    }

    @Override
    protected byte[] getExtraHeader() {
        return ("filename=\"" + filename + "\"").getBytes();
    }

    @Override
    public ContentType getContentType() {
        return contentType;
    }

    @Override
    public InputStream getContent() throws IOException {
        return new FileInputStream(file);
    }
}
