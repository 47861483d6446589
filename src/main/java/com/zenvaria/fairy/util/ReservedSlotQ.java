/*
 * An empty final class with no fields, constructors or methods.
 */
package com.zenvaria.fairy.util;

public final class ReservedSlotQ {
}
