/*
 * States a playlist manager reports while loading, expanding and saving a playlist, with separate
 * error and cancelled outcomes for each step.
 */
package com.rensalia.sidhumoosewaladollar;

/**
 * The state of a screen's playlist manager. The managers persist and broadcast it by name(), so the
 * constant names are part of the stored data.
 */
public enum PlaylistStatus {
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
