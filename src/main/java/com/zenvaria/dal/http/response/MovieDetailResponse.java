/*
 * Response carrying one film's detail record: names in several forms, two logo URLs, a score,
 * tags, a type list, year, area, crew, subtitles and whether the film is in the favourites. Only
 * marked can change after the object is built, through setMarked; every other field is read-only
 * here.
 */
package com.zenvaria.dal.http.response;

import com.zenvaria.dal.entity.MovieTag;

import java.util.List;

/**
 * A film's detail page.
 */
public class MovieDetailResponse extends BaseHttpResponse {

    private MovieDetailData data;

    public MovieDetailData getData() {
        return data;
    }

    public static class MovieDetailData {
        private String name;
        /**
         * cnName, twName and enName are kept apart from name; this class picks none of them.
         */
        private String cnName;
        private String twName;
        private String enName;
        private String logoUrl;
        private String logoUrl2;
        /**
         * Boxed Double, so the score can be null, unlike the int fields, which default to 0.
         */
        private Double score;
        private int ending;
        /**
         * The tags appear both as a MovieTag list and as the tagIds string; this class does not
         * keep the two in step.
         */
        private List<MovieTag> tags;
        private String tagIds;
        private String desc;
        private int channelId;
        private List<MovieTag> typeList;
        private int year;
        private String area;
        /**
         * area and areaCn are separate strings; neither is derived from the other here.
         */
        private String areaCn;
        private String director;
        private String staror;
        private String subtitles;
        /** In the user's favourites. */
        private boolean marked;

        public String getName() {
            return name;
        }

        public String getCnName() {
            return cnName;
        }

        public String getTwName() {
            return twName;
        }

        public String getEnName() {
            return enName;
        }

        public String getLogoUrl() {
            return logoUrl;
        }

        public String getLogoUrl2() {
            return logoUrl2;
        }

        public Double getScore() {
            return score;
        }

        public int getEnding() {
            return ending;
        }

        public List<MovieTag> getTags() {
            return tags;
        }

        public String getTagIds() {
            return tagIds;
        }

        public String getDesc() {
            return desc;
        }

        public int getChannelId() {
            return channelId;
        }

        public List<MovieTag> getTypeList() {
            return typeList;
        }

        public int getYear() {
            return year;
        }

        public String getArea() {
            return area;
        }

        public String getAreaCn() {
            return areaCn;
        }

        public String getDirector() {
            return director;
        }

        public String getStaror() {
            return staror;
        }

        public String getSubtitles() {
            return subtitles;
        }

        public boolean isMarked() {
            return marked;
        }

        /**
         * The only setter; it changes the flag on this object only.
         */
        public void setMarked(boolean marked) {
            this.marked = marked;
        }

        /**
         * Prints only name, channelId, year and marked.
         */
        @Override
        public String toString() {
            return "MovieDetailData{name='" + name + "', channelId=" + channelId + ", year=" + year
                    + ", marked=" + marked + "}";
        }
    }

    /**
     * data is printed through MovieDetailData.toString, or as null.
     */
    @Override
    public String toString() {
        return "MovieDetailResponse{" +
                "data=" + data +
                ", code=" + code +
                ", msg='" + msg + '\'' +
                '}';
    }
}
