/*
 * Response whose data is a single ChangeCodeBean holding a change code and a timestamp string, on
 * top of the inherited code and msg.
 */
package com.zenvaria.dal.http.response;

import java.io.Serializable;

public class ChangeCodeResponse extends BaseHttpResponse {

    private ChangeCodeBean data;

    public ChangeCodeBean getData() {
        return data;
    }

    public void setData(ChangeCodeBean data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "ChangeCodeResponse{" +
                "data=" + data +
                ", code=" + code +
                ", msg='" + msg + '\'' +
                '}';
    }

    /**
     * Both values are kept as Strings exactly as received; ts is not parsed into a time.
     */
    public static class ChangeCodeBean implements Serializable {

        private String changeCode;
        private String ts;

        public String getChangeCode() {
            return changeCode;
        }

        public String getTs() {
            return ts;
        }

        public void setChangeCode(String changeCode) {
            this.changeCode = changeCode;
        }

        public void setTs(String ts) {
            this.ts = ts;
        }

        @Override
        public String toString() {
            // The printed label is DataBean rather than the class name, which matters when
            // searching logs for this output.
            return "DataBean{" +
                    "changeCode='" + changeCode + '\'' +
                    ", ts='" + ts + '\'' +
                    '}';
        }
    }
}
