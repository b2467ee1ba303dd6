/*
 * Stand-in for the vendor's device API com.ccb.crypto, a library that cannot be had here.
 */
package com.ccb.crypto;

/**
 * The running state of a multi-part digest; the library that starts it keeps its state
 * in a subclass.
 */
public class HashCtx {
}
