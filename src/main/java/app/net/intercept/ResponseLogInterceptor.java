/*
 * Response interceptor that first saves the text of any isRegister request to preferences. Then,
 * for responses built on BaseHttpResponse, it passes their code to AuthState and writes an info
 * log of URL and response under the tag dev for a fixed set of response classes. It keeps no state
 * of its own; the only shared state is the isRegister preference slot, which each matching request
 * overwrites.
 */
package app.net.intercept;

import com.zenvaria.dal.http.response.AttentionResponse;
import com.zenvaria.dal.http.response.BaseHttpResponse;
import com.zenvaria.dal.http.response.ChangeCodeResponse;
import com.zenvaria.dal.http.response.ChannelListResponse;
import com.zenvaria.dal.http.response.ChannelLiveTreeResponse;
import com.zenvaria.dal.http.response.ChannelsResponse;
import com.zenvaria.dal.http.response.CheckResponse;
import com.zenvaria.dal.http.response.ColumnsResponse;
import com.zenvaria.dal.http.response.ExpireDayResponse;
import com.zenvaria.dal.http.response.FilterInfoResponse;
import com.zenvaria.dal.http.response.ListFilmEntityResponse;
import com.zenvaria.dal.http.response.LivePreviewResponse;
import com.zenvaria.dal.http.response.LiveSourceListResponse;
import com.zenvaria.dal.http.response.MainResponse;
import com.zenvaria.dal.http.response.MovieDetailResponse;
import com.zenvaria.dal.http.response.RecommendResponse;
import com.zenvaria.dal.http.response.ReviewDemandListResponse;
import com.zenvaria.dal.http.response.ReviewListResponse;
import com.zenvaria.dal.http.response.TypeListResponse;
import com.zenvaria.dal.http.response.UpdateResponse;
import com.zenvaria.dal.http.response.VideoSourceListResponse;
import com.zenvaria.dal.prefs.SpUtils;
import com.zenvaria.fairy.util.AuthState;
import com.zenvaria.support.request.core.interceptor.IResponseInterceptor;
import com.zenvaria.support.request.core.request.XRequest;
import com.zenvaria.support.xlog.XLog;

/**
 * describe:打印请求结果拦截器
 *
 */
public class ResponseLogInterceptor implements IResponseInterceptor {

    /**
     * Called with each request and its response object; the request and its URL must be non-null,
     * since the URL is read before any check.
     */
    @Override
    public void onResponseIntercept(XRequest request, Object response) throws Throwable {
        //保存isRegister请求内容
        if(request.getUrl().contains("isRegister")){
            // Any URL containing the substring isRegister matches, such as a path ending in
            // /isRegister?mac=1; the whole request's toString is stored under the key isRegister,
            // replacing the previous value, and this runs even when the response is null.
            SpUtils.getInstance().putString("isRegister", request.toString());
        }
        // Null responses and objects that are not BaseHttpResponse get nothing beyond the
        // isRegister save above.
        if (response != null) {
            if (response instanceof BaseHttpResponse) {
                // The code is read as a nullable Integer; responses carrying no code skip the auth
                // check.
                Integer code = ((BaseHttpResponse) response).getCode();
                if (code != null) {
                    // Every non-null code goes to AuthState, success or not, and which codes
                    // matter is decided there; this runs before, and regardless of, the logging
                    // below.
                    AuthState.handleAuthLost(code);
                }
                // Only the listed response types are logged; any other BaseHttpResponse subclass
                // still gets the auth check but no log line. The first matching branch wins, and
                // each branch writes the same tag and format.
                if (response instanceof AttentionResponse) {
                    // The cast does not change which toString runs, so all branches print the same
                    // way; supporting another type means adding one more branch.
                    XLog.info("dev", "xrequest url:" + request.getUrl() + "   -----response:" + ((AttentionResponse) response).toString());
                }
                else if (response instanceof ChangeCodeResponse) {
                    XLog.info("dev", "xrequest url:" + request.getUrl() + "   -----response:" + ((ChangeCodeResponse) response).toString());
                }
                else if (response instanceof ChannelListResponse) {
                    XLog.info("dev", "xrequest url:" + request.getUrl() + "   -----response:" + ((ChannelListResponse) response).toString());
                }
                else if (response instanceof ChannelsResponse) {
                    XLog.info("dev", "xrequest url:" + request.getUrl() + "   -----response:" + ((ChannelsResponse) response).toString());
                }
                else if (response instanceof CheckResponse) {
                    XLog.info("dev", "xrequest url:" + request.getUrl() + "   -----response:" + ((CheckResponse) response).toString());
                }
                else if (response instanceof ColumnsResponse) {
                    XLog.info("dev", "xrequest url:" + request.getUrl() + "   -----response:" + ((ColumnsResponse) response).toString());
                }
                else if (response instanceof ExpireDayResponse) {
                    XLog.info("dev", "xrequest url:" + request.getUrl() + "   -----response:" + ((ExpireDayResponse) response).toString());
                }
                else if (response instanceof FilterInfoResponse) {
                    XLog.info("dev", "xrequest url:" + request.getUrl() + "   -----response:" + ((FilterInfoResponse) response).toString());
                }
                else if (response instanceof ListFilmEntityResponse) {
                    XLog.info("dev", "xrequest url:" + request.getUrl() + "   -----response:" + ((ListFilmEntityResponse) response).toString());
                }
                else if (response instanceof LivePreviewResponse) {
                    XLog.info("dev", "xrequest url:" + request.getUrl() + "   -----response:" + ((LivePreviewResponse) response).toString());
                }
                else if (response instanceof LiveSourceListResponse) {
                    XLog.info("dev", "xrequest url:" + request.getUrl() + "   -----response:" + ((LiveSourceListResponse) response).toString());
                }
                else if (response instanceof MainResponse) {
                    XLog.info("dev", "xrequest url:" + request.getUrl() + "   -----response:" + ((MainResponse) response).toString());
                }
                else if (response instanceof MovieDetailResponse) {
                    XLog.info("dev", "xrequest url:" + request.getUrl() + "   -----response:" + ((MovieDetailResponse) response).toString());
                }
                else if (response instanceof RecommendResponse) {
                    XLog.info("dev", "xrequest url:" + request.getUrl() + "   -----response:" + ((RecommendResponse) response).toString());
                }
                else if (response instanceof ReviewDemandListResponse) {
                    XLog.info("dev", "xrequest url:" + request.getUrl() + "   -----response:" + ((ReviewDemandListResponse) response).toString());
                }
                else if (response instanceof ReviewListResponse) {
                    XLog.info("dev", "xrequest url:" + request.getUrl() + "   -----response:" + ((ReviewListResponse) response).toString());
                }
                else if (response instanceof TypeListResponse) {
                    XLog.info("dev", "xrequest url:" + request.getUrl() + "   -----response:" + ((TypeListResponse) response).toString());
                }
                else if (response instanceof UpdateResponse) {
                    XLog.info("dev", "xrequest url:" + request.getUrl() + "   -----response:" + ((UpdateResponse) response).toString());
                }
                else if (response instanceof VideoSourceListResponse) {
                    XLog.info("dev", "xrequest url:" + request.getUrl() + "   -----response:" + ((VideoSourceListResponse) response).toString());
                }
                else if (response instanceof ChannelLiveTreeResponse) {
                    // ChannelLiveTreeResponse is checked last, so it is logged only if it matches
                    // none of the earlier types.
                    XLog.info("dev", "xrequest url:" + request.getUrl() + "   -----response:" + ((ChannelLiveTreeResponse) response).toString());
                }
            }
        }
    }
}
