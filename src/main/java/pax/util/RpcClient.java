/*
 * Keeps one process-wide RPC connection, opened when the singleton is first built and closed at
 * finalization only once every registered module is switched off. getInstance creates the instance
 * under the class lock, and the constructor opens the connection. If opening fails it throws p,
 * leaving instance null so the next call tries again. setModuleEnabled stores per-module on/off
 * flags in a static array and keeps allDisabled in step with them, and finalize reads both.
 */
package pax.util;

import android.util.Log;

import com.pax.api.PiccManager;
import com.pax.api.c;
import com.pax.api.e;
import com.pax.api.g;
import com.pax.api.i;
import com.pax.api.k;
import com.pax.api.m;
import com.pax.api.o;
import com.pax.api.p;
import com.pax.api.r;

public class RpcClient {
    /**
     * Created lazily by getInstance and reset to null in finalize, so a later getInstance opens a
     * fresh connection.
     */
    private static RpcClient instance = null;
    /**
     * Set true only after open_rpc returns 0, and cleared before close_rpc, so closeRpc closes at
     * most once.
     */
    private boolean rpcOpen = false;
    public final Object lock = new Object();
    /**
     * Indexed by DeviceModule ordinal and static, so flags set before the instance exists still
     * count.
     */
    private static boolean[] enabledModules = new boolean[12];
    private static boolean allDisabled = false;

    private RpcClient() throws p {
        openRpc();
    }

    public static RpcClient getInstance() throws p {
        synchronized (RpcClient.class) {
            if (instance == null) {
                instance = new RpcClient();
            }

            return instance;
        }
    }

    private void closeRpc() {
        if (rpcOpen) {
            System.out.println("RpcClient close rpc");
            rpcOpen = false;
            OsPaxApi.close_rpc();
        }
    }

    public static void setModuleEnabled(Object module, boolean enabled) {
        // An object of none of these types changes no flag, but allDisabled is still recomputed
        // below.
        if (module instanceof c) {
            enabledModules[DeviceModule.baseSystem.ordinal()] = enabled;
        } else if (module instanceof e) {
            enabledModules[DeviceModule.computing.ordinal()] = enabled;
        } else if (module instanceof g) {
            enabledModules[DeviceModule.fileOperate.ordinal()] = enabled;
        } else if (module instanceof i) {
            enabledModules[DeviceModule.icc.ordinal()] = enabled;
        } else if (module instanceof k) {
            enabledModules[DeviceModule.magic.ordinal()] = enabled;
        } else if (module instanceof m) {
            enabledModules[DeviceModule.ped.ordinal()] = enabled;
        } else if (module instanceof PiccManager) {
            enabledModules[DeviceModule.picc.ordinal()] = enabled;
        } else if (module instanceof o) {
            enabledModules[DeviceModule.port.ordinal()] = enabled;
        } else if (module instanceof r) {
            enabledModules[DeviceModule.printer.ordinal()] = enabled;
        }

        // allDisabled ends up true only when no module is enabled
        boolean[] modules = enabledModules;

        // With flags {false, true, ...}, index 0 sets allDisabled true, then index 1 sets it false
        // and returns.
        for (int index = 0; index < modules.length; ++index) {
            if (modules[index]) {
                allDisabled = false;
                return;
            }
            allDisabled = true;
        }

    }

    private boolean openRpc() throws p {
        System.out.println("RpcClient open rpc");
        // Any nonzero result throws p, which aborts the constructor; codes other than the two
        // named ones are also reported as ERROR_DATA_CONNECT.
        int ret = OsPaxApi.open_rpc();
        if (ret == 0) {
            System.out.println("RpcClient open rpc success!");
            rpcOpen = true;
            return this.rpcOpen;
        } else if (ret == -2147479552) {
            this.rpcOpen = false;
            Log.e("RpcClient", "open rpc failure:ERROR_DATA_INITED," + ret);
            throw new p("ERROR_DATA_INITED");
        } else if (ret == -2147418112) {
            this.rpcOpen = false;
            Log.e("RpcClient", "open rpc failure:ERROR_DATA_CONNECT," + ret);
            throw new p("ERROR_DATA_CONNECT");
        } else {
            this.rpcOpen = false;
            Log.e("RpcClient", "open rpc failure:other," + ret);
            throw new p("ERROR_DATA_CONNECT");
        }
    }

    @Override
    public void finalize() throws Throwable {
        // Does nothing unless every flag is off and the connection is open.
        if (allDisabled && rpcOpen) {
            closeRpc();
            instance = null;
            System.out.println("RpcClient finalize()");
            super.finalize();
        }
    }
}
