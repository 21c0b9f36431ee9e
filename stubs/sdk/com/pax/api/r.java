/*
 * Stand-in for the PAX terminal SDK's printer module, which RpcClient tracks as enabled or not.
 */
package com.pax.api;

public class r {
}
