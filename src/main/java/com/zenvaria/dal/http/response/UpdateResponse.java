/*
 * Response carrying one UpdateInfo: version code and name, update type, a main URL plus mirrors,
 * the expected SHA-256 and file size, test-channel and enable flags, detail text and the source
 * that answered. Every field, data included, has a setter, so the object can be built in code, and
 * getOrderedUrls merges the download addresses into one list.
 */
package com.zenvaria.dal.http.response;

import java.util.ArrayList;
import java.util.List;

/**
 * A newer version on offer, built by UpdateChecker from update.json.
 */
public class UpdateResponse extends BaseHttpResponse {

    private UpdateInfo data;

    public UpdateInfo getData() {
        return data;
    }

    public void setData(UpdateInfo data) {
        this.data = data;
    }

    public static class UpdateInfo {
        private int versionCode;
        private String versionName;
        /** 0 = forced, 1 = optional. */
        private int updateType;
        private String updateUrl;
        /**
         * Read through getMirrorUrls and written through setMirrors.
         */
        private List<String> mirrors;
        private String sha256;
        /**
         * A plain long, so it reads 0 when never set.
         */
        private long fileSize;
        private boolean testChannel;
        private String detailInfo;
        private int enable;
        /** Which update source answered. */
        private String source;

        public int getVersionCode() {
            return versionCode;
        }

        public void setVersionCode(int versionCode) {
            this.versionCode = versionCode;
        }

        public String getVersionName() {
            return versionName;
        }

        public void setVersionName(String versionName) {
            this.versionName = versionName;
        }

        public int getUpdateType() {
            return updateType;
        }

        public void setUpdateType(int updateType) {
            this.updateType = updateType;
        }

        public String getUpdateUrl() {
            return updateUrl;
        }

        public void setUpdateUrl(String updateUrl) {
            this.updateUrl = updateUrl;
        }

        public List<String> getMirrorUrls() {
            return mirrors;
        }

        public void setMirrors(List<String> mirrors) {
            this.mirrors = mirrors;
        }

        /** The main URL first, then the other mirrors, each once. */
        public List<String> getOrderedUrls() {
            // Always a new list, never null; with neither updateUrl nor mirrors set, it is empty.
            List<String> urls = new ArrayList<>();
            // The main URL, when set, always comes first, so anything that walks the list in order
            // reaches it before any mirror.
            if (updateUrl != null) urls.add(updateUrl);
            if (mirrors != null) {
                for (String url : mirrors) {
                    // Null entries are skipped and duplicates are dropped by equals; for example,
                    // updateUrl "a" with mirrors ["b", null, "a", "b"] yields ["a", "b"].
                    if (url != null && !urls.contains(url)) urls.add(url);
                }
            }
            return urls;
        }

        public String getSha256() {
            return sha256;
        }

        public void setSha256(String sha256) {
            this.sha256 = sha256;
        }

        public long getFileSize() {
            return fileSize;
        }

        public void setFileSize(long fileSize) {
            this.fileSize = fileSize;
        }

        public boolean isTestChannel() {
            return testChannel;
        }

        public void setTestChannel(boolean testChannel) {
            this.testChannel = testChannel;
        }

        public String getDetailInfo() {
            return detailInfo;
        }

        public void setDetailInfo(String detailInfo) {
            this.detailInfo = detailInfo;
        }

        public void setEnable(int enable) {
            this.enable = enable;
        }

        public String getSource() {
            return source;
        }

        public void setSource(String source) {
            this.source = source;
        }

        /**
         * Prints version code and name, update type, main URL and source; mirrors, hash and size
         * are left out.
         */
        @Override
        public String toString() {
            return "UpdateInfo{versionCode=" + versionCode + ", versionName='" + versionName + "', updateType="
                    + updateType + ", updateUrl='" + updateUrl + "', source='" + source + "'}";
        }
    }

    @Override
    public String toString() {
        return "UpdateResponse{" +
                "data=" + data +
                ", code=" + code +
                ", msg='" + msg + '\'' +
                '}';
    }
}
