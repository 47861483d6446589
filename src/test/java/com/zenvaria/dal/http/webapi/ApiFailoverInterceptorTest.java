/*
 * Checks that ApiFailoverInterceptor retries the same path on the next ranked API node and makes
 * that node current. It does this when the current node refuses the connection, returns an HTTP
 * error, or answers with a non-JSON body. A dynamic proxy implements Interceptor.Chain: request()
 * returns a POST to the current node, and proceed records each URL and fails only the first call.
 * The cases share ApiNodeManager's node state, so each loop iteration starts from the node the
 * previous one switched to.
 */
package com.zenvaria.dal.http.webapi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.zenvaria.testing.BackendApplication;

import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Failover between the built-in API nodes. The chain is a fake that answers per node, so no request
 * leaves the test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BackendApplication.class)
public class ApiFailoverInterceptorTest {

    /** What the first node does: 0 = refuse the connection, else the HTTP status with that body. */
    private static Response runWithFirstNodeFailing(final int status, final String contentType, final String body,
                                                    final List<HttpUrl> seen) throws Exception {
        // The request targets the current node, so the first proceed call is the one made to that
        // node.
        final Request first = new Request.Builder()
                .url(ApiNodeManager.getCurrentBaseUrl() + "/device/getExpireDay")
                .post(okhttp3.RequestBody.create(MediaType.parse("application/json"), "{}"))
                .build();
        // Only request and proceed are answered; any other Chain method throws, so the test fails
        // if the interceptor relies on one.
        Interceptor.Chain chain = (Interceptor.Chain) Proxy.newProxyInstance(
                Interceptor.Chain.class.getClassLoader(), new Class[]{Interceptor.Chain.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("request")) return first;
                    if (!method.getName().equals("proceed")) throw new UnsupportedOperationException(method.getName());
                    Request request = (Request) args[0];
                    seen.add(request.url());
                    // The first recorded call fails as the case asks; every later call gets a 200
                    // JSON body with code 0.
                    boolean firstNode = seen.size() == 1;
                    if (firstNode && status == 0) throw new ConnectException("refused");
                    return new Response.Builder().request(request).protocol(Protocol.HTTP_1_1)
                            .code(firstNode ? status : 200).message("x")
                            .header("Content-Type", firstNode ? contentType : "application/json")
                            .body(ResponseBody.create(MediaType.parse(firstNode ? contentType : "application/json"),
                                    firstNode ? body : "{\"code\":0,\"msg\":\"\",\"data\":30}"))
                            .build();
                });
        return new ApiFailoverInterceptor().intercept(chain);
    }

    @Test
    public void aFailingNodeIsReplacedByTheNextRankedOne() throws Exception {
        // The cases are: status 0, a refused connection; 502 with a text body; and 200 with an
        // HTML body, a success status whose content is not JSON.
        int[][] cases = {{0}, {502}, {200}};
        String[] bodies = {"", "bad gateway", "<html>login</html>"};
        String[] types = {"application/json", "text/plain", "text/html"};
        for (int i = 0; i < cases.length; i++) {
            // Read on each pass because the previous case moved the current node; index 1 of the
            // ranked list is the node expected after the first.
            int firstNode = ApiNodeManager.getCurrentNode();
            int next = ApiNodeManager.getRankedNodesWithFirst(firstNode).get(1);
            List<HttpUrl> seen = new ArrayList<>();

            Response response = runWithFirstNodeFailing(cases[i][0], types[i], bodies[i], seen);

            assertEquals(200, response.code());
            // One failed call plus one retry, so the interceptor stopped at the first node that
            // answered.
            assertEquals(2, seen.size());
            HttpUrl nextNode = HttpUrl.parse(ApiNodeManager.NODE_URLS[next]);
            assertEquals(nextNode.host(), seen.get(1).host());
            assertEquals("/device/getExpireDay", seen.get(1).encodedPath());
            // The switch persists, so later requests start at the node that answered.
            assertEquals(next, ApiNodeManager.getCurrentNode());
        }
    }
}
