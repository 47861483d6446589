/*
 * Serializable event with no fields, so only its type distinguishes it.
 */
package com.zenvaria.bll.rxevents;

import java.io.Serializable;

public class PlainEvent implements Serializable {
}
