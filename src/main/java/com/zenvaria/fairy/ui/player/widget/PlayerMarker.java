/*
 * Declares an empty final class with no fields, methods or behavior.
 */
package com.zenvaria.fairy.ui.player.widget;

public final class PlayerMarker {
}
