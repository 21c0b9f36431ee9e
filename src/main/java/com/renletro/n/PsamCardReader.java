/*
 * Declares the PsamCardReader type, with no fields or methods of its own.
 */
package com.renletro.n;

public class PsamCardReader {
}
