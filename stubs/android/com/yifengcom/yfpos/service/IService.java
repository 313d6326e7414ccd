/*
 * Stand-in for the Yifeng YF-F133 terminal's card service interface (AIDL, a device service bound
 * by action com.yifeng.aidl): only the members the reader calls. No such service runs here, so
 * asInterface finds a local implementation or none.
 */
package com.yifengcom.yfpos.service;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IService extends IInterface {
    byte[] rfidOpenEx(int timeoutSeconds) throws RemoteException;

    byte[] rfidApduEx(byte[] apdu, int mode) throws RemoteException;

    void rfidCloseEx() throws RemoteException;

    abstract class Stub extends android.os.Binder implements IService {
        private static final String DESCRIPTOR = "com.yifengcom.yfpos.service.IService";

        public static IService asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IService ? (IService) local : null;
        }
    }
}
