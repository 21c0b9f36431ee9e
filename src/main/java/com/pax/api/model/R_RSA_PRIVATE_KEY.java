/*
 * Holds an RSA private key in CRT form as fixed-size byte arrays sized for the largest supported
 * key. It converts the key to and from a little-endian record. Both constructors allocate every
 * array at its maximum size, so the record is always the same length whatever uiBitLen says.
 * serialFromBuffer reads fields in the same order serialToBuffer writes them, so a round trip
 * keeps every byte.
 */
package com.pax.api.model;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Private key structure for R_RSA_PRIVATE_KEY.
 * 
 */

public class R_RSA_PRIVATE_KEY {
	/**
	 * The static final constants used here are compile-time constants, so they are already set
	 * even though they are declared further down.
	 */
	public R_RSA_PRIVATE_KEY() {
		aucModulus = new byte[MAX_RSA_MODULUS_LEN];
		aucPublicExponent = new byte[MAX_RSA_MODULUS_LEN];
		aucExponent = new byte[MAX_RSA_MODULUS_LEN];
		aucPrime = new byte[2][MAX_RSA_PRIME_LEN];
		aucPrimeExponent = new byte[2][MAX_RSA_PRIME_LEN];
		aucCoefficient = new byte[MAX_RSA_PRIME_LEN];
	}
	
	/* Length in bits of RSA modulus. */
	public short uiBitLen;

	/* Modulus. */
	public byte[] aucModulus;
	/**
	 * Public exponent, stored in a full modulus-length array.
	 */
	public byte[] aucPublicExponent;
	
	/* Private exponent. RSA Maximum Exponent Byte Length */

	public byte[] aucExponent;

	/* Prime factors. */
	public byte[][] aucPrime;

	/* CRT */
	public byte[][] aucPrimeExponent;

	/* Coefficient */
	public byte[] aucCoefficient;

	/**
	 * Largest key the arrays can hold, in bits.
	 */
	private final static int MAX_RSA_MODULUS_BITS = 2048;
	/**
	 * Rounds bits up to whole bytes: (2048 + 7) / 8 = 256.
	 */
	private final static int MAX_RSA_MODULUS_LEN = ((MAX_RSA_MODULUS_BITS + 7) / 8);
	/**
	 * Each prime holds about half the modulus bits: (2048 + 1) / 2 = 1024.
	 */
	private final static int MAX_RSA_PRIME_BITS = ((MAX_RSA_MODULUS_BITS + 1) / 2);
	/**
	 * (1024 + 7) / 8 = 128 bytes per prime, prime exponent and coefficient.
	 */
	private final static int MAX_RSA_PRIME_LEN = ((MAX_RSA_PRIME_BITS + 7) / 8);
	
	/**
	 * length is cast to short, so values above 32767 wrap to negative. Each input is copied
	 * left-aligned at offset 0, so shorter inputs leave trailing zeros, and inputs longer than
	 * their target array throw IndexOutOfBoundsException. prime and primeExp must each have at
	 * least two rows.
	 */
	public R_RSA_PRIVATE_KEY(int length, byte[] modulus, byte[] publicExp, byte[] privateExp, byte[][] prime,
			byte[][] primeExp, byte[] coefficient) {
		uiBitLen = (short) length;
		aucModulus = new byte[MAX_RSA_MODULUS_LEN];
		aucPublicExponent = new byte[MAX_RSA_MODULUS_LEN];
		aucExponent = new byte[MAX_RSA_MODULUS_LEN];
		aucPrime = new byte[2][MAX_RSA_PRIME_LEN];
		aucPrimeExponent = new byte[2][MAX_RSA_PRIME_LEN];
		aucCoefficient = new byte[MAX_RSA_PRIME_LEN];
		
		Arrays.fill(aucModulus, (byte)0);
        Arrays.fill(aucPublicExponent, (byte)0);
        Arrays.fill(aucExponent, (byte) 0);
        Arrays.fill(aucPrime[0], (byte) 0);
        Arrays.fill(aucPrime[1], (byte) 0);
        Arrays.fill(aucPrimeExponent[0], (byte) 0);
        Arrays.fill(aucPrimeExponent[1], (byte) 0);
        Arrays.fill(aucCoefficient, (byte) 0);
        
        System.arraycopy(modulus, 0, aucModulus, 0, modulus.length);
        System.arraycopy(publicExp, 0, aucPublicExponent, 0, publicExp.length);
        System.arraycopy(privateExp, 0, aucExponent, 0, privateExp.length);
        System.arraycopy(prime[0], 0, aucPrime[0], 0, prime[0].length);
        System.arraycopy(prime[1], 0, aucPrime[1], 0, prime[1].length);
        System.arraycopy(primeExp[0], 0, aucPrimeExponent[0], 0, primeExp[0].length);
        System.arraycopy(primeExp[1], 0, aucPrimeExponent[1], 0, primeExp[1].length);
        System.arraycopy(coefficient, 0, aucCoefficient, 0, coefficient.length);
	}

	/**
	 * Needs at least 1410 bytes: 2 for the bit length, 3 × 256 and 5 × 128. A shorter array throws
	 * BufferUnderflowException.
	 */
	public void serialFromBuffer(byte[] value) {
		ByteBuffer buffer = ByteBuffer.wrap(value);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		uiBitLen = buffer.getShort();
		buffer.get(aucModulus);
		buffer.get(aucPublicExponent);
		buffer.get(aucExponent);
		buffer.get(aucPrime[0]);
		buffer.get(aucPrime[1]);
		buffer.get(aucPrimeExponent[0]);
		buffer.get(aucPrimeExponent[1]);
		buffer.get(aucCoefficient);
	}

	/**
	 * Writes 2 + 768 + 640 = 1410 bytes, which fits the 2048-byte buffer. The flip then trims the
	 * result to exactly those 1410 bytes.
	 */
	public byte[] serialToBuffer() {
		ByteBuffer buffer = ByteBuffer.allocate(2048);
		buffer.clear();
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putShort(uiBitLen);
		buffer.put(aucModulus);
		buffer.put(aucPublicExponent);
		buffer.put(aucExponent);
		buffer.put(aucPrime[0]);
		buffer.put(aucPrime[1]);
		buffer.put(aucPrimeExponent[0]);
		buffer.put(aucPrimeExponent[1]);
		buffer.put(aucCoefficient);
		buffer.flip();
		byte[] temp = new byte[buffer.limit()];
		buffer.get(temp);
		return temp;
	}
}
