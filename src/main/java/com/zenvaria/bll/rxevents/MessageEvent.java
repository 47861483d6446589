/*
 * Serializable event carrying one event string, given at construction and replaceable through its
 * setter.
 */
package com.zenvaria.bll.rxevents;

import java.io.Serializable;

public class MessageEvent implements Serializable {
    private String event;

    public MessageEvent(String event) {
        this.event = event;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }
}
