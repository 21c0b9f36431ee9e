/*
 * Stand-in for the PAX terminal's native service channel: open_rpc opens it and answers 0, or
 * openResult, the error code of a terminal whose service does not run.
 */
package pax.util;

public class OsPaxApi {
    /** what open_rpc answers: 0 while the terminal's service runs */
    public static volatile int openResult = 0;
    /** whether the channel is open */
    public static volatile boolean open;

    public static int open_rpc() {
        open = openResult == 0;
        return openResult;
    }

    public static void close_rpc() {
        open = false;
    }
}
