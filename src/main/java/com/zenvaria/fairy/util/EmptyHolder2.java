/*
 * Declares a final class with no fields, methods or state.
 */
package com.zenvaria.fairy.util;

public final class EmptyHolder2 {
}
