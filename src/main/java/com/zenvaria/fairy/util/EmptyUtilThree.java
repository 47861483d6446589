/*
 * Declares an empty public class with only a no-argument constructor.
 */
package com.zenvaria.fairy.util;

public class EmptyUtilThree {
    public EmptyUtilThree() {
    }
}
