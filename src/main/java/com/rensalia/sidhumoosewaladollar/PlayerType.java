/*
 * A single-constant enum; STREAM is its only value.
 */
package com.rensalia.sidhumoosewaladollar;

/**
 * How the player gets its audio: STREAM plays a remote track from its url.
 */
public enum PlayerType {
    STREAM
}
