/*
 * Response whose data holds a count, a max and a list of Device entries, each with an id, MAC,
 * model, last-use time and expiry time.
 */
package com.zenvaria.dal.http.response;

import java.util.List;

/**
 * The sub-devices of this licence.
 */
public class DeviceListResponse extends BaseHttpResponse {

    private DeviceListData data;

    public DeviceListData getData() {
        return data;
    }

    /**
     * The ints read as 0 and the list as null when never assigned, so getList may return null.
     */
    public static class DeviceListData {
        private int count;
        private int max;
        private List<Device> list;

        public int getCount() {
            return count;
        }

        public int getMax() {
            return max;
        }

        public List<Device> getList() {
            return list;
        }
    }

    public static class Device {
        private long deviceId;
        private String mac;
        private String model;
        /** Milliseconds since the epoch, 0 when unknown. */
        private long lastUseTime;
        /**
         * Its unit is not fixed by this class, unlike lastUseTime.
         */
        private long expireTime;

        public long getDeviceId() {
            return deviceId;
        }

        public String getMac() {
            return mac;
        }

        public String getModel() {
            return model;
        }

        public long getLastUseTime() {
            return lastUseTime;
        }

        public long getExpireTime() {
            return expireTime;
        }
    }

    /**
     * Prints only the inherited code and msg, not data.
     */
    @Override
    public String toString() {
        return "DeviceListResponse{" +
                "code=" + code +
                ", msg='" + msg + '\'' +
                '}';
    }
}
