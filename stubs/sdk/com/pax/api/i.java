/*
 * Stand-in for the PAX terminal SDK's IC card module, which RpcClient tracks as enabled or not.
 */
package com.pax.api;

public class i {
}
