/*
 * Stand-in for the PAX terminal SDK's list of modules; RpcClient keeps one flag a module.
 */
package pax.util;

public enum DeviceModule {
    baseSystem, computing, fileOperate, icc, magic, ped, picc, port, printer
}
