/*
 * Response whose data is a list of ReviewDemand entries, one per recorded programme, each with two
 * ids, a name, a URL, begin and end times and a time text.
 */
package com.zenvaria.dal.http.response;

import java.util.List;

/**
 * The recorded programmes of one catch-up column.
 */
public class ReviewDemandListResponse extends BaseHttpResponse {

    private List<ReviewDemand> data;

    public List<ReviewDemand> getData() {
        return data;
    }

    public static class ReviewDemand {
        private int id;
        /**
         * demandId is a separate value from id; this class does not relate the two.
         */
        private int demandId;
        private String name;
        private String url;
        /** "yyyy-MM-dd HH:mm:ss" */
        private String beginTime;
        /**
         * Kept as a string, like beginTime; this class parses neither.
         */
        private String endTime;
        private String timeText;

        public int getId() {
            return id;
        }

        public int getDemandId() {
            return demandId;
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }

        public String getBeginTime() {
            return beginTime;
        }

        public String getEndTime() {
            return endTime;
        }

        public String getTimeText() {
            return timeText;
        }

        /**
         * Leaves out timeText.
         */
        @Override
        public String toString() {
            return "ReviewDemand{id=" + id + ", demandId=" + demandId + ", name='" + name + "', url='" + url
                    + "', beginTime='" + beginTime + "', endTime='" + endTime + "'}";
        }
    }

    /**
     * Prints the whole list through each ReviewDemand's toString.
     */
    @Override
    public String toString() {
        return "ReviewDemandListResponse{" +
                "data=" + data +
                ", code=" + code +
                ", msg='" + msg + '\'' +
                '}';
    }
}
