/*
 * Serializable holder of device identifiers, a common-params string and a width and height, filled
 * through plain setters. Every field is a String or an int, so the whole object serializes as is;
 * adding a field of a type that is not serializable would make serialization fail.
 */
package app.device;

import java.io.Serializable;

/**
 * 设备信息
 */
public class DeviceInfo implements Serializable {
    /**
     * 设备id
     */
    private String deviceId;
    private String uuId;
    private String vid;
    private String pushDeviceToken;
    private String commonParams;
    /**
     * Width and height stay 0 until set, and nothing here rejects negative values.
     */
    private int width;
    private int height;

    public String getCommonParams() {
        return commonParams;
    }

    public void setCommonParams(String commonParams) {
        this.commonParams = commonParams;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getPushDeviceToken() {
        return pushDeviceToken;
    }

    public void setPushDeviceToken(String pushDeviceToken) {
        this.pushDeviceToken = pushDeviceToken;
    }

    public String getUuId() {
        return uuId;
    }

    public void setUuId(String uuId) {
        this.uuId = uuId;
    }

    public String getVid() {
        return vid;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
