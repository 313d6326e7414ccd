/*
 * Opens a serial device through a native call and runs one request/response exchange at a time
 * over it. Opening grants read/write access through su when it is missing, wraps the native
 * descriptor in streams and starts a background reader thread. sendCmd resets the shared receive
 * state, writes the command, wakes the reader through lockObject and polls until the reader marks
 * a full frame or a timeout passes. closeSerialPort interrupts and wakes the reader before closing
 * the streams and the native handle.
 */
package com.garsavan.uartlib;

import com.renletro.auth.Logger;
import com.renletro.util.HexUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {
	
	private static final String TAG = "SerialPort";
	
	private FileDescriptor mFd;
	private FileInputStream mFileInputStream;
	private FileOutputStream mFileOutputStream;
	
	/**
	 * Reply timeouts in milliseconds; sendCmd picks one from the byte at index 4 of the command.
	 */
	private static final long TRANS_TIMEOUT = 2400;
	private static final long TRANS_43_TIMEOUT = 500;
	private static final long TRANS_93_TIMEOUT = 7000;

	private int timeout = 0;		//单位毫秒
	/**
	 * isWorking lets the reader run past its wait; isRecived tells the polling sendCmd that
	 * reciveData holds a complete frame.
	 */
	volatile boolean isRecived = false;
	volatile boolean isWorking = false;
	File mSerialPortFile = null;
	private byte[] reciveData;
	int mBaudrate = 115200;

	/**
	 * The current reply's bytes build up here while totalSize counts them; each sendCmd resets
	 * both.
	 */
	ByteArrayOutputStream outputStream;
	int totalSize;
	Thread transThread;


	public SerialPort() {

	}

	public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {

		if(openSerialPort(device, baudrate, flags) != 0){
			throw new IOException();
		}
	}

	/**
	 * Returns 0 on success and -1 when the native open gives no descriptor.
	 */
	private int openSerialPort(File device, int baudrate, int flags) {
	      /* Check access permission */  
		if (!device.canRead() || !device.canWrite()) {
			try {
				/* Missing read/write permission, trying to chmod the file */
				Process su = Runtime.getRuntime().exec("/system/bin/su");
				// Runs chmod 666 on the device under su, then checks both the exit code and access
				// again; any failure becomes a SecurityException.
				String cmd = "chmod 666 " + device.getAbsolutePath() + "\n"
						+ "exit\n";
				su.getOutputStream().write(cmd.getBytes());
				su.getOutputStream().close();
				int suResult = su.waitFor();
				su.destroy();
				if ((suResult != 0) || !device.canRead()	|| !device.canWrite()) {
					throw new SecurityException();
				}
			} catch (Exception e) {
				throw new SecurityException();
			}
		}

		mFd = open(device.getAbsolutePath(), baudrate, flags);
		
		if (mFd == null) {
			Logger.warn(TAG, "native openReader returns null");
			return -1;
		}
		
		this.mBaudrate = baudrate;
		this.mSerialPortFile = device;
		mFileInputStream = new FileInputStream(mFd);
		mFileOutputStream = new FileOutputStream(mFd);

		outputStream = new ByteArrayOutputStream();
		
		if(transThread == null){
			//开启接收数据线程
			transThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						byte[] buffer = new byte[3000];
						while (!Thread.currentThread().isInterrupted()) {
							// Parks the reader while no command is pending; an interrupt during
							// the wait ends the loop through the catch block.
							synchronized (lockObject) {
								if(!isWorking){
									Logger.debug(TAG, "lockObject.wait()");
									lockObject.wait();
								}
							}
							
							// Polls available() every 100 ms instead of blocking in read, so the
							// loop can see an interrupt.
							if (mFileInputStream.available() > 0) {


								int size = mFileInputStream.read(buffer);
								Logger.debug(TAG, "size:" + size);
								outputStream.write(buffer,0,size);
								Logger.debug(TAG,"res data:" + HexUtils.toHexString(buffer, 0, 0, size));
								
								int recLen = -1;
								totalSize += size;
								// Bytes 2 and 3 hold a length, low byte first, and the frame is
								// complete at 5 plus that length; 0x0A and 0x00 give 10, so it
								// completes at 15 bytes.
								if (totalSize >= 4) {
									//length(低字节)+len(高字节)
									recLen = (outputStream.toByteArray()[2] & 0x00FF) + ((outputStream.toByteArray()[3] & 0x00ff) << 8);
								}
								if (totalSize == 5 + recLen) {
									reciveData = outputStream.toByteArray();
									isWorking = false;
									isRecived = true;
								}
							} else {
								Thread.sleep(100);
							}
						}
						Logger.warn(TAG,Thread.currentThread().isInterrupted() + " " + isWorking);
					}
					catch (Exception e){
						Logger.debug(TAG,"sendCmd thread err " +Thread.currentThread().getId(),e );
					}
				}
			});
			
			transThread.start();
		}
		Logger.debug(TAG,"res data id : " +transThread.getId() );

		return 0;
	}


	// JNI
	public native static FileDescriptor open(String path, int baudrate, int flags);

	public native void close();

	static {
		System.loadLibrary("SrSerialPort");
	}

	/**
	 * Interrupting and notifying first wakes a parked reader before the streams it reads are
	 * closed.
	 */
	public void closeSerialPort() {
		Logger.info(TAG,"closeSerialPort start");

		if(transThread != null){
			transThread.interrupt();
			transThread = null;
			try {
				synchronized (lockObject) {
					lockObject.notify();
				}
			}catch (Exception e){}
		}

		if(mFileInputStream != null){
			try {
				mFileInputStream.close();
				mFileInputStream = null;
			}catch (Exception e){
				Logger.debug(TAG,e );
			}
		}
		
		if(mFileOutputStream != null){
			try {
				mFileOutputStream.close();
				mFileOutputStream = null;
			}catch (Exception e){
				Logger.debug(TAG,e );
			}
		}
		
		close();

		Logger.info(TAG,"closeSerialPort finish");
	}

	Object lockObject = new Object();
	
	public InputStream getInputStream() {
		return mFileInputStream;
	}

	public OutputStream getOutputStream() {
		return mFileOutputStream;
	}

	/**
	 * Synchronized so only one command owns the shared receive state at a time; bytes needs at
	 * least 5 entries. Returns the whole reply frame, or null on timeout or any exception.
	 */
	public synchronized byte[] sendCmd(byte[] bytes){
		Logger.debug(TAG,"sendCmd:" + HexUtils.toHexString(bytes, 0, 0, bytes.length));
		try {
			reciveData = null;
			isRecived = false;
			totalSize = 0;
			outputStream.reset();
			isWorking = true;
			mFileOutputStream.write(bytes);
			mFileOutputStream.flush();
			// Wakes the reader only after the write, with isWorking already true so it will not
			// park again.
			synchronized (lockObject) {
				lockObject.notify();
			}
			
			if (mFileInputStream != null) {
				// 读取反馈结果
				timeout = 0;		//单位毫秒

				long TRANS_TIMEOUT = SerialPort.TRANS_TIMEOUT;
				// 'C' at index 4 waits up to 500 ms, 0x93 up to 7000 ms, and anything else 2400
				// ms.
				if(bytes[4]=='C'){
					TRANS_TIMEOUT = TRANS_43_TIMEOUT;
				}else if(bytes[4]==(byte)0x93){
					TRANS_TIMEOUT = TRANS_93_TIMEOUT;
				}
				while (!isRecived) {
					try {
						Thread.sleep(10);
						timeout += 10;
						if (timeout > TRANS_TIMEOUT) {
							Logger.warn(TAG, "sendCmd timeout");
							break;
						}
					}catch (Exception e){
					
					}
				}
			} else {
				return null;
			}
			
			
			
			return reciveData;
		} catch (Exception e) {
			Logger.debug(TAG,"sendCmd err", e);
		}
		return null;
	}
}
