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

import io.reactivex.y_2;

/**
 * 接口服务
 */
public interface ApiService {

    /**
     * Response types are shared across calls. CheckResponse serves login, fetchBindState,
     * register, checkPhone and fetchCheck; ListFilmEntityResponse serves fetchFilmsPage,
     * fetchFilms, fetchFilmsByType and searchFilms; VideoHeartBeatResponse serves
     * reportPlayProgress and sendHeartBeat. Changing one type affects all of its calls.
     */
    String getBaseUrl();

    /**
     * 登录
     */
    y_2<CheckResponse> login(String phone, String identifyCode);

    /**
     * 检查绑定状态
     */
    y_2<CheckResponse> fetchBindState();

    /**
     * 登出
     */
    y_2<BaseHttpResponse> logout();

    /**
     * 注册
     */
    y_2<CheckResponse> register(String phone, String identifyCode);

    /**
     * Takes only the phone, unlike login and register, which also take identifyCode.
     */
    y_2<CheckResponse> checkPhone(String phone);

    /**
     * Takes no arguments, while fetchVideoSources below needs both an id and a reviewId. Argument
     * order varies: fetchFilmsPage takes (page, type) but fetchChannels takes (type, page). All
     * are ints, so a swap still compiles.
     */
    y_2<ReviewListResponse> fetchReviews();

    /**
     * 获取视频源片源
     */
    y_2<VideoSourceListResponse> fetchVideoSources(int id, int reviewId);

    /**
     * 获取电影列表
     */
    y_2<ListFilmEntityResponse> fetchFilmsPage(int page, int type);

    /**
     * 取消关注
     */
    y_2<BaseHttpResponse> unfollow(int channelId);

    /**
     * 添加关注
     */
    y_2<BaseHttpResponse> addFavorite(int channelId);

    /**
     * 移除收藏
     */
    y_2<BaseHttpResponse> removeFavorites(int[] channelIds);

    /**
     * 获取类型列表
     */
    y_2<TypeListResponse> fetchTypes(int id);

    /**
     * 获取电影列表
     */
    y_2<ListFilmEntityResponse> fetchFilms(int page, int num, int type, int year, int state);

    /**
     * 获取电影列表
     */
    y_2<ListFilmEntityResponse> fetchFilmsByType(int type, int year);

    y_2<BaseHttpResponse> submitFeedback(String content);

    /**
     * 搜索电影
     */
    y_2<ListFilmEntityResponse> searchFilms(int id, String keyword);

    /**
     * 详情
     */
    y_2<MovieDetailResponse> fetchMovieDetail(int filmId);

    /**
     * clearRecords and clearCache take no ids; removeRecords takes an int[] of specific ids.
     */
    y_2<BaseHttpResponse> clearRecords();

    y_2<BaseHttpResponse> clearCache();

    /**
     * 获取最近播放记录
     */
    y_2<RecentRecordResponse> fetchRecentRecords(int type);

    y_2<BaseHttpResponse> fetchBanners();

    y_2<BaseHttpResponse> removeRecords(int[] ids);

    /**
     * 移除评论
     */
    y_2<BaseHttpResponse> deleteComment(int id);

    /**
     * 获取评论列表
     */
    y_2<AttentionResponse> fetchComments();

    /**
     * 获取直播源
     */
    y_2<LiveSourceListResponse> fetchLiveSources(int channelId);

    y_2<ChannelLiveTreeResponse> fetchLiveTree();

    y_2<ColumnsResponse> fetchColumns();

    /**
     * 按频道类型获取频道列表
     */
    y_2<ChannelListResponse> fetchChannelsByColumn(int columnId);

    /**
     * 电视台列表
     */
    y_2<ChannelListResponse> fetchChannels(int type, int page);

    /**
     * 获取频道预览节目单
     */
    y_2<LivePreviewResponse> fetchLivePreview(int id);

    y_2<ExpireDayResponse> fetchExpireDays();

    /**
     * 获取筛选条件
     */
    y_2<FilterInfoResponse> fetchFilters();

    /**
     * 查询栏目信息
     */
    y_2<ChangeCodeResponse> fetchCategories();

    /**
     * Same ChangeCodeResponse type, and no arguments, like fetchCategories above.
     */
    y_2<ChangeCodeResponse> refreshCategories();

    /**
     * 检测更新
     */
    y_2<UpdateResponse> fetchUpdate();

    /**
     * 上报播放进度
     */
    y_2<VideoHeartBeatResponse> reportPlayProgress(int source_id, long play_time, String episode, int isReviewDemand, int reviewId);


    /**
     * 可看心跳
     */
    y_2<VideoHeartBeatResponse> sendHeartBeat(String episode, int reviewId);

    /**
     * 推荐展示
     */
    y_2<RecommendResponse> fetchRecommend();

    /**
     * 点播推荐
     */
    y_2<ReviewDemandListResponse> fetchReviewDemands(int id);

    /**
     * 配置变更
     */
    y_2<CheckResponse> fetchCheck();


}
