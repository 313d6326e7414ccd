/*
 * Drives a USB card reader through one in and one out endpoint using 64-byte frames, and
 * implements the firmware update steps on top of that link. findAndOpenDevice picks the first
 * attached device whose vendor and product pair is on a fixed list and asks for permission if
 * needed. openReader then claims interface 0 and keeps its endpoints and connection in shared
 * fields. sendCommand turns an ApduPacket into frames, reads back one reassembled reply and checks
 * that the reply echoes the command byte. readHardwareVersion sets hardwareType, which picks the
 * command bytes for the boot, check and write steps, so it should run before them.
 */
package com.renletro.auth;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.renletro.crypto.DataCipher;
import com.renletro.packet.ApduPacket;
import com.renletro.reader.update.IUpdateProgressListener;
import com.renletro.update.FirmwareUpdateTask;
import com.renletro.update.FirmwareUpdater;
import com.renletro.util.HexUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

public class OtgCardReader implements FirmwareUpdater {

	/**
	 * Used only to get the UsbManager and to build the permission PendingIntent.
	 */
	public Context context;
	public UsbManager usbManager;
	/**
	 * Null until openReader succeeds and again after closeReader; the transfer loops recheck it
	 * and return null or -1 when it is null.
	 */
	public UsbDeviceConnection connection;
	public UsbEndpoint inEndpoint;
	public UsbEndpoint outEndpoint;
	/**
	 * Set from the product id when permission is already held: 1 gives 1, 2 gives 2, anything else
	 * gives 0. isBootMode reads it when hardwareType is not 0.
	 */
	public int deviceType;
	/**
	 * Starts at 1. readHardwareVersion sets it to 0 when the version reply has status 0, and to 1
	 * otherwise. The boot, check and write methods choose their command bytes from it.
	 */
	public int hardwareType = 1;
	/**
	 * Set only by findAndOpenDevice, to true only for the vendor 1024 / product 50010 pair.
	 */
	public boolean specialDevice = false;
	public PendingIntent permissionIntent;
	public IUpdateProgressListener progressListener;
	/**
	 * Read timeout for the in endpoint. sendCommandWithTimeout and sendSlowCommand overwrite it
	 * and it keeps the last value, so sendData uses whatever was set before. Writes always use a
	 * fixed 100 ms.
	 */
	public int timeoutMs = 5000;
	public ReaderStateListener stateListener;

	/**
	 * Key passed to DataCipher.decrypt in the hardware type 0 branch of enterBootMode.
	 */
	public static final byte[] bootKey = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	/**
	 * Written only by onStateChanged.
	 */
	public int readerState = 0;

	/**
	 * Returns specialDevice, so it reports whether the matched device was the 1024/50010 pair, not
	 * whether a connection is open.
	 */
	public boolean isConnectedFlag() {
		return specialDevice;
	}


	@Override
	public boolean enterBootMode() {
		Logger.info("OTGCardReader", "enterBootMode");
		if (this.hardwareType == 0) {
			Logger.info("OTGCardReader", "d");
			// For hardware type 0, boot entry takes two steps. The data in the reply to command 66
			// is decrypted with bootKey and its first four bytes are dropped. The rest is sent
			// back with command 51, and only status 0 on that second reply counts as success.
			ApduPacket frameEncrypted = this.sendCommandWithTimeout(new ApduPacket().setCommand((byte) 66));
			if (frameEncrypted != null && frameEncrypted.getStatus() == 0) {
				byte[] result = frameEncrypted.getData();
				DataCipher cipher = new DataCipher();
				byte[] decryptedResult = cipher.decrypt(result, bootKey);
				Logger.info("OTGCardReader", HexUtils.toHexString(decryptedResult, 0, 0, decryptedResult.length));
				// The decrypted block must hold at least four bytes; a shorter one gives a
				// negative array size and throws NegativeArraySizeException out of this method.
				byte[] deviceSerialData = new byte[decryptedResult.length - 4];
				System.arraycopy(decryptedResult, 4, deviceSerialData, 0, deviceSerialData.length);
				ApduPacket unlockFrame = this.sendCommandWithTimeout((new ApduPacket()).setCommand((byte) 51).setData(deviceSerialData));
				return unlockFrame != null && unlockFrame.getStatus() == 0;
			} else {
				return false;
			}
		} else {
			Logger.info("OTGCardReader", "gd");
			// 直接发送
			ApduPacket requestBytes = (new ApduPacket()).setCommand((byte) -18).setStatus((byte) 0).setSubCommand((byte) -18);
			requestBytes.setData(bootData);
			// The reply is ignored, and true is returned even if nothing comes back.
			this.sendCommandWithTimeout(requestBytes);
			return true;
		}
	}

	@Override
	public boolean exitBootMode() {
		Logger.info("OTGCardReader", "exitBootMode");
		ApduPacket frame;
		if (this.hardwareType == 0) {
			frame = this.sendCommandWithTimeout((new ApduPacket()).setCommand((byte) 52));
		} else {
			frame = this.sendCommandWithTimeout((new ApduPacket()).setCommand((byte) 37));
		}
		// Counts as exited unless a reply arrives with status 1; no reply at all also returns
		// true.
		return frame == null || frame.getStatus() != 1;
	}

	@Override
	public boolean writeFirmwareCheck() {
		ApduPacket frame;
		if (this.hardwareType == 0) {
			frame = this.sendCommandWithTimeout((new ApduPacket()).setCommand((byte) 53));
		} else {
			frame = this.sendCommandWithTimeout((new ApduPacket()).setCommand((byte) 36));
		}
		return frame != null && frame.getStatus() == 0;
	}

	@Override
	public boolean writeFirmware(File file) {
		boolean success = true;

		try {
			byte cmd;
			byte chunkCmd;
			// Type 1 uses 34 once before any data and 35 for each chunk; other types use 55 and 54
			// in the same roles.
			if (this.hardwareType == 1) {
				cmd = 34;
				chunkCmd = 35;
			} else {
				cmd = 55;
				chunkCmd = 54;
			}

			// 清空内存
			ApduPacket response = this.sendCommandWithTimeout((new ApduPacket()).setCommand(cmd));
			if (response != null && response.getStatus() == 0) {
				FileInputStream f = new FileInputStream(file);
				byte[] content;
				try {
					// Sizes the buffer from available() and reads once; an empty file makes read
					// return 0, so the method returns false.
					content = new byte[f.available()];
					if (f.read(content) <= 0) {
						return false;
					}
				} finally {
					f.close();
				}
				// The image must be a whole number of 128-byte chunks: 1000 bytes is rejected,
				// while 1024 bytes gives 8 chunks.
				if (content.length % 128 != 0) {
					return false;
				}

				int packageCount = content.length / 128;
				byte[] data = new byte[132];
				int packetIndex = 0;

				for (int i = 0; i < packageCount; ++i) {
					// packetIndex grows by 128 per chunk, so the 4-byte header is the chunk's byte
					// offset in little-endian order. The third chunk starts at 256, giving the
					// header 00 01 00 00, followed by 128 data bytes for 132 in all.
					data[0] = (byte) (packetIndex & 255);
					data[1] = (byte) (packetIndex >> 8 & 255);
					data[2] = (byte) (packetIndex >> 16 & 255);
					data[3] = (byte) (packetIndex >> 24 & 255);
					System.arraycopy(content, packetIndex, data, 4, 128);
					response = this.sendCommandWithTimeout((new ApduPacket()).setCommand(chunkCmd).setData(data));
					// The first non-zero status stops the write, and the chunks before it stay
					// sent. A missing reply reaches the generic catch below and also yields false.
					if (response.getStatus() != 0) {
						return false;
					}

					if (this.progressListener != null) {
						// Reported after each chunk as the share done before it: with 4 chunks
						// that is 0, 25, 50, 75, then 100 after the loop.
						this.progressListener.progress(i * 100 / packageCount);
					}

					packetIndex += 128;
				}

				if (this.progressListener != null) {
					this.progressListener.progress(100);
				}
			} else {
				Logger.error("OTGCardReader", "清空内存失败");
				success = false;
			}
		} catch (FileNotFoundException e2) {
			Logger.debug("OTGCardReader", "writeFirmware Exception", e2);
			success = false;
		} catch (IOException e) {
			Logger.debug("OTGCardReader", "writeFirmware Exception", e);
			success = false;
		} catch (Exception e3) {
			Logger.debug("OTGCardReader", "writeFirmware Exception", e3);
			success = false;

		}

		return success;
	}

	@Override
	public void setIUpdateProgressListener(IUpdateProgressListener progressListener) {
		this.progressListener = progressListener;
	}


	/**
	 * Only stores the context; no USB work happens until connectReader.
	 */
	public OtgCardReader(Context context) {
		this.context = context;
	}

	public int getReaderState() {
		return readerState;
	}

	@Override
	public boolean isBootMode() {
		try {
			// Called first because it also refreshes hardwareType, which the branch below reads.
			String version = readHardwareVersion();

			if (hardwareType == 0) {
				Logger.info("OTGCardReader", "readHardwareVersion: " + version);
				if (ValueUtil.isEmpty2(version)) {
					return false;
				}
				// 是否是Boot版本
				if (version.toUpperCase().contains("BOOT")) {
					Logger.info("OTGCardReader", "BootMode");
					return true;
				}
				return false;
			} else {
				// For other hardware, boot mode comes from product id 1 seen when the device was
				// found.
				return this.deviceType == 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}

	/**
	 * Payload sent with command and subcommand -18 by enterBootMode for non-zero hardware types.
	 */
	public final byte[] bootData = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	@Override
	public boolean connectReader() {
		return findAndOpenDevice();
	}


	public boolean findAndOpenDevice() {
		try {
			this.usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
			HashMap<String, UsbDevice> deviceList = this.usbManager.getDeviceList();
			// HashMap iteration order is not defined, so when several listed devices are attached,
			// which one gets picked is not fixed.
			Iterator iterator = deviceList.values().iterator();

			UsbDevice device;


			while (true) {
				if (!iterator.hasNext()) {
					return false;
				}

				device = (UsbDevice) iterator.next();
				// Stops at the first device on the allowed vendor/product list; if the iterator
				// runs out first, the method returns false.
				if ((device.getVendorId() == 8213 && device.getProductId() == 8) || (device.getVendorId() == 8213 && device.getProductId() == 1) || (device.getVendorId() == 13491 && device.getProductId() == 2) || (device.getVendorId() == 13491 && device.getProductId() == 8) || (device.getVendorId() == 8213 && device.getProductId() == 2) || (device.getVendorId() == 1024 && device.getProductId() == 50010)) {
					break;
				}
			}

			if (device.getVendorId() == 1024 && device.getProductId() == 50010) {
				this.specialDevice = true;
			} else {
				this.specialDevice = false;
			}

			// Without permission, the method sends a request and returns false, so the caller has
			// to call connectReader again after the user grants access.
			if (this.usbManager.hasPermission(device)) {
				if (device.getProductId() == 1) {
					this.deviceType = 1;
				} else if (device.getProductId() == 2) {
					this.deviceType = 2;
				} else {
					this.deviceType = 0;
				}

				return this.openReader(device);
			} else {
				// An immutable broadcast PendingIntent that the system fires with the user's
				// answer to the permission request.
				this.permissionIntent = PendingIntent.getBroadcast(this.context, 0, new Intent("android.hardware.usb.action.USB_DEVICE_ATTACHED"), PendingIntent.FLAG_IMMUTABLE);
				this.usbManager.requestPermission(device, this.permissionIntent);
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}


	public final boolean openReader(UsbDevice usbDevice) {
		// Only interface 0 and its first two endpoints are checked.
		UsbInterface usbIface = usbDevice.getInterface(0);
		UsbEndpoint endpoint0 = usbIface.getEndpoint(0);
		UsbEndpoint endpoint1 = usbIface.getEndpoint(1);
		if (endpoint0 != null && endpoint1 != null) {
			// Accepts interrupt (3) or bulk (2) endpoints; direction 128 is device-to-host (in)
			// and 0 is host-to-device (out).
			if (endpoint0.getType() == 3 || endpoint0.getType() == 2) {
				if (endpoint0.getDirection() == 128) {
					this.inEndpoint = endpoint0;
				}

				if (endpoint0.getDirection() == 0) {
					this.outEndpoint = endpoint0;
				}
			}

			if (endpoint1.getType() == 3 || endpoint1.getType() == 2) {
				if (endpoint1.getDirection() == 128) {
					this.inEndpoint = endpoint1;
				} else if (endpoint1.getDirection() == 0) {
					this.outEndpoint = endpoint1;
				}
			}

			// Both directions are required before the device is opened.
			if (this.inEndpoint != null && this.outEndpoint != null) {

				UsbDeviceConnection usbConn = this.usbManager.openDevice(usbDevice);
				// Passing true for force lets claimInterface detach a kernel driver that holds the
				// interface.
				if (usbConn != null && usbConn.claimInterface(usbIface, true)) {
					Logger.debug("hidreader", "openReader SUCCESS");
					this.connection = usbConn;
					return true;
				} else {
					Logger.debug("hidreader", "openReader FAIL");
					this.connection = null;
					return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}


	/**
	 * Clears the connection and both endpoints, so a later transfer sees a null connection and
	 * fails early.
	 */
	public void closeReader() {
		if (this.connection != null) {
			this.connection.close();
		}

		this.connection = null;
		this.outEndpoint = null;
		this.inEndpoint = null;

	}

	/**
	 * Polls up to 10000 times while reads return 0 bytes, then needs a full 64-byte first frame.
	 * Bytes 2 and 3 hold a little-endian length, and the total is that plus 5. For example, 3C 00
	 * gives 65, so one more frame supplies the last byte.
	 */
	public final byte[] readResponseFrame() {
		int totalRead = 0;

		byte[] buffer = new byte[64];
		for (int i = 0; i < 10000; ++i) {
			if (this.connection == null) {
				return null;
			}

			totalRead = this.connection.bulkTransfer(this.inEndpoint, buffer, 64, this.timeoutMs);
			if (totalRead != 0) {
				break;
			}
		}

		// A negative result (error or timeout) or a short first read gives null.
		if (totalRead != 64) {
			return null;
		} else {
			int resMsgLen = (buffer[2] & 255) + ((buffer[3] & 255) << 8) + 5;
			byte[] resMessage = new byte[resMsgLen];
			// A total of exactly 64 takes the else branch, where the loop body never runs.
			if (resMsgLen < 64) {
				System.arraycopy(buffer, 0, resMessage, 0, resMsgLen);
				return resMessage;
			} else {
				System.arraycopy(buffer, 0, resMessage, 0, 64);

				for (int i = 64; i < resMsgLen; i += 64) {
					buffer = new byte[64];
					if (this.connection == null) {
						return null;
					}

					totalRead = this.connection.bulkTransfer(this.inEndpoint, buffer, 64, this.timeoutMs);
					if (totalRead != 64) {
						return null;
					}

					// Trims the last frame so only the declared length is copied.
					int copyLen = resMsgLen - i;
					if (copyLen < 64) {
						System.arraycopy(buffer, 0, resMessage, i, copyLen);
					} else {
						System.arraycopy(buffer, 0, resMessage, i, 64);
					}
				}

				return resMessage;
			}
		}
	}

	/**
	 * Writes a message as 64-byte transfers with a 100 ms timeout. Returns 0 on success, or -1
	 * when the connection is null or a transfer fails.
	 */
	public final int sendFrames(byte[] messages) {
		// one 64-byte buffer is reused for every frame
		byte[] sendMessage = new byte[64];

		Logger.debug("OTGCardReader", "send to reader:" + HexUtils.toHexString(messages, 0, 0, messages.length));
		if (this.connection == null) {
			return -1;
		} else {
			int copyLen = messages.length;
			if (messages.length < 64) {
				System.arraycopy(messages, 0, sendMessage, 0, messages.length);
				// A single short message must be written in full (all 64 bytes); in the
				// multi-frame loop, any positive count is accepted.
				int rs = this.connection.bulkTransfer(this.outEndpoint, sendMessage, 64, 100);
				if (rs != 64) {
					return -1;
				}

			} else {
				int send_len = 0;

				while (true) {
					if (send_len >= messages.length) {
						break;
					}

					if (copyLen < 64) {
						System.arraycopy(messages, send_len, sendMessage, 0, copyLen);
					} else {
						System.arraycopy(messages, send_len, sendMessage, 0, 64);
					}

					if (this.connection == null) {
						return -1;
					}

					int rs = this.connection.bulkTransfer(this.outEndpoint, sendMessage, 64, 100);
					if (rs <= 0) {
						return -1;
					}

					send_len += 64;
					copyLen -= 64;
				}
			}

			return 0;
		}
	}

	/**
	 * Synchronized so that frames and replies from concurrent callers do not interleave. A request
	 * with non-zero status is returned as null without being sent.
	 */
	public final synchronized ApduPacket sendCommand(ApduPacket requestBytes) {
		try {
			if (requestBytes.getStatus() != 0) {
				return null;
			}

			// Requests longer than 64 bytes are cut into zero-padded 64-byte slices here; the
			// results of sendFrames are not checked.
			if (requestBytes.toBytes().length > 64) {
				int offset = 0;

				while (offset < requestBytes.toBytes().length) {
					byte[] messages = new byte[64];
					if (requestBytes.toBytes().length - offset < 64) {
						System.arraycopy(requestBytes.toBytes(), offset, messages, 0, requestBytes.toBytes().length - offset);
					} else {
						System.arraycopy(requestBytes.toBytes(), offset, messages, 0, 64);
					}

					this.sendFrames(messages);
					offset += 64;
				}
			} else {
				this.sendFrames(requestBytes.toBytes());
			}

			byte[] responseBytes = this.readResponseFrame();
			if (responseBytes == null) {
				Logger.debug("OTGCardReader", "recive from reader: null");
				return null;
			}

			// A reply whose byte 4 is not the command byte is treated as stale. One more frame is
			// read and checked, and a second mismatch gives null.
			if (responseBytes[4] != requestBytes.getCommand()) {
				Logger.error("OTGCardReader", "cmd retry：" + HexUtils.toHexString(requestBytes.toBytes(), 0, 0, requestBytes.toBytes().length) + "," + HexUtils.toHexString(responseBytes, 0, 0, responseBytes.length));
				responseBytes = this.readResponseFrame();
				if (responseBytes == null) {
					Logger.debug("OTGCardReader", "recive from reader: null");
					return null;
				}
			}

			if (responseBytes[4] != requestBytes.getCommand()) {
				Logger.error("OTGCardReader", "cmd error");
				return null;
			}

			// If parse throws IOException, the message is logged and the method returns null.
			ApduPacket response = new ApduPacket();
			response.parse(responseBytes);
			Logger.debug("OTGCardReader", "recive from reader:" + HexUtils.toHexString(responseBytes, 0, 0, responseBytes.length));

			return response;
		} catch (IOException ex) {
			Logger.debug("OTGCardReader", ex.getMessage());
		}

		return null;
	}

	public ApduPacket sendCommandWithTimeout(ApduPacket packet) {
		// 2000 ms stays in timeoutMs after this call.
		this.timeoutMs = 2000;
		return this.sendCommand(packet);
	}

	public ApduPacket sendSlowCommand(ApduPacket apdu) {
		// 500 ms stays in timeoutMs after this call.
		this.timeoutMs = 500;
		return this.sendCommand(apdu);
	}

	public int updateFirmware(String path, IUpdateProgressListener progressListener) {
		// Hands this reader to the task as its FirmwareUpdater and returns the task's result code.
		return (new FirmwareUpdateTask(this, progressListener)).update(path);
	}


	public String readHardwareVersion() {
		// Any reply fixes the hardware type; with no reply, the type is unchanged and the method
		// returns null. Null data gives an empty string; other data is decoded with the default
		// charset.
		ApduPacket frame = this.sendCommandWithTimeout((new ApduPacket()).setCommand((byte) 67).setStatus((byte) 0).setSubCommand((byte) 67));
		if (frame == null) {
			return null;
		} else {
			if (frame.getStatus() == 0) {
				this.hardwareType = 0;
			} else {
				this.hardwareType = 1;
			}

			byte[] result = frame.getData();
			return result != null ? new String(result) : "";
		}
	}

	/**
	 * Stores the state before notifying, so getReaderState already returns the new value inside
	 * the listener call.
	 */
	public void onStateChanged(int state) {
		DriverConfig.logMessage("READER_STATE:" + state);
		readerState = state;
		if (stateListener != null) {
			stateListener.stateChanged(state);
		}

	}

	/**
	 * A raw exchange outside ApduPacket framing. The data goes out in one transfer of its own
	 * length. The reply length is bytes 5 and 6 big-endian plus 7: 00 10 gives 23, which fits in
	 * the first read.
	 */
	public byte[] sendData(byte[] data) {
		if (data != null) {
			Logger.debug("OTGCardReader", "sdtSendData send:" + HexUtils.toHexString(data));
		}

		// Needs an open connection and non-null data, since data.length is read here.
		int bytes = this.connection.bulkTransfer(this.outEndpoint, data, data.length, 100);
		if (bytes <= 0) {
			Logger.error("OTGCardReader", "bulkTransfer failed " + bytes);
			return null;
		} else {
			byte[] buffer = new byte[64];
			int totalRead = 0;

			for (int i = 0; i < 10000; ++i) {
				if (this.connection == null) {
					return null;
				}

				totalRead = this.connection.bulkTransfer(this.inEndpoint, buffer, 64, this.timeoutMs);
				if (totalRead != 0) {
					break;
				}
			}

			if (totalRead <= 0) {
				return null;
			}
			short resMsgLen = (short) ((short) ((buffer[6] & 255) | ((buffer[5] & 255) << 8)) + 7);
			byte[] retBuffer = new byte[resMsgLen];
			// The whole reply arrived in the first read.
			if (resMsgLen <= totalRead) {
				System.arraycopy(buffer, 0, retBuffer, 0, resMsgLen);
				Logger.debug("OTGCardReader", "sdtSendData resp:" + HexUtils.toHexString(retBuffer));
				return retBuffer;
			} else {
				System.arraycopy(buffer, 0, retBuffer, 0, totalRead);

				int read;
				// Each read adds what it returned; a read of 0 bytes adds nothing, and the loop
				// reads again.
				for (int i = totalRead; i < resMsgLen; i += read) {
					buffer = new byte[64];
					if (this.connection == null) {
						return null;
					}

					read = this.connection.bulkTransfer(this.inEndpoint, buffer, 64, this.timeoutMs);
					if (read < 0) {
						return null;
					}

					// Copies no more than the declared length from the last read.
					System.arraycopy(buffer, 0, retBuffer, i, Math.min(read, resMsgLen - i));
				}

				Logger.debug("OTGCardReader", "sdtSendData resp:" + HexUtils.toHexString(retBuffer));
				return retBuffer;
			}
		}
	}
}
