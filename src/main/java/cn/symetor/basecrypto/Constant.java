/*
 * Shared numeric codes, with no methods. Within each NIS_ALGO_ group every value is a distinct
 * single bit, except HASH_SM3_PID. Codes repeat across groups, e.g. NIS_ALGO_DES_ECB,
 * NIS_ALGO_RSA_PUBLIC_KEY_RAW and NIS_ALGO_HASH_MD5 all equal 1, so a value has meaning only
 * together with its group.
 */
package cn.symetor.basecrypto;

public class Constant
{
	  /**
	   * These codes also overlap one another: Hsm and PubOperation are both 3.
	   */
	  public final static int PlainMaxDatablockLen = 4096;
	  public final static int ENC = 0;
	  public final static int DEC = 1;
	  public final static int PubOperation = 3;
	  public final static int PriOperation = 4;
	  public final static int Hsm = 3;
	  public final static int Jni = 2;
	  public final static int Soft = 1;
	  /**
	   * Cipher flags: 1, 2, 16, 32, 256, 512, 65536, 131072, 1048576 and 2097152, each ECB and CBC
	   * pair using neighbouring bits.
	   */
	  public final static int NIS_ALGO_DES_ECB = 1;
	  public final static int NIS_ALGO_DES_CBC = 2;
	  public final static int NIS_ALGO_3DES_ECB = 16;
	  public final static int NIS_ALGO_3DES_CBC = 32;
	  public final static int NIS_ALGO_AES_ECB = 256;
	  public final static int NIS_ALGO_AES_CBC = 512;
	  public final static int NIS_ALGO_IDEA_ECB = 65536;
	  public final static int NIS_ALGO_IDEA_CBC = 131072;
	  public final static int NIS_ALGO_SMS4_ECB = 1048576;
	  public final static int NIS_ALGO_SMS4_CBC = 2097152;
	  /**
	   * The raw, PKCS1, sign and verify flags run as powers of two from 1 to 2097152 with no
	   * repeats, so any set of them fits in one int.
	   */
	  public final static int NIS_ALGO_RSA_PUBLIC_KEY_RAW = 1;
	  public final static int NIS_ALGO_RSA_PRIVATE_KEY_RAW = 2;
	  public final static int NIS_ALGO_RSA_PUBLIC_KEY_ENC_PKCS1 = 16;
	  public final static int NIS_ALGO_RSA_PUBLIC_KEY_DEC_PKCS1 = 32;
	  public final static int NIS_ALGO_RSA_PRIVATE_KEY_ENC_PKCS1 = 64;
	  public final static int NIS_ALGO_RSA_PRIVATE_KEY_DEC_PKCS1 = 128;
	  public final static int NIS_ALGO_RSA_PRIVATE_KEY_SIGN_WITH_MD5 = 256;
	  public final static int NIS_ALGO_RSA_PRIVATE_KEY_SIGN_WITH_SHA1 = 512;
	  public final static int NIS_ALGO_RSA_PUBLIC_KEY_VERIFY_WITH_MD5 = 1024;
	  public final static int NIS_ALGO_RSA_PUBLIC_KEY_VERIFY_WITH_SHA1 = 2048;
	  public final static int NIS_ALGO_SM2_PRIVATE_KEY_SIGN_WITH_SHA256 = 4096;
	  public final static int NIS_ALGO_SM2_PRIVATE_KEY_SIGN_WITH_SM3 = 8192;
	  public final static int NIS_ALGO_SM2_PUBLIC_KEY_VERIFY_WITH_SHA256 = 16384;
	  public final static int NIS_ALGO_SM2_PUBLIC_KEY_VERIFY_WITH_SM3 = 32768;
	  public final static int NIS_ALGO_RSA_PRIVATE_KEY_SIGN_WITH_SHA256 = 65536;
	  public final static int NIS_ALGO_RSA_PRIVATE_KEY_SIGN_WITH_SHA384 = 131072;
	  public final static int NIS_ALGO_RSA_PUBLIC_KEY_VERIFY_WITH_SHA256 = 262144;
	  public final static int NIS_ALGO_RSA_PUBLIC_KEY_VERIFY_WITH_SHA384 = 524288;
	  public final static int NIS_ALGO_RSA_PRIVATE_KEY_SIGN_WITH_SHA512 = 1048576;
	  public final static int NIS_ALGO_RSA_PUBLIC_KEY_VERIFY_WITH_SHA512 = 2097152;
	  /**
	   * Hash flags are the single bits 1 to 32, so a mask test on one of them finds it in a
	   * combined value.
	   */
	  public final static int NIS_ALGO_HASH_MD5 = 1;
	  public final static int NIS_ALGO_HASH_SHA1 = 2;
	  public final static int NIS_ALGO_HASH_SHA256 = 4;
	  public final static int NIS_ALGO_HASH_SHA384 = 8;
	  public final static int NIS_ALGO_HASH_SHA512 = 16;
	  public final static int NIS_ALGO_HASH_SM3 = 32;
	  /**
	   * 33 is not a single bit: it is 32 | 1, so a mask test with HASH_SM3 or with HASH_MD5 also
	   * matches it.
	   */
	  public final static int NIS_ALGO_HASH_SM3_PID = 33;
	  /**
	   * The MAC flags use separate bits, 1, 2, 64, 128, 256 and 512, which again repeat values
	   * from other groups.
	   */
	  public final static int NIS_ALGO_MAC_MD5 = 1;
	  public final static int NIS_ALGO_MAC_SHA1 = 2;
	  public final static int NIS_ALGO_MAC_SHA256 = 64;
	  public final static int NIS_ALGO_MAC_SHA384 = 128;
	  public final static int NIS_ALGO_MAC_SHA512 = 256;
	  public final static int NIS_ALGO_MAC_SM3 = 512;

	  /**
	   * In this second set, value / 65536 is the same within a family: 1 for cipher modes, 2 for
	   * key types, 3 for key-with-hash pairs, 4 for MAC and HMAC, and 5 for hashes. Each CBC value
	   * is its ECB value plus 256, e.g. DES_64_ECB 69633 and DES_64_CBC 69889.
	   */
	  public final static int DES_64_ECB = 69633;
	  public final static int DES_64_CBC = 69889;
	  public final static int DES3_128_ECB = 69634;
	  public final static int DES3_128_CBC = 69890;
	  public final static int DES3_192_ECB = 69635;
	  public final static int DES3_192_CBC = 69891;
	  public final static int AES_128_ECB = 69636;
	  public final static int AES_128_CBC = 69892;
	  public final static int AES_192_ECB = 69637;
	  public final static int AES_192_CBC = 69893;
	  public final static int AES_256_ECB = 69638;
	  public final static int AES_256_CBC = 69894;
	  public final static int IDEA_128_ECB = 69639;
	  public final static int IDEA_128_CBC = 69895;
	  public final static int SM1_128_ECB = 69640;
	  public final static int SM1_128_CBC = 69896;
	  public final static int SM4_128_ECB = 69641;
	  public final static int SM4_128_CBC = 69897;
	  /**
	   * RSA_KEY is 131073 and SM2_KEY is 131074, so the two differ only in the low bits.
	   */
	  public final static int RSA_KEY = 131073;
	  public final static int SM2_KEY = 131074;
	  /**
	   * These run consecutively from 196609 to 196615, one step per hash choice.
	   */
	  public final static int RSA_KEY_WITH_MD5 = 196609;
	  public final static int RSA_KEY_WITH_SHA1 = 196610;
	  public final static int RSA_KEY_WITH_SHA256 = 196611;
	  public final static int RSA_KEY_WITH_SHA384 = 196612;
	  public final static int RSA_KEY_WITH_SHA512 = 196613;
	  public final static int SM2_KEY_WITH_SM3 = 196614;
	  public final static int SM2_KEY_WITH_SM3_PID = 196615;
	  /**
	   * Each MAC value equals the matching cipher's CBC value plus 196608, e.g. DES_64_CBC 69889
	   * gives 266497 and SM4_128_CBC 69897 gives 266505, which is why 266503 is skipped.
	   */
	  public final static int MAC_DES_CBC = 266497;
	  public final static int MAC_3DES128_CBC = 266498;
	  public final static int MAC_3DES192_CBC = 266499;
	  public final static int MAC_AES128_CBC = 266500;
	  public final static int MAC_AES192_CBC = 266501;
	  public final static int MAC_AES256_CBC = 266502;
	  public final static int MAC_SM1_CBC = 266504;
	  public final static int MAC_SM4_CBC = 266505;
	  /**
	   * HMAC codes share family 4 with the MAC codes but start at the bottom of that range.
	   */
	  public final static int HMAC_MD5 = 262145;
	  public final static int HMAC_SHA1 = 262146;
	  /**
	   * The hash codes count up from 327681 in the same order as the hash names of the signature
	   * pairs.
	   */
	  public final static int HASH_MD5 = 327681;
	  public final static int HASH_SHA1 = 327682;
	  public final static int HASH_SHA256 = 327683;
	  public final static int HASH_SHA384 = 327684;
	  public final static int HASH_SHA512 = 327685;
	  public final static int HASH_SM3 = 327686;

	  /**
	   * These arrays are static but not final, and every reader gets the same instance, so a write
	   * to any element is seen by all code that uses it.
	   */
	  public static byte[] MD5_DIGEST_INFO = { 48, 32, 48, 12, 6, 8, 42, -122, 72, -122, -9, 13, 2, 5, 5, 0, 4, 16 };

	  public static byte[] SHA1_DIGEST_INFO = { 48, 33, 48, 9, 6, 5, 43, 14, 3, 2, 26, 5, 0, 4, 20 };
	  public static byte[] SHA256_DIGEST_INFO = { 48, 49, 48, 13, 6, 9, 96, -122, 72, 1, 101, 3, 4, 2, 1, 5, 0, 4, 32 };
	  public static byte[] SHA384_DIGEST_INFO = { 48, 65, 48, 13, 6, 9, 96, -122, 72, 1, 101, 3, 4, 2, 2, 5, 0, 4, 48 };
	  public static byte[] SHA512_DIGEST_INFO = { 48, 81, 48, 13, 6, 9, 96, -122, 72, 1, 101, 3, 4, 2, 3, 5, 0, 4, 64 };
}
