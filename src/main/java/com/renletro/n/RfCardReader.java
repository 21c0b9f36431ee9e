/*
 * Declares the RfCardReader type, which is empty and holds no state.
 */
package com.renletro.n;

public class RfCardReader {
}
