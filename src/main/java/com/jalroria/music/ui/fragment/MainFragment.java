/*
 * Main screen activity that switches between tab fragments and drives the Bluetooth LE link
 * through a service held in static fields of MusicApplication. onCreate loads the layout and
 * fragments, wires the Bluetooth, cloud and volume controls, and then calls initBT. initBT asks
 * for Bluetooth to be enabled, binds the service and creates the message handler. When the service
 * connects, it either connects to a known address or scans for a device by name prefix. A
 * "connected" status broadcast saves the address and starts a timed chain of handler messages that
 * sends device commands one after another. Volume moves both ways: the seek bar sets the phone
 * stream or sends a level to the device, and device volume broadcasts move the seek bar back.
 */
package com.jalroria.music.ui.fragment;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.jalroria.music.BluetoothLeService;
import com.jalroria.music.DeviceList2Activity;
import com.jalroria.music.DeviceScanActivity;
import com.jalroria.music.R;
import com.jalroria.music.app.MusicApplication;
import com.jalroria.music.app.SharePreference;
import com.jalroria.music.network.AjaxCallBack;
import com.jalroria.music.network.AjaxParams;
import com.jalroria.music.network.FinalHttp;
import com.jalroria.music.utils.CommonUtils;
import com.jalroria.music.utils.Constant;
import com.jalroria.music.view.VerticalSeekBar;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class MainFragment extends FragmentActivity {

	private static final String TAG = "BluetoothChat";

	// Message types
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;

	// Key names
	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";
	/**
	 * Return Intent extra
	 */
	private static String EXTRA_DEVICE_ADDRESS = "device_address";

	private static final boolean D = true;
	// Intent request codes
	private static final int REQUEST_CONNECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;
	private static final int REQUEST_CONNECT_DEVICE2 = 4;
	private static final long SCAN_PERIOD = 10000;
	private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;

	public static final int HANDLER_REFRESH_CART_NUM = 0x01;
	private TextView tv_notf_im_num;
	private TextView tv_notf_notice_num;
	private TextView tv_notf_feedback_num;

	/*******************************
	 * FRAGMENT 分页面变量
	 **********************/
	static final int[] MAIN_TAB_IDS = new int[] { R.id.rb_tab_music, R.id.rb_tab_talk, R.id.rb_tab_localmusic,
			R.id.rb_tab_myinfo,
	};

	/**
	 * Filled in onCreate; setTitle writes to it, so setTitle must not run before the layout is
	 * set.
	 */
	private TextView label_title;
	/**
	 * Filled by initView in FRAGMENT_IDS order, so an index here is the same value as curentlay.
	 */
	private List<Fragment> fragments = new ArrayList<Fragment>();
	/**
	 * Index into fragments: 0 to 3 come from the tabs and 4 comes only from the cloud button.
	 */
	private int curentlay = 0;
	/**
	 * Static, so it keeps the last device volume update time across instances; onCreate sets it
	 * before any broadcast can read it.
	 */
	public static Date lastAdustVoiceTime = null;
	private ImageView bleBtn = null;
	private ImageView voiceBtn = null;
	private VerticalSeekBar voiceSeekBar = null;

	/**
	 * Handler message codes on mtimeHandler: hide the volume bar, and allow device volume updates
	 * again.
	 */
	private final int VOICE_INVISIBLE = 0x01;
	private final int VOICE_ADJUST = 0x02;

	/**
	 * Steps of the command chain started after a connection. Their codes differ from the two above
	 * so one handler can carry all of them.
	 */
	private final int ATCSBW = 0x03;
	private final int ATGTHW = 0x04;
	private final int ATGTUC = 0x05;
	private final int ATIOGT = 0x06;
	private final int SetBluetoothGatt = 0x07;

	/**
	 * Delay in ms between the connected broadcast and SetBluetoothGatt: 1000 for a known address,
	 * 2000 after the scan screen, 3000 after an automatic scan.
	 */
	private int waitGattTime = 1000;

	/**
	 * Gates device volume broadcasts; the shown code only ever sets it to true, on VOICE_ADJUST.
	 */
	private boolean canAdjustVolume = true;

	/**
	 * Five fragments but only four tabs, so the fifth one (index 4) is reachable only through the
	 * cloud button.
	 */
	private static final int[] FRAGMENT_IDS = { R.id.fragment_home, R.id.fragment_talk, R.id.fragment_loalmusic,
			R.id.fragment_myinfo, R.id.fragment_cloudmusic

	};

	private final HashMap<String, Integer> mapTab = new HashMap<String, Integer>();

	private void initMapFragment() {
		mapTab.put("home", R.id.fragment_home);
	}

	/**
	 * 名称：setTitle 作用：设置mainActivity的导航名称 参数：titleName最长名称; 返回值：无
	 */
	public void setTitle(String titleName) {
		// Drops the text after the last dot: "song.mp3" gives "song" and "a.b.mp3" gives "a.b".
		// ".mp3" has its dot at index 0, so it stays whole.
		int splitIndex = titleName.lastIndexOf(".");
		String s = titleName;
		if (splitIndex > 0) {
			s = titleName.substring(0, splitIndex);
		}

		label_title.setText(s);
	}

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);

		initMapFragment();

		// The layout must be set before findViewById and initView, which read views and fragments
		// from it.
		setContentView(R.layout.fragment_main);
		label_title = (TextView) findViewById(R.id.label_title);

		initView();
		lastAdustVoiceTime = new Date();
		
		// Stored in a static field; onDestroy checks this same field to decide whether the
		// receivers were registered.
		MusicApplication.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (MusicApplication.mBluetoothAdapter == null) {
			Toast.makeText(this, "蓝牙不适用", Toast.LENGTH_LONG).show();
			finish();
		} else {
		 	 // Created on the main thread; scanLeDevice and the scan callback post their delayed
		 	 // work here.
		 	 mScanHandler =new Handler();
			bleBtn = (ImageView) findViewById(R.id.blebutton);
			bleBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// While not connected, any pending link is dropped and the scan screen
					// opens. The address is cleared so the result of that screen supplies the next
					// one. While connected, a click only disconnects.
					if (MusicApplication.mBluetoothLeService.getState() != BluetoothLeService.STATE_CONNECTED) {
						// The service is dereferenced here without a null check, so this assumes
						// onServiceConnected has already run.
						MusicApplication.mBluetoothLeService.disconnect();

						MusicApplication.mDeviceAddress = null;
						Intent serverIntent = new Intent(getApplicationContext(), DeviceScanActivity.class);
						startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
					} else {
						MusicApplication.mBluetoothLeService.disconnect();
						MusicApplication.mDeviceAddress = null;
					}
				}
			});
		
			cloudBtn = (ImageView)findViewById(R.id.cloudbutton);
			cloudBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					 
					// Page 4 has no tab, so no radio button changes; playback is paused when
					// entering the cloud page.
					curentlay = 4;
					ChangeLayout();
					MusicApplication.Pause();
 
				}
			});
			 
			voiceSeekBar = (VerticalSeekBar)findViewById(R.id.voiceseekbar);
			voiceSeekBar.setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekBarChangeListener() {
				 @Override
				 public void onStopTrackingTouch(VerticalSeekBar vBar) {
				  
				 }
				 
				 @Override
				 public void onStartTrackingTouch(VerticalSeekBar vBar) {
				  
				 }
				 
				 @Override
				 public void onProgressChanged(VerticalSeekBar vBar, int progress,
				   boolean fromUser) {
					 // Only user drags act here; setProgress calls from the volume button and from
					 // device broadcasts do not echo back to the phone or device.
					 if (fromUser) {
						 resetInvisibleTime();
						 
						 // The phone stream is used in mode 1 while the device is connected, or in
						 // mode 2; in every other case the level goes to the device.
						 if((MusicApplication.musicMode == 1 && MusicApplication.mBluetoothLeService.getState() == BluetoothLeService.STATE_CONNECTED)
								 || MusicApplication.musicMode == 2) {
							 AudioManager mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
							 int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
							 int current = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
							 // The 0 to 100 progress is scaled to the stream range with integer
							 // division: progress 50 with max 15 gives 750/100 = 7.
							 int phonevoice = progress*max/100;
							 mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 
									 phonevoice, 
									 AudioManager.FLAG_PLAY_SOUND);
						 } else {
							 // The device takes 0 to 15: progress 50 gives 7, and progress 100
							 // gives 15.
							 int ivoice = (progress*15)/100;
							 MusicApplication.sendMessage(Constant.GattChacUUID5, "", new int[] {ivoice});
						 }	
					 }
				 }
				});
			
			voiceBtn = (ImageView)findViewById(R.id.imagevoice);
			voiceBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					 // In phone modes the bar shows the current stream level, e.g. current 7 of
					 // max 15 gives 700/15 = 46. Otherwise a query command is sent and the answer
					 // comes back through the "vo" broadcast extra.
					 if(MusicApplication.musicMode == 1 || MusicApplication.musicMode == 2) {
						 AudioManager mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
						 int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
						 int current = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
						 int phoneprocess = current*100/max;
						 voiceSeekBar.setProgress(phoneprocess);
					 } else {
						 MusicApplication.sendMessage(Constant.GattChacUUID1,Constant.ATCSBW, new int[]{});
					 }
					 // Showing the bar restarts the 5 s hide timer; the queued hide is removed
					 // first, so only one is pending.
					 voiceSeekBar.setVisibility(View.VISIBLE);
					 mtimeHandler.removeMessages(VOICE_INVISIBLE);
					 Message msg = mtimeHandler.obtainMessage(VOICE_INVISIBLE);
					 mtimeHandler.sendMessageDelayed(msg, 5000);
				}
			});
			
			initBT();
			
			// Registered only when an adapter exists, which matches the check in onDestroy.
			IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothDevice.ACTION_FOUND); // 用BroadcastReceiver来取得搜索结果
			filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
			filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
			filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			registerReceiver(searchDevices, filter);
		}
	}

	private BroadcastReceiver searchDevices = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Bundle b = intent.getExtras();
			// Logs every extra of every matching broadcast before the bond state is checked.
			Object[] lstName = b.keySet().toArray();
			// 显示所有收到的消息及其细节
			for (int i = 0; i < lstName.length; i++) {
				String keyName = lstName[i].toString();
				Log.e(keyName, String.valueOf(b.get(keyName)));
			}
			// 配对状态变化时记录当前状态
			if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Only logs the bond state; no connection is started from here.
				switch (device.getBondState()) {
				case BluetoothDevice.BOND_NONE:
					Log.d("BlueToothTestActivity", "取消配对");
					break;
				case BluetoothDevice.BOND_BONDING:
					Log.e("BlueToothTestActivity", "正在配对......");
					break;
				case BluetoothDevice.BOND_BONDED:
					Log.e("BlueToothPairedActivity", "完成配对");

					break;
				}
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case REQUEST_CONNECT_DEVICE:
			// When DeviceScanActivity returns with a device to connect
			if (resultCode == RESULT_OK) {
				// Get the device MAC address
				String address = data.getExtras().getString(DeviceScanActivity.EXTRA_DEVICE_ADDRESS);
				String deviceName = data.getExtras().getString(DeviceScanActivity.EXTRA_DEVICE_NAME);
				// The chosen device becomes the current one; the connected broadcast later saves
				// it to preferences.
				MusicApplication.mDeviceAddress = address;
				MusicApplication.mDeviceName = deviceName;
				// Set before connect so the connected broadcast uses the 2000 ms delay.
				waitGattTime = 2000;
				MusicApplication.mBluetoothLeService.connect(MusicApplication.mDeviceAddress);
			}
			break;
		case REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (resultCode == RESULT_OK) {
				// This binds the service after the user turns Bluetooth on; initBT may already
				// have bound it if the service was null.
				Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
				bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
			} else {
				// User did not enable Bluetooth or an error occured
				Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();

			}
			break;
		case REQUEST_CONNECT_DEVICE2:
			if (resultCode == RESULT_OK) {
				// Get the device MAC address
				String address = data.getExtras().getString(DeviceList2Activity.EXTRA_DEVICE_ADDRESS);
				// Get the BLuetoothDevice object
				BluetoothDevice device = MusicApplication.mBluetoothAdapter.getRemoteDevice(address);
				// Bonded devices get an A2DP connect. Unbonded ones get createBond, called through
				// reflection. A device still bonding gets neither.
				Method createBondMethod;
				Boolean returnValue = false;
				if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
					MusicApplication.mBluetoothLeService.connectA2DP();
				} else if (device.getBondState() == BluetoothDevice.BOND_NONE) {
					try {
						createBondMethod = BluetoothDevice.class.getMethod("createBond");
						Log.d("BlueToothTestActivity", "开始配对");
						// Progress of the bond only shows up later as log lines in searchDevices.
						returnValue = (Boolean) createBondMethod.invoke(device);
					} catch (NoSuchMethodException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Runs once from onCreate. The enable request is asynchronous, so the binding below can start
	 * while Bluetooth is still off.
	 */
	private void initBT() {
		if (!MusicApplication.mBluetoothAdapter.isEnabled()) {
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		}
		if (MusicApplication.mBluetoothLeService == null) {
			Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
			bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
		}
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.jalroria.music.broadcast");
		registerReceiver(mBroadcastReceiver, intentFilter);

		// The handler is created here, so every path that uses mtimeHandler runs after initBT. It
		// hides the bar after 5 s and allows device volume updates after 500 ms.
		mtimeHandler = new EffectInVisiableHandler();
		Message msg = mtimeHandler.obtainMessage(VOICE_INVISIBLE);
		mtimeHandler.sendMessageDelayed(msg, 5000);

		msg = mtimeHandler.obtainMessage(VOICE_ADJUST);
		mtimeHandler.sendMessageDelayed(msg, 500);
		
	}

 	private Handler mScanHandler;
	/**
	 * With true, a stop is queued 10 s ahead and the scan starts. With false, the scan stops at
	 * once, but an earlier queued stop still runs later.
	 */
	private void scanLeDevice(final boolean enable) {
		if (enable) {
		 	 mScanHandler.postDelayed(new Runnable() {
		            @Override
		            public void run() {
		            	MusicApplication.mBluetoothAdapter.stopLeScan(mLeScanCallback);
		                invalidateOptionsMenu();
		            }
		        }, SCAN_PERIOD);
		 
		 	MusicApplication.mBluetoothAdapter.startLeScan(mLeScanCallback);
		
		} else {
			MusicApplication.mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
		invalidateOptionsMenu();
	}

	// Code to manage Service lifecycle.
	public ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// Published in a static field so the other screens and this activity's listeners share
			// one service instance.
			MusicApplication.mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			MusicApplication.mBluetoothLeService.initialize();
			// On a new start the address saved at the last connection is the known device.
			if (MusicApplication.mDeviceAddress == null)
				MusicApplication.mDeviceAddress = SharePreference.getBLEAddress(MainFragment.this);
			// 已知设备地址时直接连接，否则扫描设备
			if (MusicApplication.mDeviceAddress != null && !MusicApplication.mDeviceAddress.isEmpty()) {
				// A known address connects directly with the short 1000 ms delay; with no address,
				// a scan runs and a match later connects with a 3000 ms delay.
				waitGattTime = 1000;
				MusicApplication.mBluetoothLeService.connect(MusicApplication.mDeviceAddress);
			} else {
				waitGattTime = 3000;
				scanLeDevice(true);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Cleared when the service is lost; callers that dereference it without checking
			// depend on it being set.
			MusicApplication.mBluetoothLeService = null;
		}
	};

	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Scan results may arrive off the main thread; this moves the checks and the handler
			// posts onto the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (device == null)
						return;
					if (device.getName() == null)
						return;
 					// Matching is by name prefix only. The scan is stopped first, and the connect
 					// waits 2 s on mScanHandler.
 					if (device.getName().startsWith("TimesBaby-BLE")) {
						scanLeDevice(false);// 停止扫描
						mScanHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								MusicApplication.mDeviceAddress = device.getAddress();
								MusicApplication.mDeviceName = device.getName();
								MusicApplication.mBluetoothLeService.connect(MusicApplication.mDeviceAddress);
							}
						}, 2000);
					}
				}
			});
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// receivers are only registered when a Bluetooth adapter exists
		if (MusicApplication.mBluetoothAdapter != null) {
			unregisterReceiver(mBroadcastReceiver);
			unregisterReceiver(searchDevices);
		}
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// -1 marks a missing extra, so a broadcast may carry a status, a volume, both or
			// neither.
			int iConncectStatus = intent.getIntExtra("com.jalroria.music.bluetooth.connectstatus", -1);
			if (iConncectStatus != -1) {
				switch (iConncectStatus) {
				case BluetoothLeService.STATE_DISCONNECTED:
					bleBtn.setImageResource(R.drawable.ble);
					break;
				case BluetoothLeService.STATE_CONNECTING:
					bleBtn.setImageResource(R.drawable.ble);
					break;

				// Connected saves the address for later reconnects and starts the delayed command
				// sequence. The button click and the handler steps check the same state.
				case BluetoothLeService.STATE_CONNECTED:
					bleBtn.setImageResource(R.drawable.ble2);
					SharePreference.putBLEAddress(context, MusicApplication.mDeviceAddress);
					
					Message msgGatt = mtimeHandler.obtainMessage(SetBluetoothGatt);
					// waitGattTime here is whichever value the last connect path set.
					mtimeHandler.sendMessageDelayed(msgGatt,waitGattTime);
					
					break;
				default:
					break;
				}
			}
			// Device level from 0 to 14 mapped to 0 to 100: level 14 gives 15*100/15 = 100, and
			// level 0 gives 6.
			int iVoice = intent.getIntExtra("com.jalroria.music.vo", -1);
			if (iVoice != -1) {
				if (canAdjustVolume) {
					
					 Date currentTime = new Date();
					 long l = currentTime.getTime()-lastAdustVoiceTime.getTime();
					  
					 voiceSeekBar.setProgress((iVoice+1)*100/15);
					 lastAdustVoiceTime = new Date();
				}
			}
		}
	};

	/**
	 * Fragment i shows page i. Page 0 is shown and the rest are hidden, each in its own
	 * transaction.
	 */
	private void initView() {
		for (int i = 0; i < FRAGMENT_IDS.length; i++) {
			fragments.add(getSupportFragmentManager().findFragmentById(FRAGMENT_IDS[i]));
		}

		for (int i = 0; i < MAIN_TAB_IDS.length; i++) {
			findViewById(MAIN_TAB_IDS[i]).setOnClickListener(new MainFragment.OnRadioListener());
		}

		getSupportFragmentManager().beginTransaction().show(fragments.get(0)).commit();

		for (int i = 1; i < fragments.size(); i++) {
			getSupportFragmentManager().beginTransaction().hide(fragments.get(i)).commit();
		}

	}

	/**
	 * Checks the clicked tab, unchecks the others, and switches to that tab's index.
	 */
	class OnRadioListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			for (int i = 0; i < MAIN_TAB_IDS.length; i++) {
				if (v.getId() == MAIN_TAB_IDS[i]) {
					((RadioButton) v).setChecked(true);
					curentlay = i;
					ChangeLayout();
				} else {
					((RadioButton) findViewById(MAIN_TAB_IDS[i])).setChecked(false);
				}
			}

		}
	}

	private ImageView cloudBtn=null;
	/**
	 * Resets both buttons, runs the side effects for the new page, then hides all fragments and
	 * shows the one at curentlay.
	 */
	private void ChangeLayout() {
		bleBtn.setVisibility(View.VISIBLE);
		cloudBtn.setVisibility(View.GONE);
		
		
		 // Page 1 sends a command, broadcasts music mode 3 and pauses playback. It then blocks the
		 // UI thread for 1 s before checking the SD song count.
		 if(curentlay == 1) {
			 MusicApplication.sendMessage(Constant.GattChacUUID1, Constant.ATTF, new int[] {
					 
			 });
			Intent mIntent = new Intent("com.jalroria.music.broadcast");           
			mIntent.putExtra("com.jalroria.music.musicmode",3);  
			MusicApplication.Pause();
			getApplicationContext().sendBroadcast(mIntent);
			
			try {
				Thread.sleep(1000);
				
				if(MusicApplication.sdMusicCount == 0) {
					Toast.makeText(getApplicationContext(), 
							"sd卡还没有准备好或者卡上没有音乐请稍后再试",
							 Toast.LENGTH_LONG)
							.show();
					// Returning here skips the fragment switch, so the previous page stays visible
					// even though the tab is checked.
					return;
				}
				MusicApplication.sendMessage(Constant.GattChacUUID1, Constant.ATSLBW, new int[] {
					 
				});
				MusicApplication.currentMusicStr = "";
				
				
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
		 }
		 // Page 2 sets music mode 1 and swaps the Bluetooth button for the cloud button. It then
		 // looks for a bonded device named "timesbaby", with any letter case.
		 if(curentlay == 2) {
			 MusicApplication.sendMessage(Constant.GattChacUUID1, Constant.ATBT, new int[] {
					 
			 });
			Intent mIntent = new Intent("com.jalroria.music.broadcast");           
			mIntent.putExtra("com.jalroria.music.musicmode",1);  
			getApplicationContext().sendBroadcast(mIntent);
			
			MusicApplication.musicMode = 1;
			
			
			bleBtn.setVisibility(View.GONE);
			cloudBtn.setVisibility(View.VISIBLE);
				 
				Set<BluetoothDevice> listDevice = MusicApplication.mBluetoothAdapter.getBondedDevices();
				int timesBabyCount=0;
				for (BluetoothDevice device: listDevice) {
					if(device.getName() != null && device.getName().toLowerCase().equals("timesbaby")) {
						timesBabyCount++;
						break;
					}
				}
				// With no such bond, a toast shows for 10000 ms and the system Bluetooth settings
				// open.
				if(timesBabyCount==0) {
					CommonUtils.showMyToast(Toast.makeText(getApplicationContext(), 
							"如果音乐球想播放手机音乐,请手动连接名为TimesBaby的蓝牙然后点击返回按钮！",
							 Toast.LENGTH_LONG),10000);
					startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
				}
		}
		
		// Page 3 only sends one command before the switch.
		if(curentlay == 3) {
			MusicApplication.sendMessage(Constant.GattChacUUID1, Constant.ATGTHW, new int[] {
					 
			});
		}
		for (int i = 0; i < fragments.size(); i++) {
			getSupportFragmentManager().beginTransaction().hide(fragments.get(i)).commit();
		}
		getSupportFragmentManager().beginTransaction().show(fragments.get(curentlay)).commit();
	}

	/**
	 * Page 4 is at or past the tab count, so the radio buttons are left unchanged for the cloud
	 * page.
	 */
	public void changeSelectPage(int page) {
		curentlay = page;
		ChangeLayout();

		if (page < MAIN_TAB_IDS.length) {
			for (int i = 0; i < MAIN_TAB_IDS.length; i++) {
				if (i == page) {
					((RadioButton) findViewById(MAIN_TAB_IDS[i])).setChecked(true);
				} else {
					((RadioButton) findViewById(MAIN_TAB_IDS[i])).setChecked(false);
				}

			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean keyStatus;
		// Held-key repeats are ignored. Back from any page except home goes to page 0 and consumes
		// the key; on home the default handling runs.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			if (!(fragments.get(curentlay).getId() == R.id.fragment_home)) {
				changeSelectPage(0);
				keyStatus = true;
			} else {
				keyStatus = super.onKeyDown(keyCode, event);
			}

		} else {
			keyStatus = super.onKeyDown(keyCode, event);
		}

		return keyStatus;

	}

	/**
	 * Posts the id only when CommonUtils reports a network; all three callbacks are empty, so the
	 * result is not used.
	 */
	private void LinkBox(String boxID) {
		if (CommonUtils.checkNetwork(getApplicationContext())) {
			FinalHttp http = new FinalHttp();
			AjaxParams params = new AjaxParams();
			params.put("id", boxID);
			http.post(Constant.BOX_LINK, params, new AjaxCallBack<String>() {

				@Override
				protected void onStart() {
					// 开始请求的通知动作，一般在显示进度条
				}

				@Override
				protected void onSuccess(String t) {
					// 返回请求成功的结果
				}

				@Override
				protected void onFailure(Throwable t, int errorNo, String strMsg) {
				}
			});
		}
	}

	/**
	 * Null until initBT runs; every listener that uses it fires only after onCreate has finished.
	 */
	private EffectInVisiableHandler mtimeHandler;

	/**
	 * Removes any pending hide before queuing a new one, so the bar hides 5 s after the latest
	 * touch.
	 */
	public void resetInvisibleTime() {
		mtimeHandler.removeMessages(VOICE_INVISIBLE);
		Message msg = mtimeHandler.obtainMessage(VOICE_INVISIBLE);
		mtimeHandler.sendMessageDelayed(msg, 5000);
	}
	
	/**
	 * Same pattern for VOICE_ADJUST, with a 5 s delay.
	 */
	public void resetAdjustTime() {
		mtimeHandler.removeMessages(VOICE_ADJUST);
		Message msg = mtimeHandler.obtainMessage(VOICE_ADJUST);
		mtimeHandler.sendMessageDelayed(msg, 5000);
	}
	
	/**
	 * Built on the main thread by initBT, so its messages run on the UI thread and can touch
	 * views.
	 */
	private class EffectInVisiableHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case VOICE_INVISIBLE:
				// Hidden with INVISIBLE, so the bar keeps its layout space.
				voiceSeekBar.setVisibility(View.INVISIBLE);
				Log.i("", "run**********************");
				break;
				
			case VOICE_ADJUST:
				canAdjustVolume = true;
				break;
			 
			// Each step sends its command only while the service is connected, but it always
			// schedules the next step, so the chain runs to the end even after a disconnect.
			// Removing msg.what drops any duplicate of this step still queued.
			case ATGTHW:
				if (MusicApplication.mBluetoothLeService.getState() == BluetoothLeService.STATE_CONNECTED) {
					MusicApplication.sendMessage(Constant.GattChacUUID1, Constant.ATGTHW, new int[] {});
					Log.i("", "run order ATGTHW");
				}
				// Chain timing after SetBluetoothGatt: ATGTUC +2000, ATCSBW +1000, ATGTHW +500,
				// ATIOGT +500. With a known address, the last command goes about 1000 + 4000 =
				// 5000 ms after the connected broadcast.
				Message msg2 = mtimeHandler.obtainMessage(ATIOGT); 
				mtimeHandler.sendMessageDelayed(msg2,500);
				mtimeHandler.removeMessages(msg.what);
				break;

			case ATGTUC:
				if (MusicApplication.mBluetoothLeService.getState() == BluetoothLeService.STATE_CONNECTED) {
					MusicApplication.sendMessage(Constant.GattChacUUID1, Constant.ATGTUC, new int[] { 0 });
					Log.i("", "run order ATGTUC");
				}
				Message msg1 = mtimeHandler.obtainMessage(ATCSBW); 
				mtimeHandler.sendMessageDelayed(msg1,1000);
				mtimeHandler.removeMessages(msg.what);
				break;
				
			case ATCSBW:
				if (MusicApplication.mBluetoothLeService.getState() == BluetoothLeService.STATE_CONNECTED) {
					MusicApplication.sendMessage(Constant.GattChacUUID1, Constant.ATCSBW, new int[] {});
					Log.i("", "run order ATCSBW");
				}
				Message msg3 = mtimeHandler.obtainMessage(ATGTHW); 
				mtimeHandler.sendMessageDelayed(msg3,500);
				
				mtimeHandler.removeMessages(msg.what);
				break;	
				
			// Last step: it queues nothing further.
			case ATIOGT:
				if (MusicApplication.mBluetoothLeService.getState() == BluetoothLeService.STATE_CONNECTED) {
					MusicApplication.sendMessage(Constant.GattChacUUID1, Constant.ATIOGT, new int[] {});
					Log.i("", "run order ATIOGT");
				}
				
				mtimeHandler.removeMessages(msg.what);
				break;		
				
				
			case SetBluetoothGatt:
				// Runs with no state check, unlike the later steps, and always schedules ATGTUC.
				MusicApplication.mBluetoothLeService.SetBluetoothGatt();
				
				Message msg0 = mtimeHandler.obtainMessage(ATGTUC); 
				mtimeHandler.sendMessageDelayed(msg0,2000);
				
				mtimeHandler.removeMessages(msg.what);
				break;
				
			default:
				break;
			}
		}
	}
	
	 
}
