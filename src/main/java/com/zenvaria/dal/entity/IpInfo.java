/*
 * Holds the location looked up for an IP address, with public fields set once by the constructor.
 */
package com.zenvaria.dal.entity;

import java.io.Serializable;

public class IpInfo implements Serializable {

    public String addr;
    public String country;
    public String province;
    public String city;

    public IpInfo(String addr, String country, String province, String city) {
        this.addr = addr;
        this.country = country;
        this.province = province;
        this.city = city;
    }

    public String getLocation() {
        // Joins with single spaces and has no null check: country "A", province null and city "B"
        // give "A null B".
        return country + " " + province + " " + city;
    }

    @Override
    public String toString() {
        return "IpEntity{" +
                "addr='" + addr + '\'' +
                ", country='" + country + '\'' +
                ", province='" + province + '\'' +
                ", city='" + city + '\'' +
                '}';
    }
}
