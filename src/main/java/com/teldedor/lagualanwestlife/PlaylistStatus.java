/*
 * Lists every step the playlist service records: unknown, then the outcomes of loading, saving and
 * expanding.
 */
package com.teldedor.lagualanwestlife;

/**
 * What the playlist service did last; stored by name for the static status readers.
 */
enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    SAVING, SAVED, ERROR_SAVING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING
}
