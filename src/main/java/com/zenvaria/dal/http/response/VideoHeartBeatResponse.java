package com.zenvaria.dal.http.response;

/**
 * data false: the source may no longer be played.
 */
public class VideoHeartBeatResponse extends BaseHttpResponse {

    private boolean data;

    public boolean getData() {
        return data;
    }

    @Override
    public String toString() {
        return "VideoHeartBeatResponse{" +
                "data=" + data +
                ", code=" + code +
                ", msg='" + msg + '\'' +
                '}';
    }
}
