/*
 * Declares the remote calls for device, video, live and review data, each returning an RxJava
 * Observable of a response type from the dal http response package, except getBaseUrl, which
 * returns a plain String directly. Paged calls take an int page, but searchVideoByName takes it
 * first while getDemandFavorites, getDemandHistory, getVideoByFilter and getLiveList take it last,
 * so arguments must follow each signature. Calls that clear, remove, favorite, unfavorite, mark or
 * authorize answer with BaseHttpResponse. removeDemandFavorites and removeDemandHistory take int
 * arrays, so several ids go in one call.
 */
package app.api;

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

import io.reactivex.Observable;

/**
 * 接口服务
 */
public interface ApiService {

    // Each call is named as ApiInteractorImpl implements it; the comment gives its endpoint.
    // Response types are shared across calls (CheckResponse, ListFilmEntityResponse,
    // VideoHeartBeatResponse, ...). Changing one type affects all of its calls.

    /** /device/clearDemandFavorite */
    Observable<BaseHttpResponse> clearDemandFavorites();

    /** /device/demandFavorite */
    Observable<ListFilmEntityResponse> getDemandFavorites(int filmType, int page);

    /** /video/getByFilter */
    Observable<ListFilmEntityResponse> getVideoByFilter(int channelId, int columnId, int areaId, int year, int page);

    /** /video/getListByName */
    Observable<ListFilmEntityResponse> searchVideoByName(int page, String string);

    /** /device/clearDemandHistory */
    Observable<BaseHttpResponse> clearDemandHistory();

    /** /device/demandHistory */
    Observable<ListFilmEntityResponse> getDemandHistory(int filmType, int page);

    /** /video/getRecentRecord */
    Observable<RecentRecordResponse> getRecentRecord(int mediaId);

    /** /video/heartBeat */
    Observable<VideoHeartBeatResponse> sendVideoHeartBeat(int demandId, long playTime, String mediaType, int state, int api);

    /** /device/getExpireDay */
    Observable<ExpireDayResponse> getExpireDay();

    /** /video/getFilterCriteria */
    Observable<FilterInfoResponse> getFilterCriteria();

    /** /live/channelLiveTree */
    Observable<ChannelLiveTreeResponse> getLiveChannelTree();

    /** /live/channelList */
    Observable<ColumnsResponse> getLiveChannelList();

    /** /live/sourceUrl */
    Observable<LiveSourceListResponse> getLiveSourceUrl(int channelId);

    /** /live/getFavoriteList */
    Observable<ChannelListResponse> getLiveFavoriteList(int page);

    /** /live/list */
    Observable<ChannelListResponse> getLiveList(int channelId, int page);

    /** /live/preview */
    Observable<LivePreviewResponse> getLivePreview(int channelId);

    /** /live/favorite */
    Observable<BaseHttpResponse> favoriteLive(int channelId);

    /** /live/unFavorite */
    Observable<BaseHttpResponse> unfavoriteLive(int channelId);

    /** /live/heart */
    Observable<VideoHeartBeatResponse> sendLiveHeartBeat(String mediaType,int state);

    /** /device/changeKey */
    Observable<ChangeCodeResponse> changeDeviceKey();

    /** /device/getRecentAuth */
    Observable<CheckResponse> getRecentAuth();

    /** /video/getSourceListById */
    Observable<VideoSourceListResponse> getSourceListById(int languageId, int demandId);

    /** /review/list */
    Observable<ReviewListResponse> getReviewList();

    /** /device/authDevice */
    Observable<BaseHttpResponse> authDevice(String code);

    /** /device/changeCode */
    Observable<ChangeCodeResponse> fetchCategories();

    /** /device/changeBack */
    Observable<BaseHttpResponse> fetchBanners();

    /** /device/dhcpRandom */
    Observable<BaseHttpResponse> requestDhcpRandom();

    /**
     * Takes the device id string and answers with a CheckResponse, the same type that
     * getRecentAuth, isQuicklyAuthed, changeResult and changeResultByCode return. A change to
     * CheckResponse therefore reaches all five calls.
     */
    Observable<CheckResponse> isDeviceRegistered(String deviceId);

    /** /device/isQuicklyAuth */
    Observable<CheckResponse> isQuicklyAuthed();

    /** /video/mark */
    Observable<BaseHttpResponse> markVideo(int demandId);

    /** /device/changeResult */
    Observable<CheckResponse> changeResult(String changeCode, String ts);

    /** /device/changeResultByCode */
    Observable<CheckResponse> changeResultByCode(String changeCode, String ts);

    /** /video/getVideoById */
    Observable<MovieDetailResponse> getVideoById(int demandId);

    /** update.json via UpdateChecker */
    Observable<UpdateResponse> fetchHome();


    /** /video/getChannelListByParent */
    Observable<TypeListResponse> getChannelListByParent(int parentId);

    /** /video/getIndexList */
    Observable<RecommendResponse> getRecommendList();

    /** /attention/list */
    Observable<AttentionResponse> fetchComments();

    /** /device/removeDemandFavorite */
    Observable<BaseHttpResponse> removeDemandFavorites(int[] favoriteIds);

    /** /device/removeDemandHistory */
    Observable<BaseHttpResponse> removeDemandHistory(int[] historyId);

    /** pref "typejson" (no request) */
    String getBaseUrl();

    /** /review/demandList */
    Observable<ReviewDemandListResponse> getDemandReviewList(int demandId);
}
