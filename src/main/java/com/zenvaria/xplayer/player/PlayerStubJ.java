/*
 * Empty final class with no fields, methods or constructors declared.
 */
package com.zenvaria.xplayer.player;

public final class PlayerStubJ { }
