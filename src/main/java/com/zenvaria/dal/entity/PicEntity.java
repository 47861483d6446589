/*
 * Wraps a single picture string, set by the constructor and replaceable through setPic.
 */
package com.zenvaria.dal.entity;

import java.io.Serializable;

public class PicEntity implements Serializable {

    String pic;

    public PicEntity(String pic) {
        this.pic = pic;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }
}
