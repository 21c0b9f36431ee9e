/*
 * Stand-in for the PAX terminal's native service channel: opening always succeeds (0).
 */
package pax.util;

public class OsPaxApi {
    public static int open_rpc() {
        return 0;
    }

    public static void close_rpc() {
    }
}
