/*
 * Two playback states that choose which button the media notification shows.
 */
package com.selnetor.bible_companion;

public enum PlaybackState {
    PLAYING,
    PAUSED
}
