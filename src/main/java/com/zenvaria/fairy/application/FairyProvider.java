/*
 * Plain FileProvider subclass that adds no code of its own.
 */
package com.zenvaria.fairy.application;

import android.support.v4.content.FileProvider;

public class FairyProvider extends FileProvider {
}
