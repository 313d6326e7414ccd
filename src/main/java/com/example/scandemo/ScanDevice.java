/*
 * Holds one scanner's node number, a display name built from it (node 3 gives "Device3"), and a
 * status that starts at DEVICE_NONE until setStatus replaces it.
 */
package com.example.scandemo;

public class ScanDevice {
	public static final int DEVICE_NONE= 0;
	public static final int DEVICE_INPUT = 1;
	public static final int DEVICE_CONNECT=2;
	private int node;
	private int DevStatus;
	private String devicename;
		public ScanDevice(int node){
		this.node = node;
		this.devicename = "Device"+Integer.toString(node);
		DevStatus = DEVICE_NONE;

	}


	public String getBandname() {
		return devicename;
	}
	public int GetNode(){
		return node;
	}


	public void setStatus(int status)
	{
		DevStatus = status;
	}
	public int getStatus(){
		return DevStatus;
	}

}
