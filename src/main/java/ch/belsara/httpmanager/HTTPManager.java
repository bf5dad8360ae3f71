/*
 * Sends synchronous HTTP requests to one fixed base URL and wraps the status code and body text in
 * a Response. get appends query parameters to that URL, post and put send a JSON string, and the
 * multipart variants encode a map of parts. Every call goes through send, which opens an
 * HttpURLConnection, writes a body only when one is given, and then reads the normal or error
 * stream depending on the status. Any IOException is logged and turns into a null result.
 */
package ch.belsara.httpmanager;

import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;

public class HTTPManager
{
    private final static String LOG_TAG = HTTPManager.class.getSimpleName();

    /**
     * The same boundary goes into the Content-Type header in send and between parts in writeBody,
     * so both must use this one constant.
     */
    private final static String BOUNDARY = "HTTPManagerBoundary";

    private final String mUrl;

    public HTTPManager(String url)
    {
        mUrl = url;
    }

    public Response get(Map<String, String> urlParams)
    {
        Uri.Builder url = Uri.parse(mUrl).buildUpon();
        if(urlParams != null)
        {
            // appendQueryParameter percent-encodes each key and value, so "x y&z" is sent as
            // x%20y%26z; parameters follow the map's iteration order.
            urlParams.forEach(url::appendQueryParameter);
        }
        return send("GET", url.toString(), null, null);
    }

    public Response post(String paramJson)
    {
        return send("POST", mUrl, paramJson, null);
    }

    public Response put(String paramJson)
    {
        return send("PUT", mUrl, paramJson, null);
    }

    public Response postMultiPart(Map<String, Object> parts)
    {
        return send("POST", mUrl, null, parts);
    }

    public Response putMultiPart(Map<String, Object> parts)
    {
        return send("PUT", mUrl, null, parts);
    }

    // null when the server cannot be reached
    private Response send(String method, String url, String paramJson, Map<String, Object> parts)
    {
        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            // GET passes neither a JSON string nor parts, so no output stream is opened and no
            // Content-Type header is set.
            if(paramJson != null || parts != null)
            {
                connection.setDoOutput(true);
                // Parts win over JSON: when parts is non-null the body is multipart, otherwise it
                // is the JSON string.
                connection.setRequestProperty("Content-Type", parts == null ? "application/json" : "multipart/form-data; boundary=" + BOUNDARY);
                // The body stream is closed before getResponseCode so the request is fully written
                // before the reply is read.
                try(OutputStream out = connection.getOutputStream())
                {
                    writeBody(out, paramJson, parts);
                }
            }
            int statusCode = connection.getResponseCode();
            try(InputStream in = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream())
            {
                return new Response(statusCode, in == null ? "" : new String(in.readAllBytes(), UTF_8));
            }
        }catch(IOException e){
            // A malformed URL is also an IOException, so it too is logged and gives null.
            Log.e(LOG_TAG, method + " " + url + " failed.", e);
            return null;
        }
    }

    // A File goes as a file part, any other value as a text field.
    private void writeBody(OutputStream out, String paramJson, Map<String, Object> parts) throws IOException
    {
        // send calls this only when one argument is non-null, so with no parts paramJson is set.
        if(parts == null)
        {
            out.write(paramJson.getBytes(UTF_8));
            return;
        }
        for(Map.Entry<String, Object> part : parts.entrySet())
        {
            // Each part opens with a boundary line and a Content-Disposition header; the key is
            // inserted exactly as given.
            String header = "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + part.getKey() + "\"";
            if(part.getValue() instanceof File)
            {
                File file = (File) part.getValue();
                out.write((header + "; filename=\"" + file.getName() + "\"\r\n\r\n").getBytes(UTF_8));
                // The whole file is read into memory before it is written.
                out.write(Files.readAllBytes(file.toPath()));
            }else{
                // Non-File values are written through string concatenation, that is, their
                // toString.
                out.write((header + "\r\n\r\n" + part.getValue()).getBytes(UTF_8));
            }
            // CRLF ends the part content before the next boundary line.
            out.write("\r\n".getBytes(UTF_8));
        }
        // The closing boundary with a trailing "--" ends the multipart body.
        out.write(("--" + BOUNDARY + "--\r\n").getBytes(UTF_8));
    }
}
