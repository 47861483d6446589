package com.zenvaria.fairy.util;

/**
 * 占位空类。
 */
public final class Placeholder {
}
