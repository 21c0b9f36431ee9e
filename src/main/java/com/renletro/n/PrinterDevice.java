/*
 * Declares the PrinterDevice type, which has no members of its own.
 */
package com.renletro.n;

public class PrinterDevice {
}
