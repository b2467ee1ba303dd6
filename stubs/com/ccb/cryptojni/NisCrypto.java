/*
 * Stand-in for the vendor's JNI crypto library com.ccb.cryptojni, a library that cannot be had
 * here (its native code neither). The software library serves it.
 */
package com.ccb.cryptojni;

/**
 * The JNI library: the software library com.ccb.cryptosoftdean.NisCrypto does its work.
 */
public class NisCrypto extends com.ccb.cryptosoftdean.NisCrypto {
}
