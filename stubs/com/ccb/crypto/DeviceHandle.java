/*
 * Stand-in for the vendor's device API com.ccb.crypto, a library that cannot be had here.
 */
package com.ccb.crypto;

/** A session opened on a device. */
public class DeviceHandle {
}
