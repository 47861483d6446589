/*
 * Wraps each OkHttp call to a built-in API node or the custom server and replays it against other
 * ranked nodes when the answer looks broken. describeFailure turns a response into a failure
 * reason or null, and isRetryable decides which IOExceptions allow another node.
 * proceedWithFailover walks an ordered node list under a 15-second budget. intercept picks that
 * list: auto mode starts at the request's own node, a selected node goes first otherwise, and in
 * the remaining case the original URL gets one attempt before the ranked nodes.
 */
package com.zenvaria.dal.http.webapi;

import com.zenvaria.support.request.net.BodyPeek;
import com.zenvaria.support.util.DiagLog;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/** API 故障转移拦截器：检测故障（502/503/非 JSON 响应/连接失败），自动切换到下一个可用节点重试。 */
public final class ApiFailoverInterceptor implements Interceptor {

    private static final String LOG_TAG = "ApiFailover";

    /** 故障转移总预算：超过这个时长后不再尝试后续节点。 */
    private static final long FAILOVER_BUDGET_MS = 15_000L;

    /** 非 GET 请求读超时时也允许切换节点重试的接口路径 */
    private static final String[] PROBE_PATHS = {
            "/device/isRegister",
            "/device/getExpireDay",
    };

    /**
     * Returns null to accept the response and a readable reason otherwise. Checks run in order, so
     * a 503 with an HTML body is still reported as http 503.
     */
    static String describeFailure(Request request, Response response) {
        int status = response.code();
        if (status == 502 || status == 503) return "http " + status;
        // 跳转响应视为节点故障
        if (status >= 300 && status < 400) {
            String location = response.header("Location");
            return "http " + status + " 跳转" + (location == null ? "" : " → " + hostOf(location));
        }
        // A non-null priorResponse means OkHttp already followed a redirect, so even a final 200
        // counts as failure.
        if (response.priorResponse() != null) {
            return "被跳转过 (" + response.priorResponse().code() + ")";
        }
        // 网关超时只对 GET 请求切换节点
        boolean isTimeout = status == 504 || (status >= 522 && status <= 524);
        // A non-GET gateway timeout is passed on unchanged; a GET falls through to the content
        // checks below.
        if (isTimeout && !"GET".equals(request.method())) return null;
        String contentType = response.header("Content-Type");
        if (contentType != null && contentType.toLowerCase(Locale.US).contains("html")) {
            return "返回的是网页 (http " + status + ")";
        }
        // Content-Type 不是 HTML 时，再看正文开头
        String head = BodyPeek.head(response, 256);
        if (head == null) return null;
        // 跳过开头的空白和 BOM，取第一个有效字符
        char first = 0;
        // Example: a body of two spaces, a BOM and [1] yields '[' and is accepted; a body of only
        // spaces leaves first at 0.
        for (int i = 0; i < head.length(); i++) {
            char ch = head.charAt(i);
            if (Character.isWhitespace(ch) || ch == '\uFEFF') continue;
            first = ch;
            break;
        }
        // 以 < 开头视为网页；以 { 或 [ 开头视为 JSON
        if (first == '<') return "返回的是网页 (http " + status + ")";
        if (first == '{' || first == '[') return null;
        // 空内容或其他开头：不是 JSON
        if (first == 0) return "返回内容为空 (http " + status + ")";
        return "返回的不是 JSON (http " + status + ", 开头 '" + first + "')";
    }

    /**
     * A SocketTimeoutException counts here only when its message mentions connect, ignoring case;
     * other timeouts fall to the rules in isRetryable.
     */
    static boolean isConnectFailure(IOException exception) {
        return exception instanceof UnknownHostException
                || exception instanceof ConnectException
                || exception instanceof NoRouteToHostException
                || exception instanceof PortUnreachableException
                || exception instanceof SSLHandshakeException
                || exception instanceof SSLPeerUnverifiedException
                || (exception instanceof SocketTimeoutException
                    && exception.getMessage() != null
                    && exception.getMessage().toLowerCase(Locale.US).contains("connect"));
    }

    /**
     * Other timeouts are retryable only for GET or for paths ending with a PROBE_PATHS entry, such
     * as a POST to .../device/getExpireDay.
     */
    static boolean isRetryable(IOException exception, Request request) {
        if (isConnectFailure(exception)) return true;
        if (exception instanceof SocketTimeoutException && request != null) {
            if ("GET".equals(request.method())) return true;
            String encodedPath = request.url().encodedPath();
            for (String probePath : PROBE_PATHS) {
                if (encodedPath.endsWith(probePath)) return true;
            }
        }
        return false;
    }

    /**
     * Releases the rejected body before the next node is tried; exceptions from closing are
     * swallowed so they cannot replace the real failure reason.
     */
    private static void closeQuietly(Response response) {
        try {
            response.body().close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Falls back to the raw Location text when HttpUrl cannot parse it, for example a relative
     * path.
     */
    private static String hostOf(String url) {
        HttpUrl parsed = HttpUrl.parse(url);
        return parsed != null ? parsed.host() : url;
    }

    /** describeFailure 给出的原因是否属于"非 JSON／内容为空"。 */
    private static boolean isNonJsonMessage(String message) {
        // Depends on the exact message prefixes built in describeFailure; changing those strings
        // there would disable the all-non-JSON pass-through.
        return message.startsWith("返回的不是 JSON") || message.startsWith("返回内容为空");
    }

    /** 请求地址是否与自定义服务器的协议、域名和端口一致。 */
    private static boolean isCustomServer(HttpUrl url) {
        String base = ServerUrls.getCustomServerBase();
        if (base == null) return false;
        HttpUrl customUrl = HttpUrl.parse(base);
        // HttpUrl reports the scheme's default port when none is written, so an https base with
        // and without :443 compares equal.
        return customUrl != null && customUrl.scheme().equals(url.scheme())
                && customUrl.host().equalsIgnoreCase(url.host())
                && customUrl.port() == url.port();
    }

    /** 上报"接口节点或自定义服务器坏了"的 warn 事件。 */
    private static void reportBadNode(String node, String reason) {
        DiagLog.reportError(
                "warn",
                "api_node_bad",
                "接口" + node + " 坏了：" + reason,
                null,
                DiagLog.mapOf("node", node, "reason", reason),
                node + reason);
    }

    private static Response proceedWithFailover(
            Chain chain, Request request, List<Integer> nodes, boolean nodeRequest, IOException lastError)
            throws IOException {
        long startedAt = System.currentTimeMillis();
        // Starts false when the caller passes an earlier error, so that attempt blocks the
        // pass-through; it stays true only while every reason is non-JSON or empty.
        boolean bothJsonCheckFailed = lastError == null;
        for (int i = 0; i < nodes.size(); i++) {
            int nodeIndex = nodes.get(i);
            // The first entry is always sent; later ones are skipped once more than
            // FAILOVER_BUDGET_MS has passed since this call began. Example: if nodes 1 and 2 took
            // 16 s together, node 3 is never sent.
            if (i > 0 && lastError != null && System.currentTimeMillis() - startedAt > FAILOVER_BUDGET_MS) {
                new StringBuilder().append("failover budget used up, stop at node ").append(nodeIndex + 1);
                throw lastError;
            }
            boolean hasNext = i < nodes.size() - 1;
            // Entry 0 is sent unchanged, so callers must already have pointed the request at
            // nodes.get(0).
            Request current = i == 0 ? request : ApiNodeManager.withNodeUrl(request, nodeIndex);
            try {
                Response response = chain.proceed(current);
                String reason = describeFailure(current, response);
                if (reason == null) {
                    // nodeRequest is true only on the auto-mode path, where the working node goes
                    // to switchNode; other paths call onNodeFallback.
                    if (nodeRequest) {
                        ApiNodeManager.switchNode(nodeIndex);
                    } else {
                        ApiNodeManager.onNodeFallback(nodeIndex);
                    }
                    return response;
                }
                new StringBuilder().append("node ").append(nodeIndex + 1).append(" ").append(reason)
                        .append(hasNext ? ", try next" : ", no more nodes");
                reportBadNode("node" + (nodeIndex + 1), reason);
                // 所有节点都被判成非 JSON 时，最后一个节点的响应照常放行
                bothJsonCheckFailed &= isNonJsonMessage(reason);
                // Example: with nodes [0, 1] both answering plain text, node 1's response is
                // returned and an api_check_suspect error is reported; with a single node the
                // reason is thrown.
                if (!hasNext && bothJsonCheckFailed && nodes.size() > 1) {
                    DiagLog.reportError(
                            "error",
                            "api_check_suspect",
                            "所有节点都被判成不是 JSON，照常放行：" + reason,
                            null, null, reason);
                    return response;
                }
                closeQuietly(response);
                // The wrapped reason becomes the error thrown if the budget or the list runs out.
                lastError = new IOException(reason);
                if (!hasNext) throw lastError;
            } catch (IOException exception) {
                lastError = exception;
                // A non-retryable exception, or any exception on the last node, is rethrown
                // without trying further nodes.
                if (!hasNext || !isRetryable(exception, current)) throw exception;
                new StringBuilder().append("node ").append(nodeIndex + 1).append(" failed: ")
                        .append(exception).append(", try next");
                // 出现请求异常的节点不算"非 JSON"
                bothJsonCheckFailed = false;
            }
        }
        // The last loop pass always returns or throws, so this line is reached only with an empty
        // list.
        throw lastError != null ? lastError : new IOException("all api nodes failed");
    }

    /** failedNode 在列表中且不在首位时，将其从副本中移除。 */
    private static List<Integer> withoutNode(List<Integer> nodes, int failedNode) {
        // Example: nodes [2, 0, 1] with failedNode 0 gives [2, 1]; failedNode 2 stays because it
        // is first. The Integer cast makes remove match by value, not position.
        List<Integer> remaining = new ArrayList<>(nodes);
        int firstFailure = remaining.indexOf(failedNode);
        if (failedNode >= 0 && remaining.size() > 1 && firstFailure > 0) {
            remaining.remove((Integer) failedNode);
        }
        return remaining;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // Requests whose tag is ApiNodeManager.REQUEST_TAG, compared by reference, skip all checks
        // and failover.
        if (request.tag() == ApiNodeManager.REQUEST_TAG) return chain.proceed(request);

        int originalNode = ApiNodeManager.indexOfNode(request.url());
        // 不是内置节点时，自定义服务器也走节点检测
        boolean isCustom = originalNode < 0 && isCustomServer(request.url());
        if (originalNode < 0 && !isCustom) return chain.proceed(request);

        if (originalNode >= 0 && ApiNodeManager.isAutoMode()) {
            return proceedWithFailover(chain, request, ApiNodeManager.getRankedNodesWithFirst(originalNode), true, null);
        }

        // Outside auto mode a selected node goes first; the request's original node is dropped
        // unless it is the selected one.
        int selectedNode = ApiNodeManager.getSelectedNode();
        if (selectedNode >= 0) {
            return proceedWithFailover(
                    chain,
                    ApiNodeManager.withNodeUrl(request, selectedNode),
                    withoutNode(ApiNodeManager.getRankedNodesWithFirst(selectedNode), originalNode),
                    false,
                    null);
        }

        // Remaining case: the original URL gets one plain attempt, and only a failure leads to the
        // ranked nodes.
        IOException lastError;
        try {
            Response response = chain.proceed(request);
            String reason = describeFailure(request, response);
            if (reason == null) return response;
            new StringBuilder().append(isCustom ? "custom server" : "node " + (originalNode + 1))
                    .append(" ").append(reason).append(", fallback");
            reportBadNode(isCustom ? "custom" : "node" + (originalNode + 1), reason);
            closeQuietly(response);
            lastError = new IOException(reason);
        } catch (IOException exception) {
            lastError = exception;
            if (!isRetryable(lastError, request)) throw lastError;
            new StringBuilder().append(isCustom ? "custom server" : "node " + (originalNode + 1))
                    .append(" failed: ").append(lastError).append(", fallback");
        }

        List<Integer> fallbackNodes = ApiNodeManager.getRankedNodes();
        if (originalNode >= 0) {
            // A custom server has no index here, so nothing is removed for it.
            fallbackNodes.remove((Integer) originalNode);
        }
        if (fallbackNodes.isEmpty()) throw lastError;
        // The first fallback node is written into the request because proceedWithFailover sends
        // entry 0 unchanged; passing lastError also disables the all-non-JSON pass-through.
        return proceedWithFailover(
                chain,
                ApiNodeManager.withNodeUrl(request, fallbackNodes.get(0)),
                fallbackNodes,
                false,
                lastError);
    }
}
