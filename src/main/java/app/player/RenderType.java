/*
 * Kinds of view a player can render into, or unknown.
 */
package app.player;

public enum RenderType {

    UNKNOWN_VIEW,

    SURFACE_VIEW,

    TEXTURE_VIEW

}
