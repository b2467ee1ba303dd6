// Stand-in for the vendor's SM2 library (com.datech), which cannot be had here; BouncyCastle does the
// curve arithmetic and SM3.
package com.datech.crypto.adv;

import java.math.BigInteger;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECPoint;

public class Asymmetric {
	/** SM2 on the curve sm2p256v1 (GM/T 0003). */
	public static class SM2 {
		private static final X9ECParameters CURVE = GMNamedCurves.getByName("sm2p256v1");

		/** Z = SM3(ENTL || id || a || b || xG || yG || x || y); x and y are 32 bytes each. */
		public byte[] SM2GenerateZ(byte[] id, byte[] x, byte[] y) {
			int entl = id.length * 8;
			return sm3(new byte[] { (byte) (entl >> 8), (byte) entl }, id,
					CURVE.getCurve().getA().getEncoded(), CURVE.getCurve().getB().getEncoded(),
					CURVE.getG().getAffineXCoord().getEncoded(), CURVE.getG().getAffineYCoord().getEncoded(), x, y);
		}

		/** Verifies rs (r || s, 32 bytes each) over e = SM3(z || plain) with the key point 04 || x || y. */
		public boolean SM2Verify(byte[] plain, byte[] rs, byte[] point, byte[] z) {
			BigInteger n = CURVE.getN();
			BigInteger r = new BigInteger(1, java.util.Arrays.copyOfRange(rs, 0, 32));
			BigInteger s = new BigInteger(1, java.util.Arrays.copyOfRange(rs, 32, 64));
			if (r.signum() == 0 || r.compareTo(n) >= 0 || s.signum() == 0 || s.compareTo(n) >= 0) {
				return false;
			}
			BigInteger t = r.add(s).mod(n);
			if (t.signum() == 0) {
				return false;
			}
			ECPoint q = CURVE.getCurve().decodePoint(point);
			ECPoint p = ECAlgorithms.sumOfTwoMultiplies(CURVE.getG(), s, q, t).normalize();
			if (p.isInfinity()) {
				return false;
			}
			BigInteger e = new BigInteger(1, sm3(z, plain));
			return e.add(p.getAffineXCoord().toBigInteger()).mod(n).equals(r);
		}

		private static byte[] sm3(byte[]... parts) {
			SM3Digest digest = new SM3Digest();
			for (byte[] part : parts) {
				digest.update(part, 0, part.length);
			}
			byte[] out = new byte[digest.getDigestSize()];
			digest.doFinal(out, 0);
			return out;
		}
	}
}
