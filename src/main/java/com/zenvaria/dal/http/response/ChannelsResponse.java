/*
 * Response whose data is a list of ChannelBean entries. Each channel carries codes, a name, a URL,
 * a sort value, a selection flag and a nested list of ShowsBean entries. The selection flag and
 * sort are package-private, so classes in this package can set them directly as well as through
 * the accessors.
 */
package com.zenvaria.dal.http.response;

import java.io.Serializable;
import java.util.List;

public class ChannelsResponse extends BaseHttpResponse {
	
	private List<ChannelBean> data;
	
	public List<ChannelBean> getData() {
		return data;
	}
	public void setData(List<ChannelBean> data) {
		this.data = data;
	}

	@Override
	public String toString() {
		return "ChannelsResponse{" +
				"data=" + data +
				", code=" + code +
				", msg='" + msg + '\'' +
				'}';
	}

	/**
	 * One channel entry. The beans are plain holders: getters return the stored references and
	 * setters assign without copying.
	 */
	public static class ChannelBean implements Serializable {
		private String channelCode;
		private String channelName;
		private String code;
		/**
		 * Package-private and false by default. It is read by isSelect and written by setSelect.
		 */
		boolean isSelect;
		private String shareCode;
		private List<ShowsBean> shows;
		/**
		 * Package-private int, 0 until set; accessed through getSort and setSort or directly from
		 * this package.
		 */
		int sort;
		private String url;

		public String getChannelCode() {
            return this.channelCode;
        }

        public String getChannelName() {
            return this.channelName;
        }

        public String getCode() {
            return this.code;
        }

        public String getShareCode() {
            return this.shareCode;
        }

        public List<ShowsBean> getShows() {
            return this.shows;
        }

		public int getSort() {
			return this.sort;
		}

        public String getUrl() {
            return this.url;
        }

        public boolean isSelect() {
            return this.isSelect;
        }

        public void setChannelCode(String channelCode) {
            this.channelCode = channelCode;
        }

        public void setChannelName(String channelName) {
            this.channelName = channelName;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public void setSelect(boolean select) {
            this.isSelect = select;
        }

        public void setShareCode(String shareCode) {
            this.shareCode = shareCode;
        }

        public void setShows(List<ShowsBean> shows) {
            this.shows = shows;
        }

		public void setSort(int sort) {
			this.sort = sort;
		}

        public void setUrl(String url) {
            this.url = url;
        }

        /**
         * Prints only isSelect, channelCode, channelName and sort. code, shareCode, url and the
         * shows list are left out, so logs do not show them.
         */
        @Override
        public String toString() {
            return "ChannelBean{" +
                    "isSelect=" + isSelect +
                    ", channelCode='" + channelCode + '\'' +
                    ", channelName='" + channelName + '\'' +
                    ", sort=" + sort +
                    '}';
        }

        /**
         * One show under a channel: a name, a URL, a time string and an int type, all stored as
         * given.
         */
        public static class ShowsBean implements Serializable {

			private String showName;
			private String showUrl;
			private String time;
			/**
			 * An unset type reads as 0.
			 */
			private int type;

            public String getShowName() {
                return this.showName;
            }

            public String getShowUrl() {
                return this.showUrl;
            }

            public String getTime() {
                return this.time;
            }

			public int getType() {
				return this.type;
			}

			public void setShowName(String showName) {
				this.showName = showName;
			}

			public void setShowUrl(String showUrl) {
				this.showUrl = showUrl;
			}

			public void setTime(String time) {
				this.time = time;
			}

			public void setType(int type) {
				this.type = type;
			}

			/**
			 * time is not included in this output.
			 */
			@Override
            public String toString() {
                return "ShowsBean{" +
                        "showName='" + showName + '\'' +
                        ", showUrl='" + showUrl + '\'' +
                        ", type=" + type +
                        '}';
            }
        }
	}
}
