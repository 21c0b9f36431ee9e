/*
 * Declares the ScannerDevice type, which has no members of its own.
 */
package com.renletro.n;

public class ScannerDevice {
}
