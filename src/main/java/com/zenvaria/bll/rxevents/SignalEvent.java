/*
 * Serializable event type without fields; its class alone is the signal.
 */
package com.zenvaria.bll.rxevents;

import java.io.Serializable;

public class SignalEvent implements Serializable {
}
