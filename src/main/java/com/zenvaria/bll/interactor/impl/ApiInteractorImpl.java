/*
 * Implements ApiService as a set of one-shot Rx request builders that share only the injected
 * proxyFactory, which the constructor must fill before any method is called. Each method fixes an
 * endpoint path and form parameters, and names the response class that the RequestBuilder turns
 * the reply into. fetchHome reads update info through UpdateChecker instead of the proxy, and
 * getBaseUrl reads a stored preference with no network at all. Nothing is sent until a caller
 * subscribes to the returned Observable, and each subscription starts its own request.
 */
package com.zenvaria.bll.interactor.impl;

import app.api.ApiService;
import com.zenvaria.bll.interactor.BaseInteractor;

import com.zenvaria.bll.application.configuration.scheduler.SchedulerConfig;
import com.zenvaria.bll.application.info.DeviceInfo;
import com.zenvaria.dal.http.response.AttentionResponse;
import com.zenvaria.dal.http.response.BaseHttpResponse;
import com.zenvaria.dal.http.response.ChangeCodeResponse;
import com.zenvaria.dal.http.response.ChannelListResponse;
import com.zenvaria.dal.http.response.ChannelLiveTreeResponse;
import com.zenvaria.dal.http.response.CheckResponse;
import com.zenvaria.dal.http.response.ColumnsResponse;
import com.zenvaria.dal.http.response.ExpireDayResponse;
import com.zenvaria.dal.http.response.FilterInfoResponse;
import com.zenvaria.dal.http.response.ListFilmEntityResponse;
import com.zenvaria.dal.http.response.LivePreviewResponse;
import com.zenvaria.dal.http.response.LiveSourceListResponse;
import com.zenvaria.dal.http.response.MovieDetailResponse;
import com.zenvaria.dal.http.response.RecentRecordResponse;
import com.zenvaria.dal.http.response.RecommendResponse;
import com.zenvaria.dal.http.response.ReviewDemandListResponse;
import com.zenvaria.dal.http.response.ReviewListResponse;
import com.zenvaria.dal.http.response.TypeListResponse;
import com.zenvaria.dal.http.response.UpdateResponse;
import com.zenvaria.dal.http.response.VideoHeartBeatResponse;
import com.zenvaria.dal.http.response.VideoSourceListResponse;
import com.zenvaria.dal.http.update.UpdateChecker;
import com.zenvaria.dal.http.webapi.ApiConfig;
import com.zenvaria.dal.prefs.SpUtils;
import com.zenvaria.dal.proxy.net.http.RequestBuilder;
import com.zenvaria.support.util.StringUtils;
import com.zenvaria.support.xlog.XLog;

import com.zenvaria.bll.cache.CacheEntry;
import com.zenvaria.dal.proxy.net.http.ProxyFactory;

import io.reactivex.Observable;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

/**
 * Each call builds a POST to ApiConfig.buildApiUrl(path) through proxyFactory. It passes
 * SchedulerConfig.getComputationScheduler() to subscribeOn and mainThreadScheduler() to compose. fetchHome is
 * the one exception.
 */
public class ApiInteractorImpl extends BaseInteractor
    implements ApiService
{

	/**
	 * Source of every RequestBuilder here; fetchHome and getBaseUrl are the only methods that do
	 * not touch it.
	 */
	@Inject
	ProxyFactory proxyFactory;

	@Inject
	CacheEntry httpClient;


	/**
	 * Both injected fields are null until apiComponent().injectInteractor(this) completes.
	 */
	public ApiInteractorImpl()
	{
		apiComponent().injectInteractor(this);
	}


	@Override
	public Observable<BaseHttpResponse> clearDemandFavorites() {
		return proxyFactory.newRequest(ApiConfig.buildApiUrl("/device/clearDemandFavorite"))
				.post()
				.observableClass(BaseHttpResponse.class)
				.subscribeOn(SchedulerConfig.getComputationScheduler())
				.compose(mainThreadScheduler());
	}

	@Override
	public Observable<ListFilmEntityResponse> getDemandFavorites(int filmType, int page) {
		// Pages hold 30 items; filmType is sent under the key "id", not as a separate type field.
		return proxyFactory.newRequest(ApiConfig.buildApiUrl("/device/demandFavorite"))
				.addParameter("limit", 30)
				.addParameter("page", page)
				.addParameter("id", filmType)
				.post().observableClass(ListFilmEntityResponse.class)
				.subscribeOn(SchedulerConfig.getComputationScheduler())
				.compose(mainThreadScheduler());
	}

	@Override
	public Observable<ListFilmEntityResponse> getVideoByFilter(int channelId, int columnId, int areaId, int year, int page) {
		// The built URL is stored in a variable because the builder must stay open while the
		// optional filters are added one by one.
		String key = ApiConfig.buildApiUrl("/video/getByFilter") ;
		RequestBuilder request = proxyFactory.newRequest(key);
		// A filter is sent only when its value is above zero, so 0 or a negative value means "no
		// filter". For example, (channelId=5, columnId=0, areaId=0, year=2020, page=1) sends
		// channelId=5, year=2020, page=1, limit=30.
		if(channelId>0)
			request.addParameter("channelId",channelId);
		// columnId goes out under the key "typeId".
		if(columnId>0)
			request.addParameter("typeId",columnId);
		if(areaId>0)
			request.addParameter("areaId",areaId);
		if(year>0)
			request.addParameter("year",year);
		// page and limit are always sent, after any filters.
		return request.addParameter("page", page)
				.addParameter("limit", 30)
				.post().observableClass(ListFilmEntityResponse.class)
				.subscribeOn(SchedulerConfig.getComputationScheduler())
				.compose(mainThreadScheduler());
	}

	@Override
	public Observable<ListFilmEntityResponse> searchVideoByName(int page, String string) {
		// Search pages hold 60 items, twice the size used by the filter and history lists.
		return proxyFactory.newRequest(ApiConfig.buildApiUrl("/video/getListByName"))
				.addParameter("page",page)
				.addParameter("limit",60)
				.addParameter("searchName",string)
				.post().observableClass(ListFilmEntityResponse.class)
				.subscribeOn(SchedulerConfig.getComputationScheduler())
				.compose(mainThreadScheduler());
	}

	@Override
	public Observable<BaseHttpResponse> clearDemandHistory() {
		return proxyFactory.newRequest(ApiConfig.buildApiUrl("/device/clearDemandHistory"))
				.post()
				.observableClass(BaseHttpResponse.class)
				.subscribeOn(SchedulerConfig.getComputationScheduler())
				.compose(mainThreadScheduler());
	}

	@Override
	public Observable<ListFilmEntityResponse> getDemandHistory(int filmType, int page) {
		// Same paging as getDemandFavorites (30 per page, filmType sent as "id") but against the
		// history endpoint.
		return proxyFactory.newRequest(ApiConfig.buildApiUrl("/device/demandHistory"))
				.addParameter("limit", 30)
				.addParameter("page", page)
				.addParameter("id", filmType)
				.post().observableClass(ListFilmEntityResponse.class)
				.subscribeOn(SchedulerConfig.getComputationScheduler())
				.compose(mainThreadScheduler());
	}

	@Override
	public Observable<RecentRecordResponse> getRecentRecord(int mediaId) {
		return proxyFactory.newRequest(ApiConfig.buildApiUrl("/video/getRecentRecord"))
				.addParameter("demandId", mediaId)
				.post().observableClass(RecentRecordResponse.class)
				.subscribeOn(SchedulerConfig.getComputationScheduler())
				.compose(mainThreadScheduler());
	}

	@Override
	public Observable<VideoHeartBeatResponse> sendVideoHeartBeat(int demandId, long playTime, String mediaType, int state, int api){
		// Logged at error level with the "dev" tag before the request is built, so it runs even if
		// the Observable is never subscribed.
		XLog.error("dev", "requestVideoHeartBeat demandId:" + demandId + ", playTime:" + playTime + ",type:" + state + ",id:" + api + "，url:"+mediaType);
		// Parameters are renamed on the wire: mediaType is sent as "sourceUrl", state as "type"
		// and api as "id".
		return proxyFactory.newRequest(ApiConfig.buildApiUrl("/video/heartBeat"))
				.addParameter("demandId", demandId)
				.addParameter("playTime", playTime)
				.addParameter("sourceUrl", mediaType)
				.addParameter("type", state)
				.addParameter("id", api)
				.post()
				.observableClass(VideoHeartBeatResponse.class)
				.subscribeOn(SchedulerConfig.getComputationScheduler())
				.compose(mainThreadScheduler());
	}

	@Override
	public Observable<ExpireDayResponse> getExpireDay() {
		return proxyFactory.newRequest(ApiConfig.buildApiUrl("/device/getExpireDay"))
				.post().observableClass(ExpireDayResponse.class).subscribeOn(SchedulerConfig.getComputationScheduler())
				.compose(mainThreadScheduler());
	}

	@Override
	public Observable<FilterInfoResponse> getFilterCriteria() {
		return proxyFactory.newRequest(ApiConfig.buildApiUrl("/video/getFilterCriteria"))
				.post()
				.observableClass(FilterInfoResponse.class)
				.subscribeOn(SchedulerConfig.getComputationScheduler())
				.compose(mainThreadScheduler());
	}

	@Override
	public Observable<ChannelLiveTreeResponse> getLiveChannelTree() {
		return proxyFactory.newRequest(ApiConfig.buildApiUrl("/live/channelLiveTree"))
				.post().observableClass(ChannelLiveTreeResponse.class).subscribeOn(SchedulerConfig.getComputationScheduler())
				.compose(mainThreadScheduler());
	}

	@Override
	public Observable<ColumnsResponse> getLiveChannelList() {
		return proxyFactory.newRequest(ApiConfig.buildApiUrl("/live/channelList"))
				.post().observableClass(ColumnsResponse.class).subscribeOn(SchedulerConfig.getComputationScheduler())
				.compose(mainThreadScheduler());
	}

	@Override
	public Observable<LiveSourceListResponse> getLiveSourceUrl(int channelId){
		// channelId is sent as "liveId", as in getLivePreview, favoriteLive and unfavoriteLive.
		return proxyFactory.newRequest(ApiConfig.buildApiUrl("/live/sourceUrl"))
				.addParameter("liveId",channelId)
				.post().observableClass(LiveSourceListResponse.class).subscribeOn(SchedulerConfig.getComputationScheduler())
				.compose(mainThreadScheduler());
	}
	@Override
	public Observable<ChannelListResponse> getLiveFavoriteList(int page) {
		// A limit of 10000 lets one page hold up to 10000 favorites, so callers usually need only
		// page 1.
		return proxyFactory.newRequest(ApiConfig.buildApiUrl("/live/getFavoriteList"))
				.addParameter("page", page)
				.addParameter("limit",10000)
				.post().observableClass(ChannelListResponse.class).subscribeOn(SchedulerConfig.getComputationScheduler())
				.compose(mainThreadScheduler());
	}

	@Override
	public Observable<ChannelListResponse> getLiveList(int channelId, int page) {
		// Live lists page at 60 items per request, filtered by channelId.
		return proxyFactory.newRequest(ApiConfig.buildApiUrl("/live/list"))
				.addParameter("page", page)
				.addParameter("limit", 60)
				.addParameter("channelId", channelId)
				.post().observableClass(ChannelListResponse.class).subscribeOn(SchedulerConfig.getComputationScheduler())
				.compose(mainThreadScheduler());
	}

	@Override
	public Observable<LivePreviewResponse> getLivePreview(int channelId) {
		return proxyFactory.newRequest(ApiConfig.buildApiUrl("/live/preview"))
				.addParameter("liveId", channelId)
				.post().observableClass(LivePreviewResponse.class).subscribeOn(SchedulerConfig.getComputationScheduler())
				.compose(mainThreadScheduler());
	}

	@Override
	public Observable<BaseHttpResponse> favoriteLive(int channelId) {
		return proxyFactory.newRequest(ApiConfig.buildApiUrl("/live/favorite"))
				.addParameter("liveId", channelId)
				.post().observableClass(BaseHttpResponse.class).subscribeOn(SchedulerConfig.getComputationScheduler())
				.compose(mainThreadScheduler());
	}

	@Override
	public Observable<BaseHttpResponse> unfavoriteLive(int channelId) {
		return proxyFactory.newRequest(ApiConfig.buildApiUrl("/live/unFavorite"))
				.addParameter("liveId", channelId)
				.post().observableClass(BaseHttpResponse.class).subscribeOn(SchedulerConfig.getComputationScheduler())
				.compose(mainThreadScheduler());
	}

	@Override
	public Observable<VideoHeartBeatResponse> sendLiveHeartBeat(String mediaType,int state) {
		// Logs eagerly at error level like sendVideoHeartBeat; mediaType travels as "sourceUrl"
		// and state as "type".
		XLog.error("dev", "requestVideoHeartBeat type:" + state + "，url:"+mediaType);
		return proxyFactory.newRequest(ApiConfig.buildApiUrl("/live/heart"))
				.addParameter("sourceUrl", mediaType)
				.addParameter("type", state)
				.post().observableClass(VideoHeartBeatResponse.class).subscribeOn(SchedulerConfig.getComputationScheduler())
				.compose(mainThreadScheduler());
	}

	@Override
	public Observable<ChangeCodeResponse> changeDeviceKey() {
		return proxyFactory.newRequest(ApiConfig.buildApiUrl("/device/changeKey"))
				.post().observableClass(ChangeCodeResponse.class).subscribeOn(SchedulerConfig.getComputationScheduler())
				.compose(mainThreadScheduler());
	}

	@Override
	public Observable<CheckResponse> getRecentAuth() {
		return proxyFactory.newRequest(ApiConfig.buildApiUrl("/device/getRecentAuth"))
				.post().observableClass(CheckResponse.class).subscribeOn(SchedulerConfig.getComputationScheduler())
				.compose(mainThreadScheduler());
	}

	@Override
	public Observable<VideoSourceListResponse> getSourceListById(int languageId, int demandId) {
		return proxyFactory.newRequest(ApiConfig.buildApiUrl("/video/getSourceListById"))
				.addParameter("languageId", languageId)
				.addParameter("demandId", demandId)
				.post()
				.observableClass(VideoSourceListResponse.class)
				.subscribeOn(SchedulerConfig.getComputationScheduler())
				.compose(mainThreadScheduler());
	}

	@Override
	public Observable<ReviewListResponse> getReviewList() {
		return proxyFactory.newRequest(ApiConfig.buildApiUrl("/review/list"))
				.post()
				.observableClass(ReviewListResponse.class)
				.subscribeOn(SchedulerConfig.getComputationScheduler())
				.compose(mainThreadScheduler());
	}

	@Override
	public Observable<BaseHttpResponse> authDevice(String code) {
		return proxyFactory.newRequest(ApiConfig.buildApiUrl("/device/authDevice"))
				.addParameter("code", code)
				.post()
				.observableClass(BaseHttpResponse.class)
				.subscribeOn(SchedulerConfig.getComputationScheduler())
				.compose(mainThreadScheduler());
	}

	@Override
	public Observable<ChangeCodeResponse> fetchCategories() {
		// Despite the name, this posts to /device/changeCode and expects a ChangeCodeResponse, the
		// same type changeDeviceKey returns.
		return proxyFactory.newRequest(ApiConfig.buildApiUrl("/device/changeCode"))
				.post()
				.observableClass(ChangeCodeResponse.class)
				.subscribeOn(SchedulerConfig.getComputationScheduler())
				.compose(mainThreadScheduler());
	}

	@Override
	public Observable<BaseHttpResponse> fetchBanners() {
		// Posts to /device/changeBack and only reads the reply as a BaseHttpResponse.
		return proxyFactory.newRequest(ApiConfig.buildApiUrl("/device/changeBack"))
				.post()
				.observableClass(BaseHttpResponse.class)
				.subscribeOn(SchedulerConfig.getComputationScheduler())
				.compose(mainThreadScheduler());
	}

	@Override
	public Observable<BaseHttpResponse> requestDhcpRandom() {
		// Here setRetryCount(0) is applied after post(). isDeviceRegistered is the only other
		// method that sets a retry count, and it does so before post().
		return proxyFactory.newRequest(ApiConfig.buildApiUrl("/device/dhcpRandom"))
				.post()
				.setRetryCount(0)
				.observableClass(BaseHttpResponse.class)
				.subscribeOn(SchedulerConfig.getComputationScheduler())
				.compose(mainThreadScheduler());
	}

	@Override
	public Observable<CheckResponse> isDeviceRegistered(String deviceId) {
		// When StringUtils.isEmpty reports the argument empty, the id falls back to the
		// "dhcpRandom" preference, so the request can still identify the device.
		if(StringUtils.isEmpty(deviceId)){
			deviceId = SpUtils.getInstance().getString("dhcpRandom");
		}
		// The preference is read a second time only for the log line, so the log shows both the id
		// in use and the stored value.
		XLog.info("dev","requestIsRegisterDevice dm:"+deviceId+"----------，sp:"+SpUtils.getInstance().getString("dhcpRandom"));
		// The id is sent under the short key "dm".
		return proxyFactory.newRequest(ApiConfig.buildApiUrl("/device/isRegister"))
				.addParameter("dm", deviceId)
				.setRetryCount(0)
				.post()
				.observableClass(CheckResponse.class)
				.subscribeOn(SchedulerConfig.getComputationScheduler())
				.compose(mainThreadScheduler());
	}

	@Override
	public Observable<CheckResponse> isQuicklyAuthed() {
		return proxyFactory.newRequest(ApiConfig.buildApiUrl("/device/isQuicklyAuth"))
				.post()
				.observableClass(CheckResponse.class)
				.subscribeOn(SchedulerConfig.getComputationScheduler())
				.compose(mainThreadScheduler());
	}

	@Override
	public Observable<BaseHttpResponse> markVideo(int demandId) {
		return proxyFactory.newRequest(ApiConfig.buildApiUrl("/video/mark"))
				.addParameter("demandId", demandId)
				.post()
				.observableClass(BaseHttpResponse.class)
				.subscribeOn(SchedulerConfig.getComputationScheduler())
				.compose(mainThreadScheduler());
	}

	@Override
	public Observable<CheckResponse> changeResult(String changeCode, String ts) {
		// Sends the same changeCode and ts pair as changeResultByCode; the two differ only in the
		// endpoint path.
		return proxyFactory.newRequest(ApiConfig.buildApiUrl("/device/changeResult"))
				.addParameter("changeCode", changeCode)
				.addParameter("ts", ts)
				.post()
				.observableClass(CheckResponse.class)
				.subscribeOn(SchedulerConfig.getComputationScheduler())
				.compose(mainThreadScheduler());
	}

	@Override
	public Observable<CheckResponse> changeResultByCode(String changeCode, String ts) {
		return proxyFactory.newRequest(ApiConfig.buildApiUrl("/device/changeResultByCode"))
				.addParameter("changeCode", changeCode)
				.addParameter("ts", ts)
				.post()
				.observableClass(CheckResponse.class)
				.subscribeOn(SchedulerConfig.getComputationScheduler())
				.compose(mainThreadScheduler());
	}

	@Override
	public Observable<MovieDetailResponse> getVideoById(int demandId) {
		// demandId is sent under the plain key "id" here, unlike getRecentRecord and markVideo,
		// which use "demandId".
		return proxyFactory.newRequest(ApiConfig.buildApiUrl("/video/getVideoById"))
				.addParameter("id", demandId)
				.post()
				.observableClass(MovieDetailResponse.class)
				.subscribeOn(SchedulerConfig.getComputationScheduler())
				.compose(mainThreadScheduler());
	}

	@Override
	public Observable<UpdateResponse> fetchHome() {
		// fromCallable defers the update check until subscription, and each new subscriber repeats
		// it.
		return Observable.fromCallable(new Callable<UpdateResponse>() {
			@Override
			public UpdateResponse call() throws Exception {
				try {
					// A successful check returns UpdateChecker's response unchanged.
					return UpdateChecker.fetchUpdateInfo();
				} catch (UpdateChecker.UpdateException e) {
					// A disabled update check yields an empty response instead of an error
					if ("disabled".equals(e.getMessage())) {
						return new UpdateResponse();
					}
					// Any other UpdateException is rethrown and reaches the subscriber as onError.
					throw e;
				}
			}
		}).subscribeOn(SchedulerConfig.getComputationScheduler())
				.timeout(8L, TimeUnit.SECONDS);
	}

	@Override
	public Observable<TypeListResponse> getChannelListByParent(int parentId) {
		return proxyFactory.newRequest(ApiConfig.buildApiUrl("/video/getChannelListByParent"))
				.addParameter("id", parentId)
				.post()
				.observableClass(TypeListResponse.class)
				.subscribeOn(SchedulerConfig.getComputationScheduler())
				.compose(mainThreadScheduler());
	}

	@Override
	public Observable<RecommendResponse> getRecommendList() {
		return proxyFactory.newRequest(ApiConfig.buildApiUrl("/video/getIndexList"))
				.post()
				.observableClass(RecommendResponse.class)
				.subscribeOn(SchedulerConfig.getComputationScheduler())
				.compose(mainThreadScheduler());
	}

	@Override
	public Observable<AttentionResponse> fetchComments() {
		return proxyFactory.newRequest(ApiConfig.buildApiUrl("/attention/list"))
				.addParameter("versionCode", DeviceInfo.getInstance().getVersionName())
				.post()
				.observableClass(AttentionResponse.class)
				.subscribeOn(SchedulerConfig.getComputationScheduler())
				.compose(mainThreadScheduler());
	}

	@Override
	public Observable<BaseHttpResponse> removeDemandFavorites(int[] favoriteIds) {
		// The whole int array is passed as one "ids" parameter; how it is encoded is up to
		// RequestBuilder.
		return proxyFactory.newRequest(ApiConfig.buildApiUrl("/device/removeDemandFavorite"))
				.addParameter("ids", favoriteIds)
				.post()
				.observableClass(BaseHttpResponse.class)
				.subscribeOn(SchedulerConfig.getComputationScheduler())
				.compose(mainThreadScheduler());
	}

	@Override
	public Observable<BaseHttpResponse> removeDemandHistory(int[] historyId) {
		return proxyFactory.newRequest(ApiConfig.buildApiUrl("/device/removeDemandHistory"))
				.addParameter("ids", historyId)
				.post()
				.observableClass(BaseHttpResponse.class)
				.subscribeOn(SchedulerConfig.getComputationScheduler())
				.compose(mainThreadScheduler());
	}

	@Override
	public String getBaseUrl() {
		// A synchronous read of the "typejson" preference; no request is made, and the value is
		// whatever was stored last.
		return SpUtils.getInstance().getString("typejson");
	}

	@Override
	public Observable<ReviewDemandListResponse> getDemandReviewList(int demandId) {
		// demandId is sent under the key "videoColumnId".
		return proxyFactory.newRequest(ApiConfig.buildApiUrl("/review/demandList"))
				.addParameter("videoColumnId", demandId)
				.post()
				.observableClass(ReviewDemandListResponse.class)
				.subscribeOn(SchedulerConfig.getComputationScheduler())
				.compose(mainThreadScheduler());
	}

}
