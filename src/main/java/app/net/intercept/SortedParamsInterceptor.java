/*
 * Copies the request's parameters into a fresh TreeMap and sets it as the submit parameters, so
 * what is submitted is a snapshot ordered by key; later changes to the original map do not reach
 * it.
 */
package app.net.intercept;

import com.zenvaria.support.request.core.interceptor.IRequestInterceptor;
import com.zenvaria.support.request.core.request.XRequest;

import java.util.Map;
import java.util.TreeMap;

public class SortedParamsInterceptor implements IRequestInterceptor {

    @Override
    public void onRequestIntercept(XRequest xRequest) throws Throwable {
        TreeMap<String, Object> parameters = xRequest.getParameters();
        TreeMap<String, Object> treeMap = new TreeMap<>();
        // A null parameter map gives an empty submit map rather than null.
        if (parameters != null) {
            for (Map.Entry<String, Object> entry : parameters.entrySet()) {
                treeMap.put(entry.getKey(), entry.getValue());
            }
        }
        xRequest.setSubmitParameters(treeMap);
    }
}
