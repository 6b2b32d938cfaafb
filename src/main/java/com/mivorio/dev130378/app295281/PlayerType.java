/*
 * STREAM is its only value, so code switching on it has one case.
 */
package com.mivorio.dev130378.app295281;

/**
 * How the screens play their tracks.
 */
public enum PlayerType {
    STREAM
}
