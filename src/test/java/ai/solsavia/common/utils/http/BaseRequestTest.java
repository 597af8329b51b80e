/*
 * Checks BaseRequest against a local com.sun.net.httpserver server that starts before each test
 * and stops after it. The /echo handler unzips the request body, zips it again and returns it,
 * copying the X-Key header back as X-Seen, so one POST shows how the body, the headers and the
 * reply are handled. /missing answers 404 with a plain text body. The tests check the code,
 * headers, raw reply bytes and message fields of HttpResponse.
 */
package ai.solsavia.common.utils.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import ai.solsavia.common.utils.Gzip;

@RunWith(RobolectricTestRunner.class)
public class BaseRequestTest {
    /**
     * A new server for each test.
     */
    private HttpServer server;
    /**
     * The http URL with the port the system picked.
     */
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, and a backlog of 0 takes the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Echoes a POST body gzipped, with the request's own header as a reply header.
        server.createContext("/echo", exchange -> {
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                // The body is unzipped and zipped again, so the reply is gzip data with the same
                // content as the request.
                body = Gzip.inGzip(Gzip.unGzip(in.readAllBytes()));
            }
            exchange.getResponseHeaders().add("X-Seen", exchange.getRequestHeaders().getFirst("X-Key"));
            // The length is given up front, so the reply goes out with a fixed Content-Length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/missing", exchange -> {
            byte[] body = "no such key".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void postSendsTheBodyAndHeadersAndReadsAGzippedReply() throws Exception {
        byte[] sent = Gzip.inGzip("{\"a\":1}".getBytes(StandardCharsets.UTF_8));
        HttpResponse response = BaseRequest.postWithException(base + "/echo",
                Collections.singletonMap("X-Key", "k1"), sent);

        assertEquals(200, response.getCode());
        // com.sun.net.httpserver.Headers keeps names with only the first letter capitalised, so
        // the reply header arrives as X-seen.
        assertEquals("k1", response.getHeaders().get("X-seen"));
        // BaseRequest returns the reply bytes still gzipped and leaves decoding to the caller.
        assertTrue(Gzip.isGzip(response.getResponse()));
        assertArrayEquals("{\"a\":1}".getBytes(StandardCharsets.UTF_8), Gzip.unGzip(response.getResponse()));
        // A 200 reply leaves the message null.
        assertNull(response.getMsg());
    }

    @Test
    public void aReplyOtherThan200IsReadAsItsMessage() throws Exception {
        // No headers are passed here.
        HttpResponse response = BaseRequest.get(base + "/missing", null, true);

        assertEquals(404, response.getCode());
        // With a non-200 code the response bytes are null, and the body text is in getMsg instead.
        assertNull(response.getResponse());
        assertEquals("no such key", response.getMsg());
    }
}
