/*
 * Robolectric tests run a local JDK HttpServer that echoes each request back. They check
 * HTTPManager's direct calls, and RequestQueue's offline hold, in-order delivery and retries,
 * through the broadcasts it sends and the rows left in its database. The echo format "method
 * rawQuery contentType", then a newline and the body, lets assertions compare exactly what went
 * over the wire.
 */
package ch.belsara.httpmanager;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;

import ch.belsara.httpmanager.request_queue.*;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HTTPManagerTest
{
    private HttpServer mServer;
    private String mUrl;

    // The server echoes what it got; 500 for a path ending in "fail".
    @Before
    public void setUp() throws Exception
    {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            // getRawQuery and getFirst give null when there is no query or no Content-Type, which
            // shows up as "null" in expected strings.
            byte[] got = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " " + exchange.getRequestHeaders()
                    .getFirst("Content-Type") + "\n" + new String(exchange.getRequestBody().readAllBytes(), UTF_8)).getBytes(UTF_8);
            // A length of 0 sends a chunked response of any length.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("fail") ? 500 : 200, 0);
            exchange.getResponseBody().write(got);
            exchange.close();
        });
        mServer.start();
        mUrl = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    // "action id status body" of each broadcast, once count are sent or after 5 s
    private List<String> awaitBroadcasts(int count) throws Exception
    {
        List<Intent> sent = shadowOf(getApplication()).getBroadcastIntents();
        // Up to 500 polls of 10 ms, idling the main looper so posted broadcasts are delivered; it
        // stops early once count have arrived but returns every broadcast sent.
        for(int i = 0; i < 500 && sent.size() < count; i++)
        {
            Thread.sleep(10);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        // Dropping the first 23 characters of the action leaves names such as send_complete.
        return sent.stream().map(intent -> intent.getAction().substring(23) + " " + intent.getLongExtra("request_id", 0) + " "
                + intent.getIntExtra("response_status", 0) + " " + intent.getStringExtra("response_body")).toList();
    }

    @Test
    public void sendsDirectlyAndReturnsTheAnswer() throws Exception
    {
        // The space and ampersand check query encoding; GET sends no Content-Type, hence "null".
        assertEquals("GET q=x%20y%26z null\n", new HTTPManager(mUrl).get(Map.of("q", "x y&z")).getResponseBody());
        var file = Files.writeString(Files.createTempFile("upload", ""), "bytes").toFile();
        String body = new HTTPManager(mUrl).postMultiPart(Map.of("name", "Ann", "doc", file)).getResponseBody();
        // Both the text part and the file part must end with CRLF followed by the next boundary.
        assertTrue(body, body.startsWith("POST null multipart/form-data; boundary=") && body.contains("\"name\"\r\n\r\nAnn\r\n--")
                && body.contains("\"doc\"; filename=\"" + file.getName() + "\"\r\n\r\nbytes\r\n--"));
        // Once the server is stopped the connection fails, so get returns null; get(null) also
        // covers calls without parameters.
        mServer.stop(0);
        assertNull(new HTTPManager(mUrl).get(null));
    }

    @Test
    public void queueKeepsRequestsWhileOfflineThenDeliversThemInOrder() throws Exception
    {
        ConnectivityManager network = getApplication().getSystemService(ConnectivityManager.class);
        var online = network.getActiveNetworkInfo();
        // With no active network the queue must hold both requests: awaitBroadcasts(1) waits the
        // full 5 s and must see none.
        shadowOf(network).setActiveNetworkInfo(null);
        RequestQueue queue = RequestQueue.getInstance(getApplication());
        // A null request is rejected with -1.
        assertEquals(-1, queue.enqueue(null));
        Request post = new Request(Method.POST, mUrl, 1);
        post.setParamJson("{}");
        Request get = new Request(Method.GET, mUrl, 1);
        get.setUrlParams(new HashMap<>(Map.of("q", "a")));
        long postId = queue.enqueue(post);
        long getId = queue.enqueue(get);
        assertEquals(List.of(), awaitBroadcasts(1));
        shadowOf(network).setActiveNetworkInfo(online);
        // After the network returns, sync must deliver in enqueue order, the POST before the GET.
        queue.sync();
        assertEquals(List.of("send_complete " + postId + " 200 POST null application/json\n{}",
                "send_complete " + getId + " 200 GET q=a null\n"), awaitBroadcasts(2));
    }

    @Test
    public void queueRetriesAFailedRequestThenReportsItsLastTry() throws Exception
    {
        RequestQueue queue = RequestQueue.getInstance(getApplication());
        String fail = mUrl + "fail";
        // Three failing requests with retry counts 0, 2 and 1.
        queue.enqueue(new Request(Method.GET, fail, 0));
        long retriedId = queue.enqueue(new Request(Method.GET, fail, 2));
        long lastId = queue.enqueue(new Request(Method.GET, fail, 1));
        // Only the request with count 1 is expected to report send_failed.
        assertEquals(List.of("send_failed " + lastId + " 500 GET null null\n"), awaitBroadcasts(1));
        // group_concat over all rows must equal retriedId alone, so the other two rows have been
        // removed.
        assertEquals("" + retriedId, DatabaseUtils.stringForQuery(new RequestQueueDB(getApplication()).getReadableDatabase(),
                "SELECT group_concat(id) FROM requests", null));
    }
}
