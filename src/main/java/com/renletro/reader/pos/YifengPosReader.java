/*
 * Implements IPOSCardReader over an AIDL service in another package, which init binds through
 * bind(). The Myconn connection sets the shared iService field when the service connects and
 * clears it when it disconnects. Binding is asynchronous, so calls made before onServiceConnected
 * meet a null iService and end in their catch blocks. findIDCard runs a background task that opens
 * the RF search, sends a fixed command, and notifies the callback on the main thread with a null
 * tag if the status is positive. The IC-card methods only return false, an empty array or nothing.
 */
package com.renletro.reader.pos;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.RemoteException;

import com.renletro.auth.DeviceInfo;
import com.renletro.auth.Logger;
import com.yifengcom.yfpos.service.IService;

/**
 * pos机读卡器(AIDL服务)
 *
 */
public class YifengPosReader implements IPOSCardReader {

    private String TAG = getClass().getName();

    /**
     * AIDL接口
     */
    public IService iService;
    private Context context;

    /**
     * Connection passed to bindService; unBind needs the same instance to release the binding.
     */
    public Myconn myconn;
    /**
     * Holds the result of bindService; true means the request was accepted, not that iService is
     * already set.
     */
    public boolean isBind = false;

    public YifengPosReader(Context context) {
        this.context = context;
    }

    @Override
    public void init() {
        bind();
    }

    @Override
    public boolean isConnected() {
        // Returns true whether or not the service is bound.
        return true;
    }


    @Override
    public byte[] icCardTransmitApdu(byte[] responseApdu) {
        return new byte[0];
    }
    @Override
    public boolean icCardPowerOn() {
        return false;
    }

    @Override
    public void icCardPowerOff() {

    }

    @Override
    public byte[] transceive(byte[] back) {
        int mask = 0xff;
        byte[] apdu = null;
        try {
            byte sbuff[] = back;  //命令
            byte rbuff[] = iService.rfidApduEx(sbuff, 2);
            // The length is read little-endian from the first two bytes; for example rbuff[0]=0x10
            // and rbuff[1]=0x01 give 16 + 256 = 272.
            int len = (rbuff[0] & mask) + (rbuff[1] & mask) * 256;//数据有效为两个字节
            apdu = new byte[len + 1];//防止越界
            System.arraycopy(rbuff, 2, apdu, 0, len);//下标为2的元素才是有效数据
            apdu[len] = 0;
            return apdu;
        } catch (RemoteException e) {
            e.printStackTrace();
            return apdu;
        } catch (Exception e) {
            e.printStackTrace();
            return apdu;
        } finally {
            // This return in finally overrides those in try and catch. The result is null if the
            // failure came before allocation, for example with iService null. If the copy throws
            // after allocation, a zero-filled array of len + 1 bytes is returned.
            return apdu;
        }

    }

    @Override
    public boolean findICCard() {
        return false;
    }

    @Override
    public boolean findIDCard(NfcAdapter.ReaderCallback nfcCallBack) {
        findCardInAsyncTask(nfcCallBack);
        // Returns before the search finishes; the result comes only through the callback.
        return true;
    }


    public void findCardInAsyncTask(final NfcAdapter.ReaderCallback nfcCallBackArg) {
        AsyncTask<Object, Object, Boolean> findTask = new AsyncTask<Object, Object, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... objects) {
                try {
                    // Waits 200 ms before opening the search.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    byte[] status = iService.rfidOpenEx(60);  //寻卡时间 单位s.
                    // Sends a fixed command with the same second argument that transceive uses;
                    // its reply is ignored, and only the open status decides the result.
                    iService.rfidApduEx(new byte[]{0x1D, 0x00, 0x00, 0x00, 0x00, 0x00, 0x08, 0x01, 0x08}, 2);
                    // status[1] is a signed byte: 0x01 gives true, but 0x90 reads as -112 and
                    // gives false.
                    if (status[1] > 0) {
                        return true;
                    }
                    return false;
                } catch (RemoteException e) {
                    e.printStackTrace();
                    return false;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                } catch (Throwable e) {
                    // Any other throwable also ends the search with false, without being printed.
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean o) {
                // Runs on the main thread; the callback is called only on success and only if it
                // is not null.
                if (o) {
                    if (nfcCallBackArg != null) {
                        nfcCallBackArg.onTagDiscovered(null);
                    }
                }
                super.onPostExecute(o);
            }
        };
        findTask.execute();

    }



    @Override
    public void stopFindIDCard() {

        // Reads the field once, so the null check and the call use the same reference even if
        // onServiceDisconnected clears the field in between.
        IService service = iService;
        if (service == null) {
            return;
        }
        try {
            // Only RemoteException is caught here; nothing is sent while the service is not
            // connected.
            service.rfidCloseEx();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getDeviceId(Context context) {
        return DeviceInfo.getDeviceId(context);
    }

    @Override
    public void stopFindICCard() {

    }

    /**
     * 绑定
     */
    public void bind() {
        Intent intent = new Intent();
        intent.setAction("com.yifeng.aidl");
        intent.setPackage("com.yifengcom.yfpos");
        myconn = new Myconn();
        // BIND_AUTO_CREATE starts the service if needed; iService is set later, in
        // onServiceConnected.
        isBind = context.bindService(intent, myconn, Context.BIND_AUTO_CREATE);
        if (isBind) { // 如果绑定成功
            Logger.verbose("绑定成功");
        } else {
            Logger.verbose("绑定失败");
        }
    }


    /**
     * 解除绑定
     */
    public void unBind() {
        // Does nothing without a connection; if unbindService throws, isBind and myconn keep their
        // values. iService is not cleared here.
        if (myconn != null) {
            try {
                context.unbindService(myconn);
                Logger.verbose("解除绑定");
                isBind = false;
                myconn = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public class Myconn implements ServiceConnection {

        /**
         * The constructor is private, so only the enclosing reader creates connections, in bind().
         */
        private Myconn() {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the binder in the AIDL proxy that transceive and the search task read.
            iService = IService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            iService = null;
        }
    }
}
