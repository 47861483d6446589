/*
 * Runs the request stack against a local JDK HttpServer on a free port. The handler records each
 * request body by path and answers with a JSON body and a status taken from maps that the tests
 * fill before calling. call posts two parameters and blocks for the first ExpireDayResponse.
 * failure returns the cause of whatever the blocking call throws, which the tests cast to the
 * stack's own exception.
 */
package com.zenvaria.support.request.core.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import com.zenvaria.dal.http.response.ExpireDayResponse;
import com.zenvaria.dal.proxy.net.http.ProxyFactory;
import com.zenvaria.support.request.util.ApiException;
import com.zenvaria.support.request.util.ErrorConstants;
import com.zenvaria.support.request.util.HttpException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.zenvaria.testing.BackendApplication;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The request stack's rules: the JSON body sent, the envelope {code,msg,data} and how a refusal or an
 * HTTP error reaches the caller.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BackendApplication.class)
public class XRequestTest {

    private HttpServer server;
    private String base;
    /**
     * Concurrent maps, because the handler runs on the server's threads while the test thread
     * writes and reads them.
     */
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    private final Map<String, Integer> statuses = new ConcurrentHashMap<>();
    private final Map<String, String> bodies = new ConcurrentHashMap<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the bound port after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // The body is read before answering and stored by path, so a test can inspect the JSON
            // sent.
            bodies.put(path, read(ex.getRequestBody()));
            if (path.equals("/slow")) {
                try {
                    // /slow answers only after 12 s; an interrupt is ignored and the reply still
                    // goes out.
                    Thread.sleep(12000);
                } catch (InterruptedException ignored) {
                }
            }
            // A path without a set answer replies with an empty body and, from the next line,
            // status 200.
            byte[] out = answers.getOrDefault(path, "").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            // The length is the exact byte count of the UTF-8 body.
            ex.sendResponseHeaders(statuses.getOrDefault(path, 200), out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Stops at once, without waiting for open exchanges.
        server.stop(0);
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        // Reads until read returns no bytes.
        for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        return buf.toString("UTF-8");
    }

    private ExpireDayResponse call(String path) {
        // page and ids are the parameters checked in the sent JSON.
        return new ProxyFactory().newRequest(base + path)
                .addParameter("page", 2)
                .addParameter("ids", new int[]{3, 4})
                .post()
                .observableClass(ExpireDayResponse.class)
                .blockingFirst();
    }

    private Throwable failure(String path) {
        try {
            call(path);
        } catch (RuntimeException e) {
            // The tests cast this cause to ApiException or HttpException.
            return e.getCause();
        }
        fail("no error for " + path);
        return null;
    }

    @Test
    public void codeZeroIsParsedAndParametersGoAsJson() {
        answers.put("/ok", "{\"code\":0,\"msg\":\"\",\"data\":365}");
        // Code 0 counts as success, and data 365 comes back through getData.
        assertEquals(365, call("/ok").getData());
        JsonObject body = JsonParser.parseString(bodies.get("/ok")).getAsJsonObject();
        // ids goes as a JSON array, page as a number.
        assertEquals("[3,4]", body.get("ids").toString());
        assertEquals(2, body.get("page").getAsInt());
        // The keys must already appear in sorted order, so ids comes before page.
        List<String> keys = new ArrayList<>(body.keySet());
        List<String> sorted = new ArrayList<>(keys);
        Collections.sort(sorted);
        assertEquals(sorted, keys);
    }

    @Test
    public void otherCodesEndAsApiExceptionWithTheAppsText() {
        answers.put("/expired", "{\"code\":664543,\"msg\":\"server text\",\"data\":null}");
        answers.put("/unknown", "{\"code\":777,\"msg\":\"server text\"}");
        answers.put("/nocode", "{\"msg\":\"no code\"}");

        ApiException expired = (ApiException) failure("/expired");
        assertEquals(664543, expired.getCode());
        // For 664543 the message is the app's AUTHVEXPIRETIME text, not the server's msg.
        assertEquals(ErrorConstants.AUTHVEXPIRETIME.getValue(), expired.getMessage());

        ApiException unknown = (ApiException) failure("/unknown");
        assertEquals(777, unknown.getCode());
        // An unknown code keeps the server's msg.
        assertEquals("server text", unknown.getMessage());

        // A reply with no code field ends with code 123456.
        assertEquals(123456, ((ApiException) failure("/nocode")).getCode());
    }

    /** The client waits 15 s for a reply, longer than OkHttp's default of 10 s. */
    @Test
    public void aReplyAfterTwelveSecondsStillArrives() {
        answers.put("/slow", "{\"code\":0,\"msg\":\"\",\"data\":12}");
        // The reply arrives after the handler's 12 s sleep.
        assertEquals(12, call("/slow").getData());
    }

    @Test
    public void httpErrorEndsAsHttpExceptionWithTheServersMessage() {
        statuses.put("/busy", 500);
        answers.put("/busy", "{\"code\":500,\"msg\":\"busy\"}");
        // Status 500 ends as an HttpException that carries the status, the body's msg as the
        // server message, and a message containing the status.
        HttpException e = (HttpException) failure("/busy");
        assertEquals(500, e.getCode());
        assertEquals("busy", e.getServerMsg());
        assertTrue(e.getMessage().contains("HttpCode not 200 ,error : 500"));
    }
}
