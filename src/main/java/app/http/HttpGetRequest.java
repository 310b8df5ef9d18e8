/*
 * Sends one HTTPS GET. execute appends the URL-encoded query parameters to the base URL, applies
 * the headers added through addHeader, reads the whole body as UTF-8, and returns the status code
 * and body as an HttpResponse. Headers live in a map this object creates, so addHeader must be
 * called before execute for a header to be sent. The query map is kept as passed in. The stream
 * and the connection are closed on both the success path and the failure path.
 */
package app.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import logging.Logger;

public class HttpGetRequest {
    private final String baseUrl;
    /**
     * Keys and values are cast to String when read, so entries of other types fail with
     * ClassCastException during execute.
     */
    private final Map queryParams;
    private final Map requestHeaders;

    public HttpGetRequest(String baseUrl, Map queryParams) {
        this.baseUrl = baseUrl;
        this.queryParams = queryParams;
        this.requestHeaders = new HashMap();
    }

    /**
     * Keys are appended as they are, and only values are URL-encoded. A null value becomes empty,
     * so {q: "a b", x: null} gives q=a+b&x=. Parameters come out in the map's iteration order.
     */
    private String buildQueryString(Map map) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        Iterator iterator = map.entrySet().iterator();
        if (!iterator.hasNext()) {
            return "";
        }

        Map.Entry entry = (Map.Entry) iterator.next();
        sb.append((String) entry.getKey());
        sb.append("=");
        sb.append(entry.getValue() != null ? URLEncoder.encode((String) entry.getValue(), "UTF-8") : "");
        while (iterator.hasNext()) {
            Map.Entry nextEntry = (Map.Entry) iterator.next();
            sb.append("&");
            sb.append((String) nextEntry.getKey());
            sb.append("=");
            sb.append(nextEntry.getValue() != null ? URLEncoder.encode((String) nextEntry.getValue(), "UTF-8") : "");
        }
        return sb.toString();
    }

    /**
     * Example: a URL ending in ?a=1 with q=2 becomes ?a=1&q=2. A URL already ending in & gets no
     * second &, and an empty query leaves the URL unchanged.
     */
    private String appendQueryParams(String url, Map map) throws UnsupportedEncodingException {
        String queryString = buildQueryString(map);
        if (queryString.isEmpty()) {
            return url;
        }
        if (url.contains("?")) {
            if (!url.endsWith("&")) {
                queryString = "&" + queryString;
            }
            return url + queryString;
        }
        return url + "?" + queryString;
    }

    public HttpResponse execute() throws IOException {
        String responseBody = null;
        InputStream inputStream = null;
        HttpsURLConnection httpsURLConnection = null;
        int responseCode;
        try {
            String requestUrl = appendQueryParams(this.baseUrl, this.queryParams);
            Logger.v("GET Request URL: " + requestUrl);
            // baseUrl must use https, because the connection is cast to HttpsURLConnection.
            httpsURLConnection = (HttpsURLConnection) new URL(requestUrl).openConnection();
            // Both timeouts are 10 seconds, and a timeout reaches the caller as an IOException
            // through the catch block.
            httpsURLConnection.setReadTimeout(10000);
            httpsURLConnection.setConnectTimeout(10000);
            httpsURLConnection.setRequestMethod("GET");
            for (Map.Entry entry : (Set<Map.Entry>) this.requestHeaders.entrySet()) {
                httpsURLConnection.addRequestProperty((String) entry.getKey(), (String) entry.getValue());
            }
            httpsURLConnection.connect();
            responseCode = httpsURLConnection.getResponseCode();
            // For status 400 and above, getInputStream throws, so those responses leave through
            // the catch block instead of returning a code.
            inputStream = httpsURLConnection.getInputStream();
            if (inputStream != null) {
                responseBody = readStream(inputStream);
            }
        } catch (Throwable th) {
            if (inputStream != null) {
                inputStream.close();
            }
            if (httpsURLConnection != null) {
                httpsURLConnection.disconnect();
            }
            throw th;
        }
        if (inputStream != null) {
            inputStream.close();
        }
        // The connection is non-null here, because reaching this line means openConnection
        // succeeded.
        httpsURLConnection.disconnect();
        return new HttpResponse(responseCode, responseBody);
    }

    /**
     * Returns this so calls can be chained, and a repeated key replaces the earlier value.
     */
    public HttpGetRequest addHeader(String key, String value) {
        this.requestHeaders.put(key, value);
        return this;
    }

    private String readStream(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        // Reads in 8192-char chunks until read returns -1. The reader is not closed here; execute
        // closes the underlying stream.
        char[] buffer = new char[8192];
        StringBuilder sb = new StringBuilder();
        while (true) {
            int read = bufferedReader.read(buffer);
            if (read == -1) {
                return sb.toString();
            }
            sb.append(buffer, 0, read);
        }
    }
}
