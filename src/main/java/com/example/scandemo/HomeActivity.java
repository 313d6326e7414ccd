/*
 * Shows a list of scanner devices, lets the user pick one, and starts or stops decoding on it
 * through the Scan library object. Library callbacks report events as Handler messages, and
 * myHandler applies them on the main thread: it adds rows to namesList, updates the status and
 * version labels, and shows decoded text. namesList is shared by the activity, its adapter and the
 * worker threads, and selectPosition picks the entry that the start and stop runnables act on. The
 * back or home key deinitializes the library and ends the process.
 */
package com.example.scandemo;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.tool.Scan;

import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends Activity {

	/**
	 * Index into namesList of the chosen row; -1 means none, and the start and stop runnables then
	 * return without calling the library.
	 */
	private int selectPosition = -1;

	private List<ScanDevice> namesList;
	public MyAdapter myAdapter;
	private ListView myListView;

	TextView status;
	TextView mymsg;
	TextView version;
	Button start;
	Button stop;

	private Scan Tsexample ;

	public static final String TAG = "SCANDEMO";

	ScanDevice selectScanDevice;

	public boolean ExitFlag = false;
	public boolean RetryScan = false;
	/**
	 * Set while a start or stop runnable is calling the library; the other runnable polls it every
	 * 10 ms, so the two calls run one at a time.
	 */
	public boolean BusyFlag = false;
	/**
	 * Any value other than 0 or 1 makes every language branch skip, leaving labels at their layout
	 * text.
	 */
	static  int s_uiLanguage = 1;/* 1:EN 0:CN*/

	/**
	 * Counts decoded reads; the data callback increments it, and it is shown as the bracketed
	 * prefix of each decode message.
	 */
	static  int uiDecodeCnt = 0;
	/**
	 * Created as a field, so it binds to the looper of the thread that builds the activity, the
	 * main thread; every view update from the callbacks goes through it. arg1 carries the device
	 * node.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			int nodeNum = msg.arg1;
			switch (msg.what) {
				// Adds a row for the node and marks it connected at once, so its status reads
				// connected rather than not detected.
				case 1: //扫描到设备
					AddDevice(nodeNum);
					ChangeDeviceStatus(nodeNum, ScanDevice.DEVICE_CONNECT);
					break;
				case 5: //设备拔出
					// Drops the selection together with every row, so selectPosition never points
					// past the emptied list.
					selectPosition = -1;
					ClearDeviceList();
					ChangeDeviceStatus(nodeNum, ScanDevice.DEVICE_CONNECT);
					break;
				case 4: //状态提示
					status.setText((String)msg.obj);
					break;
				case 6: //版本信息
					version.setText((String)msg.obj);
					break;
				case 2://解码数据
					// Shows the text with uiDecodeCnt and the node; for example, with a count of 5
					// and node 2 in English, it shows "[5][device number:2]Buf：" followed by the
					// data.
					RetryScan = true;
					Log.w(TAG, "HANDLER_SCAN_DEC");
					Log.w(TAG, "1D RawData1: "+(String)msg.obj);
					String obj = (String)msg.obj;
					Log.w(TAG, "1D RawData2: "+obj + " DataLen: "+ obj.length());
					if(s_uiLanguage == 0)
					{
						mymsg.setText("["+uiDecodeCnt+"][设备号:"+nodeNum+"]解码数据："+(String)msg.obj);
					}
					else if(s_uiLanguage == 1)
					{
						mymsg.setText("["+uiDecodeCnt+"][device number:"+nodeNum+"]Buf："+(String)msg.obj);
					}
					break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.home);

		status = (TextView)findViewById(R.id.device_status);
		mymsg = (TextView)findViewById(R.id.device_msg);
		version = (TextView)findViewById(R.id.device_version);
		start = (Button)findViewById(R.id.start_scan);
		stop = (Button)findViewById(R.id.stop_scan);
		myListView = (ListView)findViewById(R.id.device_list);
		// Only English replaces the layout texts; with 0 the layout's own texts stay.
		if(s_uiLanguage == 1)
		{
			mymsg.setText("No code scanning information is available");
			start.setText("Start scanning");
			stop.setText("Stop scanning");
		}

		// The library object receives myHandler as well as the callbacks registered below.
		Tsexample = new Scan(HomeActivity.this,myHandler);
		Scan.TsDataCallBack dataCallbackTest = new Scan.TsDataCallBack() {
			@Override
			public int ts_get_data_fun(int node, byte[] pType, byte[] pData ,int lenth) {
				byte[] tmpData =new byte[lenth];
				System.arraycopy(pData,0,tmpData,0,lenth);
				ScanMsg(2, node, 0, new String(tmpData));
				System.out.printf("[%03d]len:%d, buf:",++uiDecodeCnt,lenth);
				return 0;
			}
		};
		Scan.TsStateCallBack stateCallbackTest = new Scan.TsStateCallBack() {
			@Override
			public int ts_scan_state_fun(int node, byte[] dev_path, byte state) {
				System.out.printf("Scan state=%d\r\n",state);
				if(state==1)   //连接成功
				{
					if(s_uiLanguage == 0)
					{
						ScanMsg(4, 0, 0, "设备连接成功");
					}
					else if(s_uiLanguage == 1)
					{
						ScanMsg(4, 0, 0, "Device connection successful");
					}

					// One 128-byte buffer is reused for every query, and the code treats each
					// return value as the number of bytes filled. Only that many bytes are copied,
					// so leftovers from a longer earlier value are not printed. A result of 0 or
					// less prints null. For example, a 6-byte name gives leng 6 and a 6-character
					// string.
					byte[] databuff = new byte[128];
					int leng; // 产品名
					leng  = Tsexample.ts_scan_get_product_name(node,databuff,databuff.length);
					if(leng > 0)
					{
						byte[] tmpData =new byte[leng];
						System.arraycopy(databuff,0,tmpData,0,leng);
						System.out.printf("Len:%d, product name:%s\r\n",leng,new String(tmpData));
					}
					else
					{
						System.out.printf("Len:%d, product name:%s\r\n",leng,"null");
					}

					leng  = Tsexample.ts_scan_get_product_id(node,databuff,databuff.length);//产品id
					if(leng > 0)
					{
						byte[] tmpData =new byte[leng];
						System.arraycopy(databuff,0,tmpData,0,leng);
						System.out.printf("Len:%d, product id:%s\r\n",leng,new String(tmpData));
					}
					else
					{
						System.out.printf("Len:%d, product id:%s\r\n",leng,"null");
					}

					leng  = Tsexample.ts_scan_get_product_date(node,databuff,databuff.length);//产品日期
					if(leng > 0)
					{
						byte[] tmpData =new byte[leng];
						System.arraycopy(databuff,0,tmpData,0,leng);
						System.out.printf("Len:%d, product date:%s\r\n",leng,new String(tmpData));
					}
					else
					{
						System.out.printf("Len:%d, product date:%s\r\n",leng,"null");
					}

					leng  = Tsexample.ts_scan_get_custom_name(node,databuff,databuff.length); //用户名
					if(leng > 0)
					{
						byte[] tmpData =new byte[leng];
						System.arraycopy(databuff,0,tmpData,0,leng);
						System.out.printf("Len:%d, custom name:%s\r\n",leng,new String(tmpData));
					}
					else
					{
						System.out.printf("Len:%d, custom name:%s\r\n",leng,"null");
					}

					leng  = Tsexample.ts_scan_get_custom_id(node,databuff,databuff.length); //用户id
					if(leng > 0)
					{
						byte[] tmpData =new byte[leng];
						System.arraycopy(databuff,0,tmpData,0,leng);
						System.out.printf("Len:%d, custom id:%s\r\n",leng,new String(tmpData));
					}
					else
					{
						System.out.printf("Len:%d, custom id:%s\r\n",leng,"null");
					}

					leng  = Tsexample.ts_scan_get_custom_date(node,databuff,databuff.length); //用户日期
					if(leng > 0)
					{
						byte[] tmpData =new byte[leng];
						System.arraycopy(databuff,0,tmpData,0,leng);
						System.out.printf("Len:%d, custom date:%s\r\n",leng,new String(tmpData));
					}
					else
					{
						System.out.printf("Len:%d, custom date:%s\r\n",leng,"null");
					}

					leng  = Tsexample.ts_scan_get_firmware_version(node,databuff,databuff.length); //固件版本
					if(leng > 0)
					{
						byte[] tmpData =new byte[leng];
						System.arraycopy(databuff,0,tmpData,0,leng);
						System.out.printf("Len:%d, firmware version:%s\r\n",leng,new String(tmpData));
					}
					else
					{
						System.out.printf("Len:%d, firmware version:%s\r\n",leng,"null");
					}

					leng  = Tsexample.ts_scan_get_hardware_version(node,databuff,databuff.length);//硬件版本
					if(leng > 0)
					{
						byte[] tmpData =new byte[leng];
						System.arraycopy(databuff,0,tmpData,0,leng);
						System.out.printf("Len:%d, hardware version:%s\r\n",leng,new String(tmpData));
					}
					else
					{
						System.out.printf("Len:%d, hardware version:%s\r\n",leng,"null");
					}

					leng  = Tsexample.ts_scan_get_complex_sn(node,databuff,databuff.length);//复合序列号
					if(leng > 0)
					{
						byte[] tmpData =new byte[leng];
						System.arraycopy(databuff,0,tmpData,0,leng);
						System.out.printf("Len:%d, COMPLEX SN:%s\r\n",leng,new String(tmpData));
					}
					else
					{
						System.out.printf("Len:%d, COMPLEX SN:%s\r\n",leng,"null");
					}
				}
				else //断开连接
				{
					if(s_uiLanguage == 0)
					{
						ScanMsg(4, 0, 0, "设备断开连接");
					}
					else if(s_uiLanguage == 1)
					{
						ScanMsg(4, 0, 0, "Device disconnection");
					}
				}
				return 0;
			}
		};
		Tsexample.ts_scan_get_data_fun_register(null,dataCallbackTest);
		Tsexample.ts_scan_state_fun_register(null,stateCallbackTest);
		// Posts the library version and product type as message 6 for the version label, before
		// ts_scan_init runs.
		ScanMsg(6, 0, 0,"Ver:V"+Tsexample.ts_scan_get_version()+" ["+Tsexample.ts_scan_get_product_type()+"]");

		Tsexample.ts_scan_init();//初始化
		// The list and adapter are built after ts_scan_init, but handler messages cannot be
		// processed until onCreate returns on the main thread, so AddDevice finds myAdapter
		// already set.
		namesList = new ArrayList<ScanDevice>();//显示设备列表
		myAdapter = new MyAdapter(HomeActivity.this, namesList);
		myListView.setAdapter(myAdapter);
		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				// Stores the row first, then redraws, so getView checks only this row's radio
				// button. The runnables read namesList at selectPosition rather than
				// selectScanDevice.
				selectPosition = position;
				myAdapter.notifyDataSetChanged();
				selectScanDevice = namesList.get(position);
				Log.w(TAG, "Select:"+ namesList.get(position).getBandname());

			}
		});
		start.setOnClickListener(new View.OnClickListener() {//开始扫描
			@Override
			public void onClick(View v) {
				// Each press starts a new thread, keeping the library call off the main thread.
				new Thread(new StartDecodeRunnable()).start();
			}
		});

		stop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Thread(new StopDecodeRunnable()).start();

			}
		});


	}


	//增加一个设备
	private void AddDevice(int node){
		// Appends without checking for an existing row, so the same node added twice shows twice.
		myAdapter.addListItem(node);
		myAdapter.notifyDataSetChanged();
	}
	//清除设备列表
	private void ClearDeviceList(){
		myAdapter.clearList();
		myAdapter.notifyDataSetChanged();
	}
	//修改设备状态
	private void ChangeDeviceStatus(int node, int status){
		myAdapter.ChangeItemStatus(node, status);
		myAdapter.notifyDataSetChanged();
	}

	public class MyAdapter extends BaseAdapter {

		Context context;
		List<ScanDevice> brandsList;
		LayoutInflater mInflater;

		public MyAdapter(Context context, List<ScanDevice> device) {
			this.context = context;
			this.brandsList = device;
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return brandsList.size();
		}
		//清除列表
		public void clearList(){
			brandsList.clear();
		}
		//修改列表中设备状态
		public void ChangeItemStatus(int node,int status){
			int i;
			ScanDevice Control;
			for(i = 0; i< brandsList.size(); i++)
			{
				Control = brandsList.get(i);
				if(Control.GetNode() == node)
				{
					Control.setStatus(status);
					brandsList.set(i, Control);
					break;
				}
			}
		}
		//增加一个设备
		public void addListItem(int node){
			Log.w(TAG, "add Device"+node);
			ScanDevice device = new ScanDevice(node);
			brandsList.add(device);
		}
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.adapter_item, parent,
						false);
				viewHolder = new ViewHolder();
				viewHolder.name = (TextView) convertView
						.findViewById(R.id.id_name);
				viewHolder.status = (TextView) convertView
						.findViewById(R.id.id_staus);
				viewHolder.select = (RadioButton) convertView
						.findViewById(R.id.id_select);
				convertView.setTag(viewHolder);

			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.name.setText(brandsList.get(position).getBandname());
			if(brandsList.get(position).getStatus() == 0)
			{
				if(s_uiLanguage == 0)
				{
					viewHolder.status.setText("未检测到");
				}
				else if(s_uiLanguage == 1)
				{
					viewHolder.status.setText("not detected");
				}
			}
			else if(brandsList.get(position).getStatus() == 1)
			{
				if(s_uiLanguage == 0)
				{
					viewHolder.status.setText("已插入");
				}
				else if(s_uiLanguage == 1)
				{
					viewHolder.status.setText("inserted");
				}
			}
			else if(brandsList.get(position).getStatus() == 2)
			{
				if(s_uiLanguage == 0)
				{
					viewHolder.status.setText("已连接");
				}
				else if(s_uiLanguage == 1)
				{
					viewHolder.status.setText("connected");
				}
			}

			if(selectPosition==position)
			{
				Log.w(TAG, "View Select:"+ namesList.get(position).getBandname());
				viewHolder.select.setChecked(true);
			}
			else
			{
				Log.w(TAG, "View NoSelect:"+ namesList.get(position).getBandname());
				viewHolder.select.setChecked(false);
			}
			return convertView;
		}


	}

	public class ViewHolder {
		TextView name;
		TextView status;
		RadioButton select;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back or home deinitializes the library and then ends the whole process. An interrupt
		// during deinit is printed, and the exit still happens. Other keys return false.
		if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME)
		{
			try {
				Tsexample.ts_scan_deinit(); //注销
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			System.exit(0);
		}
		return false;
	}


	private class StartDecodeRunnable implements Runnable{
		public void run() {
			Log.w(TAG, "StartDecodeRunnable");
			// Waits in 10 ms steps until the other runnable clears BusyFlag, then claims it. The
			// flag is cleared again on the early return and after the library call.
			while(BusyFlag){
				Sleep(10);
			}
			BusyFlag = true;
			if(selectPosition<0)
			{
				BusyFlag = false;
				return;
			}

			// Reads the selection at call time, so a row picked after the press but before the
			// busy wait ends is the one started.
			ScanDevice device = namesList.get(selectPosition);

			try {
				Tsexample.ts_scan_decode_start(device.GetNode()); //启动
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			BusyFlag = false;
		}
	}
	private class StopDecodeRunnable implements Runnable{
		public void run() {
			// Same busy wait and selection check as StartDecodeRunnable, but it stops decoding on
			// the chosen node.
			while(BusyFlag){
				Sleep(10);
			}
			BusyFlag = true;
			if(selectPosition<0)
			{
				BusyFlag = false;
				return;
			}
			ScanDevice device = namesList.get(selectPosition);

			try {
				Tsexample.ts_scan_decode_stop(device.GetNode()); //关闭
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			BusyFlag = false;
		}
	}


	/**
	 * Sleeps nsec milliseconds; an interrupt is printed and ends the sleep early.
	 */
	private void Sleep(long nsec){
		try {
			Thread.sleep(nsec);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a Message from what, arg1, arg2 and obj and queues it on myHandler, so callers on any
	 * thread have the handler's thread apply it.
	 */
	private void ScanMsg(int msgStep, int ARG1, int ARG2, Object bytes2){
		Message msg = new Message();
		msg.what = msgStep;
		msg.arg1 = ARG1;
		msg.arg2 = ARG2;
		msg.obj = bytes2;
		myHandler.sendMessage(msg);
	}
}
