/*
 * Declares the FingerprintDevice type, which has no fields or methods of its own.
 */
package com.renletro.n;

public class FingerprintDevice {
}
