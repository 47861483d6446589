/*
 * Declares an empty final class with no members.
 */
package com.zenvaria.fairy.util;

public final class EmptyHolder {
}
