package com.mivorio.dev230101.app214421;

/**
 * Latest state of the playlist manager's work, kept in its shared preferences and sent in its
 * broadcasts by name.
 */
public enum PlaylistStatus
{
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
