/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package com.zenvaria.bll.application.info;

public final class InfoHelper {
}
