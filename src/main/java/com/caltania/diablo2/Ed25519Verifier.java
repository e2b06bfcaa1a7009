/*
 * Verifies Ed25519 signatures using BigInteger arithmetic on curve points held as four-element
 * arrays (X, Y, Z, T) in extended coordinates. The static initializer derives the field and curve
 * constants, then gets the base point by decoding y = 4/5. verify decodes the public key A and
 * checks that S lies below the group order. It hashes R, the key and the message with SHA-512 into
 * e, computes S·B + e·(−A) by double-and-add, and compares the encoding of that point byte for
 * byte with R. Inputs are never changed; decodePoint works on a clone.
 */
package com.caltania.diablo2;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Pure-Java Ed25519 signature verification using BigInteger, independent of
 * the platform's Ed25519 support.
 */
abstract class Ed25519Verifier {
    private static final BigInteger fieldPrime;
    private static final BigInteger groupOrder;
    private static final BigInteger curveD;
    private static final BigInteger curveD2;
    private static final BigInteger sqrtMinusOne;
    private static final BigInteger[] basePoint;
    private static final BigInteger[] identityPoint;

    static {
        BigInteger[] idPoint = new BigInteger[4];
        // p = 2^255 − 19.
        fieldPrime = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19));
        groupOrder = BigInteger.ONE.shiftLeft(252).add(new BigInteger("27742317777372353535851937790883648493"));
        // d = −121665 / 121666 mod p.
        curveD = BigInteger.valueOf(-121665).multiply(BigInteger.valueOf(121666).modInverse(fieldPrime)).mod(fieldPrime);
        // 2d, precomputed for pointAdd.
        curveD2 = curveD.shiftLeft(1).mod(fieldPrime);
        // 2^((p−1)/4) mod p, a square root of −1 used when the first candidate root in decodePoint
        // fails.
        sqrtMinusOne = BigInteger.valueOf(2).modPow(fieldPrime.subtract(BigInteger.ONE).shiftRight(2), fieldPrime);

        // With the sign bit clear, decoding this y picks the even x.
        BigInteger baseY = BigInteger.valueOf(4).multiply(BigInteger.valueOf(5).modInverse(fieldPrime)).mod(fieldPrime);
        basePoint = decodePoint(toLittleEndian32(baseY));

        // The identity point is (0, 1) with Z = 1 and T = 0.
        idPoint[0] = BigInteger.ZERO;
        idPoint[1] = BigInteger.ONE;
        idPoint[2] = BigInteger.ONE;
        idPoint[3] = BigInteger.ZERO;
        identityPoint = idPoint;
    }

    /**
     * toByteArray is big-endian and may carry a leading zero sign byte; after the reversal that
     * byte falls at index 32 or above and is dropped. For example 0x0102 gives out[0] = 0x02 and
     * out[1] = 0x01.
     */
    private static byte[] toLittleEndian32(BigInteger value) {
        byte[] bytes = value.toByteArray();
        byte[] out = new byte[32];
        for (int i = 0; i < bytes.length && i < 32; i++) {
            out[i] = bytes[bytes.length - 1 - i];
        }
        return out;
    }

    /**
     * Converts to affine form by dividing by Z, then stores the low bit of x in the top bit of
     * byte 31.
     */
    private static byte[] encodePoint(BigInteger[] point) {
        BigInteger zInv = point[2].modInverse(fieldPrime);
        BigInteger affineX = point[0].multiply(zInv).mod(fieldPrime);
        BigInteger affineY = point[1].multiply(zInv).mod(fieldPrime);
        byte[] out = toLittleEndian32(affineY);
        if (affineX.testBit(0)) {
            out[31] = (byte) (out[31] | 0x80);
        }
        return out;
    }

    /**
     * The extra most significant zero byte keeps the two's-complement BigInteger constructor from
     * reading a set top bit as negative.
     */
    private static BigInteger fromLittleEndian(byte[] bytes) {
        byte[] padded = new byte[bytes.length + 1];
        for (int i = 0; i < bytes.length; i++) {
            padded[bytes.length - i] = bytes[i];
        }
        return new BigInteger(padded);
    }

    /**
     * Double-and-add from the top bit down; a zero scalar returns the identity. Scalar 5 (binary
     * 101) goes P, then 2P, then 4P + P = 5P.
     */
    private static BigInteger[] scalarMultiply(BigInteger[] point, BigInteger scalar) {
        BigInteger[] result = identityPoint;
        for (int i = scalar.bitLength() - 1; i >= 0; i--) {
            result = pointAdd(result, result);
            if (scalar.testBit(i)) {
                result = pointAdd(result, point);
            }
        }
        return result;
    }

    private static BigInteger[] decodePoint(byte[] encoded) {
        byte[] copy = encoded.clone();
        boolean lsb = (copy[31] & 0x80) != 0;
        copy[31] = (byte) (copy[31] & 0x7F);
        BigInteger y = fromLittleEndian(copy);
        // A y that is not reduced below p is rejected.
        if (y.compareTo(fieldPrime) >= 0) {
            return null;
        }
        BigInteger y2 = y.multiply(y).mod(fieldPrime);
        BigInteger u = y2.subtract(BigInteger.ONE).mod(fieldPrime);
        BigInteger v = curveD.multiply(y2).add(BigInteger.ONE).mod(fieldPrime);
        BigInteger uv = u.multiply(v.modInverse(fieldPrime)).mod(fieldPrime);
        // The candidate root is x = (u/v)^((p+3)/8). If its square is not u/v it is multiplied by
        // √−1, and if it still fails the point does not exist.
        BigInteger x = uv.modPow(fieldPrime.add(BigInteger.valueOf(3)).shiftRight(3), fieldPrime);
        if (!x.multiply(x).mod(fieldPrime).equals(uv)) {
            x = x.multiply(sqrtMinusOne).mod(fieldPrime);
        }
        if (!x.multiply(x).mod(fieldPrime).equals(uv)) {
            return null;
        }
        // x = 0 has no odd twin, so a set sign bit with x = 0 is rejected.
        if (x.signum() == 0 && lsb) {
            return null;
        }
        if (x.testBit(0) != lsb) {
            x = fieldPrime.subtract(x);
        }
        // Returns extended coordinates with Z = 1 and T = x·y.
        return new BigInteger[] { x, y, BigInteger.ONE, x.multiply(y).mod(fieldPrime) };
    }

    /**
     * Adds two points in extended coordinates; scalarMultiply also uses it for doubling by passing
     * the same point twice.
     */
    private static BigInteger[] pointAdd(BigInteger[] p, BigInteger[] q) {
        BigInteger[] sum = new BigInteger[4];
        BigInteger t0 = p[1].subtract(p[0]).multiply(q[1].subtract(q[0])).mod(fieldPrime);
        BigInteger t1 = p[1].add(p[0]).multiply(q[1].add(q[0])).mod(fieldPrime);
        BigInteger t2 = p[3].multiply(curveD2).mod(fieldPrime).multiply(q[3]).mod(fieldPrime);
        BigInteger t3 = p[2].shiftLeft(1).multiply(q[2]).mod(fieldPrime);
        BigInteger t4 = t1.subtract(t0);
        BigInteger t5 = t3.subtract(t2);
        BigInteger t6 = t3.add(t2);
        BigInteger t7 = t1.add(t0);
        sum[0] = t4.multiply(t5).mod(fieldPrime);
        sum[1] = t6.multiply(t7).mod(fieldPrime);
        sum[2] = t5.multiply(t6).mod(fieldPrime);
        sum[3] = t4.multiply(t7).mod(fieldPrime);
        return sum;
    }

    /** Verifies an Ed25519 signature; false for malformed keys or signatures. */
    static boolean verify(byte[] publicKey, byte[] message, byte[] signature) {
        // The key must be 32 bytes and the signature 64 bytes, R followed by S.
        if (publicKey == null || signature == null || message == null
                || publicKey.length != 32 || signature.length != 64) {
            return false;
        }
        BigInteger[] ed25519PublicKey = decodePoint(publicKey);
        if (ed25519PublicKey == null) {
            return false;
        }
        byte[] signatureR = Arrays.copyOfRange(signature, 0, 32);
        BigInteger signatureS = fromLittleEndian(Arrays.copyOfRange(signature, 32, 64));
        // S must be below the group order.
        if (signatureS.compareTo(groupOrder) >= 0) {
            return false;
        }
        BigInteger scalarE;
        try {
            // e = SHA-512(R ‖ A ‖ message) read little-endian and reduced mod the group order; the
            // update order is required.
            MessageDigest sha512 = MessageDigest.getInstance("SHA-512");
            sha512.update(signatureR);
            sha512.update(publicKey);
            scalarE = fromLittleEndian(sha512.digest(message)).mod(groupOrder);
        } catch (NoSuchAlgorithmException ignored) {
            return false;
        }

        // −A negates x and T and keeps Y and Z.
        BigInteger[] negPublicKey = new BigInteger[] {
                fieldPrime.subtract(ed25519PublicKey[0]).mod(fieldPrime),
                ed25519PublicKey[1],
                ed25519PublicKey[2],
                fieldPrime.subtract(ed25519PublicKey[3]).mod(fieldPrime)
        };
        // S·B − e·A must encode to exactly the bytes of R.
        byte[] valueRCheck = encodePoint(pointAdd(scalarMultiply(basePoint, signatureS),
                scalarMultiply(negPublicKey, scalarE)));
        return Arrays.equals(valueRCheck, signatureR);
    }
}
