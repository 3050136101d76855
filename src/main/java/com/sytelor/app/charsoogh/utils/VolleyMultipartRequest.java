/*
 * Volley request that builds a multipart/form-data body in memory. Callers collect text fields and
 * file parts, Volley then asks getBodyContentType and getBody, and the raw reply goes to the
 * listener without parsing. Fields and files must be added before the request is queued, since
 * getBody reads them when the request is sent.
 */
package com.sytelor.app.charsoogh.utils;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A POST of multipart/form-data: text fields added with addParam and files with addFile. The
 * listener gets the raw NetworkResponse.
 */
public class VolleyMultipartRequest extends Request<NetworkResponse> {
    /**
     * Fixed at construction from the clock and used both in the Content-Type header and between
     * the parts, so the two always match.
     */
    private final String boundary = "volley-" + System.currentTimeMillis();
    private final Response.Listener<NetworkResponse> mListener;
    /**
     * Keeps insertion order; adding a name twice replaces the earlier value, whereas files may
     * repeat a name.
     */
    private final Map<String, String> params = new LinkedHashMap<>();
    /**
     * Each entry is {name, data, fileName, mimeType} in that order, which is how getBody indexes
     * it.
     */
    private final ArrayList<Object[]> files = new ArrayList<>();

    public VolleyMultipartRequest(int method, String url, Response.Listener<NetworkResponse> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.mListener = listener;
        setShouldCache(false);
    }

    public void addParam(String name, String value) {
        params.put(name, value);
    }

    public void addFile(String name, byte[] data, String fileName, String mimeType) {
        files.add(new Object[]{name, data, fileName, mimeType});
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Each field is a boundary line, a disposition header naming the field, a blank
                // line, the UTF-8 value and CRLF. For addParam("action", "x") that is the
                // --volley- boundary line, the header with name="action", a blank line and x.
                bos.write(("--" + boundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                bos.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
                bos.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            for (Object[] file : files) {
                bos.write(("--" + boundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"" + file[0] + "\"; filename=\"" + file[2] + "\"\r\n"
                        + "Content-Type: " + file[3] + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                bos.write((byte[]) file[1]);
                bos.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            // Text fields always come before files, and the closing boundary with two trailing
            // dashes ends the body.
            bos.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bos.toByteArray();
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // The response passes through untouched; cache headers are parsed even though caching is
        // off.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        mListener.onResponse(response);
    }
}
