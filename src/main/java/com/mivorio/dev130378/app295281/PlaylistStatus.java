/*
 * Lists the load, expand and save stages with their outcomes, plus UNKNOWN. Values are parsed back
 * with valueOf, so renaming a constant breaks stored names.
 */
package com.mivorio.dev130378.app295281;

/**
 * The state of a station's playlist manager, stored by name in its shared preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
