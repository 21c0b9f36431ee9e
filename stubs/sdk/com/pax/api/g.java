/*
 * Stand-in for the PAX terminal SDK's file operation module, which RpcClient tracks as enabled or not.
 */
package com.pax.api;

public class g {
}
