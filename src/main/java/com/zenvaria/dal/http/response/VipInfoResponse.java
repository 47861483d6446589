/*
 * Response whose data holds a VIP expiry time in epoch milliseconds and two day counts, dayCount
 * and addDays.
 */
package com.zenvaria.dal.http.response;

public class VipInfoResponse extends BaseHttpResponse {

    private VipInfo data;

    public VipInfo getData() {
        return data;
    }

    /**
     * All fields are primitives, so a value never assigned reads as 0; the getters are the only
     * access.
     */
    public static class VipInfo {
        /** Milliseconds since the epoch. */
        private long expireTime;
        private int dayCount;
        private int addDays;

        public long getExpireTime() {
            return expireTime;
        }

        public int getDayCount() {
            return dayCount;
        }

        public int getAddDays() {
            return addDays;
        }

        @Override
        public String toString() {
            return "VipInfo{expireTime=" + expireTime + ", dayCount=" + dayCount + ", addDays=" + addDays + "}";
        }
    }

    /**
     * Prints data through VipInfo.toString, or as null.
     */
    @Override
    public String toString() {
        return "VipInfoResponse{" +
                "data=" + data +
                ", code=" + code +
                ", msg='" + msg + '\'' +
                '}';
    }
}
