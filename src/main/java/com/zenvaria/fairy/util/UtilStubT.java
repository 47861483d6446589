/*
 * Declares an empty final class with no fields or methods.
 */
package com.zenvaria.fairy.util;

public final class UtilStubT {
}
