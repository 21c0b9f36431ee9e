/*
 * Declares the NfcDevice type, with no fields or methods of its own.
 */
package com.renletro.n;

public class NfcDevice {
}
