/*
 * Declares an empty final class with no fields, methods or constructor of its own.
 */
package com.zenvaria.fairy.util;

public final class ReserveUtils {
}
