/*
 * Stand-in for the PAX terminal SDK's PIN pad (PED) module, which RpcClient tracks as enabled or not.
 */
package com.pax.api;

public class m {
}
