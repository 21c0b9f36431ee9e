/*
 * Both answers are constants, so every phone gets the same socket choice; changing a return value
 * changes it for all phones.
 */
package com.renletro.reader;

/**
 * How ConnectThread opens the RFCOMM socket on this phone. No device is known to need the fixed
 * channel or the secure socket, so both are false and the insecure service-record socket is used.
 */
class DeviceDependency {
    static boolean shouldUseFixChannel() {
        return false;
    }

    static boolean shouldUseSecure() {
        return false;
    }
}
