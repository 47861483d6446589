/*
 * Player back ends, including software and hardware IJK variants and an unknown fallback.
 */
package app.player;

public enum PlayerType {

    EXO_PLAYER,

    IJK_PLAYER_SOFT,

    SYSTEM_PLAYER,

    IJK_PLAYER_HARD,

    UNKNOWN_PLAYER

}
