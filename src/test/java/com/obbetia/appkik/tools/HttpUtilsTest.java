/*
 * Each reply names the request's method, path, User-Agent, Authorization, Content-Type and body,
 * joined by bars, so one string comparison checks everything the client sent. A header the client
 * left out shows as null. The GET test covers text, bytes, repeated 404 errors and photo loading.
 * The POST test compares the exact multipart body, first with a file and credentials and then
 * without them.
 */
package com.obbetia.appkik.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obbetia.tools.ImageTools;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.apache.http.client.HttpResponseException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** HttpUtils and ImageTools.loadPhoto against a server on loopback that echoes each request. */
@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {
    private HttpServer mServer;
    private String mBase;

    @Before
    public void setUp() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 lets the system pick a free port, which mBase reads back after the start.
        mServer = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        mServer.createContext("/", a_Exchange -> {
            Headers headers = a_Exchange.getRequestHeaders();
            byte[] reply = (a_Exchange.getRequestMethod() + " " + a_Exchange.getRequestURI().getPath()
                    + "|" + headers.getFirst("User-Agent") + "|" + headers.getFirst("Authorization")
                    + "|" + headers.getFirst("Content-Type") + "|"
                    + new String(a_Exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .getBytes(StandardCharsets.UTF_8);
            // Only /missing answers 404; every path gets the same echo body, and its byte length
            // is sent as the content length.
            a_Exchange.sendResponseHeaders(
                    a_Exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, reply.length);
            try (OutputStream body = a_Exchange.getResponseBody()) {
                body.write(reply);
            }
        });
        mServer.start();
        mBase = "http://" + loopback.getHostAddress() + ":" + mServer.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // A zero delay stops the server at once, so the next test can start its own.
        mServer.stop(0);
    }

    /**
     * The timeout turns a client that hangs waiting for a connection into a failure rather than a
     * stuck run.
     */
    @Test(timeout = 30000)
    public void getFetchesTextAndBytes() throws Exception {
        assertEquals("GET /text|Kik|null|null|", HttpUtils.get(mBase + "/text", "Kik"));
        // More failures than the client keeps connections to one server: each gives its own back.
        for (int i = 0; i < 3; i++) {
            try {
                // A null user agent is passed here; only the status code is checked.
                HttpUtils.getAsBytes(mBase + "/missing", null);
                fail();
            } catch (HttpResponseException e) {
                assertEquals(404, e.getStatusCode());
            }
        }
        assertEquals("GET /bytes|Kik|null|null|",
                new String(HttpUtils.getAsBytes(mBase + "/bytes", "Kik"), StandardCharsets.UTF_8));
        // Only the prefix is compared, because this test does not set the agent that loadPhoto
        // sends.
        assertTrue(new String(ImageTools.loadPhoto(mBase + "/photo"), StandardCharsets.UTF_8)
                .startsWith("GET /photo|"));
    }

    @Test
    public void postSendsParamsAndFileAsMultipartWithBasicAuth() throws Exception {
        // The boundary is fixed, so the whole multipart body can be compared as text.
        String boundary = "--------------------------------boundary";
        String reply = HttpUtils.post(mBase + "/upload", Collections.singletonMap("status", "hi"),
                new ByteArrayInputStream("PNG".getBytes(StandardCharsets.UTF_8)), "image/png",
                "media", "a.png", "Kik", "me", "pw");
        // The expected reply holds a Basic Authorization value for the user and password, then the
        // status field part, then the file part with its name, filename and type, then the closing
        // boundary with its trailing two dashes.
        assertEquals("POST /upload|Kik|Basic bWU6cHc=|multipart/form-data; boundary=" + boundary
                + "|--" + boundary + "\r\nContent-Disposition: form-data; name=\"status\"\r\n\r\nhi\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"media\"; filename=\"a.png\"\r\n"
                + "Content-Type: image/png\r\n\r\nPNG\r\n--" + boundary + "--\r\n", reply);

        // With no stream, no file fields and no credentials, the body holds only the field part
        // and no Authorization header is sent.
        reply = HttpUtils.post(mBase + "/form", Collections.singletonMap("status", "hi"),
                null, null, null, null, "Kik", null, null);
        assertEquals("POST /form|Kik|null|multipart/form-data; boundary=" + boundary
                + "|--" + boundary + "\r\nContent-Disposition: form-data; name=\"status\"\r\n\r\nhi\r\n"
                + "--" + boundary + "--\r\n", reply);
    }
}
