package com.midario.crypto;

/**
 * Marker for the keys and settings a cipher is initialised with.
 */
public interface CipherParameters {
}
