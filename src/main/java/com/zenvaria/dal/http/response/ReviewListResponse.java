/*
 * Response whose data is the list of catch-up columns, each a videoColumnId and a name.
 */
package com.zenvaria.dal.http.response;

import java.util.List;

/**
 * The catch-up columns.
 */
public class ReviewListResponse extends BaseHttpResponse {

    private List<Review> data;

    public List<Review> getData() {
        return data;
    }

    /**
     * One column; videoColumnId is an int, so it reads 0 when never assigned.
     */
    public static class Review {
        private int videoColumnId;
        private String name;

        public int getVideoColumnId() {
            return videoColumnId;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return "Review{videoColumnId=" + videoColumnId + ", name='" + name + "'}";
        }
    }

    /**
     * Prints each Review through its own toString, with code and msg.
     */
    @Override
    public String toString() {
        return "ReviewListResponse{" +
                "data=" + data +
                ", code=" + code +
                ", msg='" + msg + '\'' +
                '}';
    }
}
