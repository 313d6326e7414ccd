/*
 * Keeps one process-wide RPC session to the device service. getInstance lazily builds the single
 * instance, whose constructor opens the session and throws p when the open call returns anything
 * but 0. Callers report which API modules are in use through setModuleEnabled, which sets a flag
 * per ApiModule slot and recomputes whether every slot is off. finalize closes the session and
 * clears the instance only when that all-off flag is set and the session is still open.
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
    public final Object lock = new Object();
    private static RpcClient instance;

    /**
     * Starts false, so finalize closes nothing until setModuleEnabled has run at least once and
     * left every slot off.
     */
    private static boolean allModulesClosed;
    /**
     * One slot per ApiModule constant, indexed by ordinal. The enum has twelve constants, so
     * adding one means raising this size too.
     */
    private static boolean[] moduleEnabled = new boolean[12];

    private boolean rpcOpen = false;

    /**
     * Declaration order matters because ordinals index moduleEnabled. keyboard, modem and scanner
     * are never set by setModuleEnabled, so their slots stay false.
     */
    public enum ApiModule {
        baseSystem,
        computing,
        fileOperate,
        icc,
        keyboard,
        magic,
        modem,
        ped,
        picc,
        port,
        scanner,
        printer,
    }

    /**
     * synchronized keeps two threads from each building an instance and opening two sessions. If
     * the constructor throws, instance stays null and the next call tries again.
     */
    public static synchronized RpcClient getInstance() throws p {
        if (instance == null) {
            instance = new RpcClient();
        }

        return instance;
    }

    private void closeRpc() {
        if (rpcOpen) {
            System.out.println("RpcClient close rpc");
            rpcOpen = false;
            OsPaxApi.close_rpc();
        }
    }

    /**
     * An object matching none of the listed types changes no slot, but the all-off flag is still
     * recomputed.
     */
    public static void setModuleEnabled(Object obj, boolean open) {
         if (obj instanceof c) {
            moduleEnabled[RpcClient.ApiModule.baseSystem.ordinal()] = open;
        } else if (obj instanceof e) {
             moduleEnabled[RpcClient.ApiModule.computing.ordinal()] = open;
        } else if (obj instanceof g) {
             moduleEnabled[RpcClient.ApiModule.fileOperate.ordinal()] = open;
        } else if (obj instanceof i) {
             moduleEnabled[RpcClient.ApiModule.icc.ordinal()] = open;
        } else if (obj instanceof k) {
             moduleEnabled[RpcClient.ApiModule.magic.ordinal()] = open;
        } else if (obj instanceof m) {
             moduleEnabled[RpcClient.ApiModule.ped.ordinal()] = open;
        } else if (obj instanceof PiccManager) {
             moduleEnabled[RpcClient.ApiModule.picc.ordinal()] = open;
        } else if (obj instanceof o) {
             moduleEnabled[RpcClient.ApiModule.port.ordinal()] = open;
        } else if (obj instanceof r) {
             moduleEnabled[RpcClient.ApiModule.printer.ordinal()] = open;
        }

        // The loop breaks at the first enabled slot with the flag set to false, and ends with true
        // only when all twelve slots are false. Example: with only picc enabled the result is
        // false; disabling picc then gives true.
        for (boolean enabled : moduleEnabled) {
            if (enabled) {
                allModulesClosed = false;
                break;
            } else {
                allModulesClosed = true;
            }
        }
    }

    /**
     * Any non-zero return leaves rpcOpen false and throws. Only -2147479552 produces the
     * ERROR_DATA_INITED message; every other failure, including -2147418112, produces
     * ERROR_DATA_CONNECT.
     */
    private boolean openRpc() throws p {
        System.out.println("RpcClient open rpc");
        int ret = OsPaxApi.open_rpc();
        if (ret == 0) {
            System.out.println("RpcClient open rpc success!");
            rpcOpen = true;
            return true;
        }

        //数据已经被初始化
        if (ret == -2147479552) {
            rpcOpen = false;
            //继续抛出该异常，业务逻辑酌情处理
            Log.e("RpcClient", "open rpc failure:ERROR_DATA_INITED," + ret);
            throw new p("ERROR_DATA_INITED");
        }

        rpcOpen = false;
        //打开rpc失败，链接服务不可用
        if (ret == -2147418112) {
            Log.e("RpcClient", "open rpc failure:ERROR_DATA_CONNECT," + ret);
            throw new p("ERROR_DATA_CONNECT");
        }
        //打开rpc失败，链接服务不可用
        else {
            Log.e("RpcClient", "open rpc failure:other," + ret);
            throw new p("ERROR_DATA_CONNECT");
        }
    }

    private RpcClient() throws p {
        openRpc();
    }

    @Override
    public void finalize() throws Throwable {
        // The session stays open while any module is marked in use, and nothing happens when
        // rpcOpen is already false.
        if (allModulesClosed && rpcOpen) {
            closeRpc();
            instance = null;
            System.out.println("RpcClient finalize()");
            super.finalize();
        }
    }

}
