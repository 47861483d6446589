/*
 * Video scaling choices: two fixed aspect ratios, stretch, centring, crop, unknown.
 */
package app.player;

public enum ScaleMode {

    T16_9,

    T4_3,

    STRETCH,

    CENTER,

    CENTER_CROP,

    UNKNOWN_TYPE

}
