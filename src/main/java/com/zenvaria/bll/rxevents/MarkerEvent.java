/*
 * Serializable event type with no fields; only its class carries meaning.
 */
package com.zenvaria.bll.rxevents;

import java.io.Serializable;

public class MarkerEvent implements Serializable {
}
