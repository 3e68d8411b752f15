/*
 * Every request passes through performRequest. A DELETE with a body is sent over a connection from
 * HurlStack's createConnection, and the reply is packed into the same Apache HttpResponse that
 * HurlStack returns, so the queue handles both alike. All other requests go to HurlStack
 * unchanged.
 */
package com.example.bill_hu.xpower.utility;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HurlStack;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

/**
 * The HTTP stack handed to every request queue of the app. It is Volley's HurlStack, except that a
 * DELETE request with a body sends that body (HurlStack sends DELETE without one, and the device
 * cloud reads the device ID and the notification code from it).
 */
public class AppHttpStack extends HurlStack {

    @Override
    public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        // getBody is called once here, and the same bytes are written below. A DELETE whose body
        // is null takes HurlStack's path.
        byte[] body = request.getBody();
        if (request.getMethod() != Request.Method.DELETE || body == null) {
            return super.performRequest(request, additionalHeaders);
        }

        // The same steps as HurlStack, with the body written as for POST.
        Map<String, String> headers = new HashMap<>(request.getHeaders());
        // The extra headers go in last, so they win on a duplicate name. For example, a request
        // header Accept: a plus an extra Accept: b sends b.
        headers.putAll(additionalHeaders);
        HttpURLConnection connection = createConnection(new URL(request.getUrl()));
        connection.setConnectTimeout(request.getTimeoutMs());
        connection.setReadTimeout(request.getTimeoutMs());
        connection.setUseCaches(false);
        connection.setDoInput(true);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.addRequestProperty(header.getKey(), header.getValue());
        }
        connection.setRequestMethod("DELETE");
        connection.setDoOutput(true);
        // This is set after the header loop, so it replaces any Content-Type from the maps.
        connection.setRequestProperty("Content-Type", request.getBodyContentType());
        OutputStream out = connection.getOutputStream();
        out.write(body);
        out.close();

        int responseCode = connection.getResponseCode();
        if (responseCode == -1) {
            throw new IOException("Could not retrieve response code from HttpUrlConnection.");
        }
        BasicHttpResponse response = new BasicHttpResponse(new BasicStatusLine(
                new ProtocolVersion("HTTP", 1, 1), responseCode, connection.getResponseMessage()));
        InputStream content;
        try {
            // For a 4xx or 5xx status, getInputStream throws, and the error stream then carries
            // the body to Volley.
            content = connection.getInputStream();
        } catch (IOException e) {
            content = connection.getErrorStream();
        }
        BasicHttpEntity entity = new BasicHttpEntity();
        entity.setContent(content);
        entity.setContentLength(connection.getContentLength());
        entity.setContentEncoding(connection.getContentEncoding());
        entity.setContentType(connection.getContentType());
        response.setEntity(entity);
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            // The null key holds the status line, which is already in the status above. Only each
            // header's first value is kept, so of two Set-Cookie headers only the first is copied.
            if (header.getKey() != null) {
                response.addHeader(new BasicHeader(header.getKey(), header.getValue().get(0)));
            }
        }
        return response;
    }
}
