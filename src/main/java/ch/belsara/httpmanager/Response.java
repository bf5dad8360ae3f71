/*
 * Immutable pair of an HTTP status code and the response body text; from HTTPManager.send the body
 * is "" rather than null when the server sent nothing.
 */
package ch.belsara.httpmanager;

public class Response
{
    private final int mStatusCode;
    private final String mResponseBody;

    public Response(int statusCode, String responseBody)
    {
        mStatusCode = statusCode;
        mResponseBody = responseBody;
    }

    public int getStatusCode()
    {
        return mStatusCode;
    }

    public String getResponseBody()
    {
        return mResponseBody;
    }
}
