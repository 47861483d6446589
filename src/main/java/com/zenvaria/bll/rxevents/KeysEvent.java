/*
 * Serializable holder for one mutable keys string, set at construction.
 */
package com.zenvaria.bll.rxevents;

import java.io.Serializable;

public class KeysEvent implements Serializable {
    String keys;

    public KeysEvent(String keys) {
        this.keys = keys;
    }

    public String getKeys() {
        return keys;
    }

    public void setKeys(String keys) {
        this.keys = keys;
    }
}
