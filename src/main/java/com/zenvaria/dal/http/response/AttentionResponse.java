/*
 * Response body whose data is a list of AttentionEntity rows. code and msg come from
 * BaseHttpResponse, and toString prints all three.
 */
package com.zenvaria.dal.http.response;

import java.io.Serializable;
import java.util.List;

public class AttentionResponse extends BaseHttpResponse {

    private List<AttentionEntity> data;

    public List<AttentionEntity> getData() {
        return data;
    }

    public void setData(List<AttentionEntity> data) {
        this.data = data;
    }

    /**
     * Reads code and msg directly, because the base class declares them protected.
     */
    @Override
    public String toString() {
        return "AttentionResponse{" +
                "data=" + data +
                ", code=" + code +
                ", msg='" + msg + '\'' +
                '}';
    }

    /**
     * One row of the attention list: text content, an enabled flag, an id, a version code and
     * creation and update times, all stored as received.
     */
    public static class AttentionEntity implements Serializable {

        private String content;
        private String createTime;
        /**
         * Stored as an int rather than a boolean, so an unset value reads as 0.
         */
        private int enabled;
        private int id;
        private String updateTime;
        /**
         * Held as a String, so any comparison with a version number is left to the caller.
         */
        private String versionCode;

        public String getContent() {
            return content;
        }

        public String getCreateTime() {
            return createTime;
        }

        public int getEnabled() {
            return enabled;
        }

        public int getId() {
            return id;
        }

        public String getUpdateTime() {
            return updateTime;
        }

        public String getVersionCode() {
            return versionCode;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setCreateTime(String createTime) {
            this.createTime = createTime;
        }

        public void setEnabled(int enabled) {
            this.enabled = enabled;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setUpdateTime(String updateTime) {
            this.updateTime = updateTime;
        }

        public void setVersionCode(String versionCode) {
            this.versionCode = versionCode;
        }

        @Override
        public String toString() {
            return "AttentionEntit{" +
                    "content='" + content + '\'' +
                    ", createTime='" + createTime + '\'' +
                    ", enabled=" + enabled +
                    ", id=" + id +
                    ", updateTime='" + updateTime + '\'' +
                    ", versionCode='" + versionCode + '\'' +
                    '}';
        }
    }
}
