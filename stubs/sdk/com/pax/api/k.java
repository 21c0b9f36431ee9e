/*
 * Stand-in for the PAX terminal SDK's magnetic card module, which RpcClient tracks as enabled or not.
 */
package com.pax.api;

public class k {
}
