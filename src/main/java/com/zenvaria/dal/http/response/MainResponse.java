/*
 * Response whose data is a list of MovieCategoryBean groups, each with a code, a name and a list
 * of MovieInfoBean items. In both beans, Gson's SerializedName binds the JSON key "code" to the
 * field codeX. The category exposes it as getCategoryCode and the item as getCode.
 * MovieInfoBean.isFree decides from fee and play whether an item is free.
 */
package com.zenvaria.dal.http.response;

import java.io.Serializable;
import java.util.List;

public class MainResponse extends BaseHttpResponse {

	private List<MovieCategoryBean> data;

	public List<MovieCategoryBean> getData() {
        return this.data;
    }

	public void setData(List<MovieCategoryBean> data) {
		this.data = data;
	}

    @Override
    public String toString() {
        return "MainResponse{" +
                "data=" + data +
                ", code=" + code +
                ", msg='" + msg + '\'' +
                '}';
    }

    public static class MovieCategoryBean implements Serializable {

        /**
         * JSON "code" is read into codeX. Renaming the Java field is safe, but changing the
         * annotation breaks the mapping.
         */
        @com.google.gson.annotations.SerializedName("code")
        private String codeX;
        private String name;
        private List<MovieInfoBean> movieInfos;

        public String getCategoryCode() {
            return this.codeX;
        }

        public List<MovieInfoBean> getMovieInfos() {
            return this.movieInfos;
        }

        public String getName() {
            return this.name;
        }

        public void setCategoryCode(String codeX) {
            this.codeX = codeX;
        }

        public void setMovieInfos(List<MovieInfoBean> movieInfos) {
            this.movieInfos = movieInfos;
        }

        public void setName(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return "DataBean{" +
                    "codeX='" + codeX + '\'' +
                    ", name='" + name + '\'' +
                    ", movieInfos=" + movieInfos +
                    '}';
        }

        public static class MovieInfoBean implements Serializable {
            private String broadcastPic;
            private String categoryId;
            /**
             * Same binding as in the category bean. Here getCode and setCode are the accessors.
             */
            @com.google.gson.annotations.SerializedName("code")
            private String codeX;
            private String described;
            /**
             * A primitive double that defaults to 0.0, so an item whose fee was never set counts
             * as free in isFree.
             */
            private double fee;
            private String name;
            private String play;
            private String playUrl;

            public String getBroadcastPic() {
                return this.broadcastPic;
            }

            public String getCategoryId() {
                return this.categoryId;
            }

            public String getCode() {
                return this.codeX;
            }

            public String getDescribed() {
                return this.described;
            }

            public double getFee() {
                return this.fee;
            }

            public String getName() {
                return this.name;
            }

            public String getPlay() {
                return this.play;
            }

            public String getPlayUrl() {
                return this.playUrl;
            }

            /**
             * Free when fee is zero or negative, or when play is exactly "true", case-sensitive.
             * For example, fee 0 gives true, fee 9.9 with play "true" gives true, and fee 9.9 with
             * play "TRUE" or null gives false.
             */
            public boolean isFree() {
                return (fee <= 0) ||"true".equals(play);
            }

            public void setBroadcastPic(String broadcastPic) {
                this.broadcastPic = broadcastPic;
            }

            public void setCategoryId(String categoryId) {
                this.categoryId = categoryId;
            }

            public void setCode(String codeX) {
                this.codeX = codeX;
            }

            public void setDescribed(String described) {
                this.described = described;
            }

            public void setFee(double fee) {
                this.fee = fee;
            }

            public void setName(String name) {
                this.name = name;
            }

            public void setPlay(String play) {
                this.play = play;
            }

            public void setPlayUrl(String playUrl) {
                this.playUrl = playUrl;
            }
        }
    }
}
