package com.zenvaria.support.util;

/**
 * Source of the key that RsaUtils.decryptWithStoredKey uses. The code keeps that key out of its
 * sources and the tree does not hold it, so asking for it fails.
 */
final class AptUtils {

    private AptUtils() {
    }

    static String getString1() {
        throw new IllegalStateException("the stored key is not part of the sources");
    }
}
