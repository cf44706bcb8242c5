package com.prinetra.pj;

/**
 * Status of the playlist handled by {@link PlaylistManager}. The names are stored in shared
 * preferences, so renaming a constant breaks the status values already stored.
 */
enum PlaylistStatus {
    /**
     * Only names are stored, so constants may be reordered or added, but not renamed.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
