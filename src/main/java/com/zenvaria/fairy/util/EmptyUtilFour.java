/*
 * Declares an empty final class with no members or behaviour.
 */
package com.zenvaria.fairy.util;

public final class EmptyUtilFour {
}
