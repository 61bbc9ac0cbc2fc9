package com.quavelio.souqy;

/**
 * How tracks reach the player; this app only streams them.
 */
public enum PlayerType {
    STREAM
}
