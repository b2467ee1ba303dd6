/*
 * Stand-in for the vendor's device API com.ccb.crypto, a library that cannot be had here.
 */
package com.ccb.crypto;

/**
 * A cryptographic device. Algorithm codes are the NIS_ALGO_* values; keyIndex > 0 names a key
 * stored on the device, 0 the key passed in. Every method throws CryptoException on failure.
 */
public interface CipherInterface {
	DeviceHandle openSession(String ip, int port, int timeout) throws CryptoException;

	void closeSession(DeviceHandle h) throws CryptoException;

	byte[] generateTrueRandData(DeviceHandle h, int len) throws CryptoException;

	byte[] symEncrypt(DeviceHandle h, int keyType, int alg, int keyIndex, byte[] key, byte[] iv,
			byte[] data) throws CryptoException;

	byte[] symDerypt(DeviceHandle h, int keyType, int alg, int keyIndex, byte[] key, byte[] iv,
			byte[] data) throws CryptoException;

	SymCtx symmetricInit(DeviceHandle h, int encFlag, int keyType, int alg, int keyIndex, byte[] key,
			byte[] iv) throws CryptoException;

	byte[] symmetricUpdate(DeviceHandle h, SymCtx ctx, byte[] data) throws CryptoException;

	byte[] symmetricFinal(DeviceHandle h, SymCtx ctx, byte[] data) throws CryptoException;

	byte[] digest(DeviceHandle h, int alg, byte[] data) throws CryptoException;

	HashCtx digestInit(DeviceHandle h, int alg) throws CryptoException;

	void digestUpdate(DeviceHandle h, HashCtx ctx, byte[] data) throws CryptoException;

	byte[] digestFinal(DeviceHandle h, HashCtx ctx) throws CryptoException;

	SM3Ctx sm3Init(DeviceHandle h, int idFlag, byte[] id, int keyIndex, int n, SM2PublicKey pub)
			throws CryptoException;

	void sm3Update(DeviceHandle h, SM3Ctx ctx, byte[] data) throws CryptoException;

	byte[] sm3Final(DeviceHandle h, SM3Ctx ctx) throws CryptoException;

	byte[] mac(DeviceHandle h, int alg, byte[] key, byte[] iv, byte[] data) throws CryptoException;

	MacCtx macInit(DeviceHandle h, int alg, byte[] key, byte[] iv) throws CryptoException;

	void macUpdate(DeviceHandle h, MacCtx ctx, byte[] data) throws CryptoException;

	byte[] macFinal(DeviceHandle h, MacCtx ctx) throws CryptoException;

	RSAKeyPair generateRSAKey(DeviceHandle h, int bits) throws CryptoException;

	byte[] rsaPublicKeyEncrypt(DeviceHandle h, int keyIndex, RSAPublicKey key, byte[] data)
			throws CryptoException;

	byte[] rsaPrivateKeyDecrypt(DeviceHandle h, int keyIndex, RSAPrivateKey key, byte[] data)
			throws CryptoException;

	byte[] rsaPrivateKeyEncrypt(DeviceHandle h, int keyIndex, RSAPrivateKey key, byte[] data)
			throws CryptoException;

	byte[] rsaPublicKeyDecrypt(DeviceHandle h, int keyIndex, RSAPublicKey key, byte[] data)
			throws CryptoException;

	byte[] rsaSign(DeviceHandle h, int keyIndex, int digestAlg, RSAPrivateKey key, byte[] data)
			throws CryptoException;

	SM2KeyPair generateSM2Key(DeviceHandle h) throws CryptoException;

	SM2Cipher sm2PublicKeyEncrypt(DeviceHandle h, int keyIndex, SM2PublicKey key, byte[] data)
			throws CryptoException;

	byte[] sm2PrivateKeyDecrypt(DeviceHandle h, int keyIndex, SM2PrivateKey key, SM2Cipher cipher)
			throws CryptoException;

	SM2Sign sm2Sign(DeviceHandle h, int alg, int keyIndex, SM2PrivateKey key, byte[] data)
			throws CryptoException;

	boolean sm2Verify(DeviceHandle h, int alg, int keyIndex, SM2PublicKey key, byte[] data,
			SM2Sign sign) throws CryptoException;

	void importSymmetricKey(DeviceHandle h, int keyIndex, byte[] key, int keyType)
			throws CryptoException;

	void importRSAKey(DeviceHandle h, int keyIndex, RSAPublicKey pub, RSAPrivateKey pri)
			throws CryptoException;

	void importSM2Key(DeviceHandle h, int keyIndex, SM2PublicKey pub, SM2PrivateKey pri)
			throws CryptoException;

	RSAPublicKey exportRSAPublicKey(DeviceHandle h, int keyIndex) throws CryptoException;

	SM2PublicKey exportSM2PublicKey(DeviceHandle h, int keyIndex) throws CryptoException;
}
