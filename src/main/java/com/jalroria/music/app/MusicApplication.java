/*
 * Holds app-wide state for a music player that talks to a Bluetooth device: static fields shared
 * by the whole process carry the device link, the local MediaPlayer and its playlist, and the
 * paths and database set up in onCreate. Messages posted to mHandler carry Bluetooth frames, which
 * it parses in hex form by prefix and re-broadcasts as Intent extras. Outgoing commands go through
 * sendMessage to a GATT characteristic found by UUID prefix. Local playback needs
 * initLocalFileMusic to run first, because PlayNext, PlayPre, play, StartPlay and Pause use mp and
 * listMusic without null checks. File helpers copy bundled music assets into baseFileMusicPath.
 */
package com.jalroria.music.app;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.baidu.location.LocationClient;
import com.jalroria.music.BluetoothChatService;
import com.jalroria.music.BluetoothLeService;
import com.jalroria.music.FileUtil;
import com.jalroria.music.R;
import com.jalroria.music.db.DbUtils;
import com.jalroria.music.utils.CommonUtils;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Most fields are static so any component can read them without a reference; mContext,
 * baseFilePath and dbUtils stay null until onCreate runs.
 */
public class MusicApplication extends Application {
	public static Context mContext;
	public static DbUtils dbUtils;
	public LocationClient mLocationClient;
	private int WRITE_EXTERNAL_STORAGE = 10;
	private int ACCESS_COARSE_LOCATION = 1;
	private int needPermissionTimes = 0;
	public static String currentBoxModel = "";
	public static String currentBoxID = "";
	/**
	 * Repeat mode read by PlayNext: 0 advances and wraps to the first track, 1 repeats the current
	 * track, 2 picks a random track, and any other value always goes to the first track.
	 */
	public static int recycleMode = 0;
	public static HashMap<String, Object> cache = new HashMap<String, Object>();
	public static Set<String> keys = new HashSet<String>();
	public static String baseFilePath = null;
	/**
	 * Updated by mHandler from volume frames, so it holds the last volume the device reported.
	 */
	public static int currentBTVolume = 0;
	public static int sdMusicCount = 0;
	public static String currentMusicStr = "";
	public static String memberID;
	public static String bindMobile;
	public static int displayWidth;
	public static int displayHeight;
	public static String baseFileMusicPath = null;

	public static String deviceToken = "";

	private static MusicApplication instance;
	public static BluetoothChatService mChatService = null;
	public static File mCurrentFile = null;
	public static Date lastReportMusicNameTime = null;
	public static Date lastReportStatusTime = null;
	/**
	 * Stamped with the current time whenever mHandler sees one of the list-related frames.
	 */
	public static Date lastReportListTime = null;
	public static Date lastSetVolumeTime = null;
	public static BluetoothAdapter mBluetoothAdapter = null;

	public static BluetoothLeService mBluetoothLeService = null;

	/**
	 * Searched in order by getCharacteristic, so when several UUIDs share a prefix the earliest
	 * entry wins.
	 */
	public static ArrayList<BluetoothGattCharacteristic> mGattCharacteristics = new ArrayList<BluetoothGattCharacteristic>();

	// Playing music line
	public static MediaPlayer mp = null;
	public static boolean isMPPlay = true;
	public static boolean isTFPlay = true;
	public static List<File> listMusic = null;
	public static int musicMode = 1;

	/**
	 * Returns the instance stored in onCreate; if called earlier it builds and caches a new
	 * object, which onCreate later replaces.
	 */
	public static MusicApplication getInstance() {
		if (instance == null) {
			instance = new MusicApplication();
		}
		return instance;
	}

	public static String mDeviceAddress;
	public static String mDeviceName;
	/**
	 * Values of Message.what that mHandler switches on; MESSAGE_DEVICE_NAME and MESSAGE_TOAST have
	 * no case there, so such messages do nothing.
	 */
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;

	public static final int MESSAGE_DEVICE_NAME = 4;

	public static final int MESSAGE_TOAST = 5;

	/**
	 * Bound to the Looper of the thread that loads this class; each message becomes at most one
	 * broadcast carrying only the extras its frame matched.
	 */
	public static final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// One Intent is filled by every matching branch below, so a single frame can yield
			// several extras.
			Intent mIntent = new Intent("com.jalroria.music.broadcast");
			switch (msg.what) {
			// arg1 carries the connection state, which is forwarded unchanged.
			case MESSAGE_STATE_CHANGE:
				mIntent.putExtra("com.jalroria.music.bluetooth.connectstatus", msg.arg1);
				mContext.sendBroadcast(mIntent);
				break;
			case MESSAGE_WRITE:
				byte[] writeBuf = (byte[]) msg.obj;
				// construct a string from the buffer
				String writeMessage = new String(writeBuf);

				break;
			case MESSAGE_READ:
				// arg1 is the count of valid bytes; copying only that many drops stale buffer
				// bytes. Example: a 20-byte buffer with arg1 = 6 gives a 6-byte readBuf and a
				// 12-character hexString.
				byte[] readBuf = Arrays.copyOf((byte[]) msg.obj, msg.arg1);
				String hexString = CommonUtils.bytesToHexString(readBuf);
				String readString = CommonUtils.hexToString(hexString, false);
				String fixString = CommonUtils.hexToString(hexString, true);
				Log.e("hexString", hexString);
				// construct a string from the valid bytes in the buffer
				String readMessage;
				try {
					readMessage = new String(readBuf, 0, msg.arg1, "UTF-8");
					// The battery level is the third byte read as a signed byte, so values above
					// 127 arrive negative.
					if (readString.startsWith("BV")) {
						mIntent.putExtra("com.jalroria.music.bluetoothpower", (int) readBuf[2]);
						
					}
					if (readString.indexOf("OPMU") >= 0) {
						// The fifth byte picks the mode: 3 maps to musicmode 1, 1 or 2 map to 3,
						// any other value adds nothing. A later OPAU match overwrites this extra
						// with 2.
						int muMode = readBuf[4];
						if (muMode == 3) {
							mIntent.putExtra("com.jalroria.music.musicmode", 1);
						} else if (muMode == 1 || muMode == 2) {
							mIntent.putExtra("com.jalroria.music.musicmode", 3);
							
						}

					}
					if (readString.indexOf("OPAU") >= 0) {
						mIntent.putExtra("com.jalroria.music.musicmode", 2);
					}
					// The 9 bytes after the 4-byte tag (hex chars 8 to 25) are sent as raw hex,
					// then the rest of the frame is re-parsed so the following checks see what
					// comes after it. A frame under 13 bytes makes substring throw an exception
					// the catch below does not handle.
					if (readString.startsWith("CSMU")) {
						String csmu = hexString.substring(8, 26);
						String csmuStr = CommonUtils.hexToString(csmu, true);
						mIntent.putExtra("com.jalroria.music.csmu", csmu);
						hexString = hexString.substring(26);
						readString = CommonUtils.hexToString(hexString, false);
						csmuStr = CommonUtils.hexToString(hexString, true);
					}
					// Takes up to 16 bytes after the tag: with at least 20 bytes the field is hex
					// chars 8 to 39 and the remainder is re-parsed for the later checks; otherwise
					// the rest of the frame is the field.
					if (readString.startsWith("CSMN")) {
						String csmnStr = CommonUtils.hexToString(hexString.substring(8), true);
						String csmn;

						if (hexString.length() >= 40) {
							csmn = hexString.substring(8, 40);
							hexString = hexString.substring(40);
							readString = CommonUtils.hexToString(hexString, false);
							csmnStr = CommonUtils.hexToString(hexString, true);

						} else {
							csmn = hexString.substring(8);
						}
						mIntent.putExtra("com.jalroria.music.csmn", csmn);
					}

					// Same split with a one-byte tag: hex chars 2 to 39 (19 bytes) form the field
					// when the frame has 20 bytes or more. The block appears three times, so up to
					// three back-to-back M records are consumed, but each writes the same extra
					// and only the last value is kept.
					if (readString.startsWith("M")) {
						String mStr = CommonUtils.hexToString(hexString.substring(2), true);
						String m;

						if (hexString.length() >= 40) {
							m = hexString.substring(2, 40);
							hexString = hexString.substring(40);
							readString = CommonUtils.hexToString(hexString, false);
							mStr = CommonUtils.hexToString(hexString, true);

						} else {
							m = hexString.substring(2);
						}
						mIntent.putExtra("com.jalroria.music.m", m);
					}
					if (readString.startsWith("M")) {
						String mStr = CommonUtils.hexToString(hexString.substring(2), true);
						String m;

						if (hexString.length() >= 40) {
							m = hexString.substring(2, 40);
							hexString = hexString.substring(40);
							readString = CommonUtils.hexToString(hexString, false);
							mStr = CommonUtils.hexToString(hexString, true);

						} else {
							m = hexString.substring(2);
						}
						mIntent.putExtra("com.jalroria.music.m", m);
					}
					if (readString.startsWith("M")) {
						String mStr = CommonUtils.hexToString(hexString.substring(2), true);
						String m;

						if (hexString.length() >= 40) {
							m = hexString.substring(2, 40);
							hexString = hexString.substring(40);
							readString = CommonUtils.hexToString(hexString, false);
							mStr = CommonUtils.hexToString(hexString, true);

						} else {
							m = hexString.substring(2);
						}
						mIntent.putExtra("com.jalroria.music.m", m);
					}
					// Volume is the two bytes after the prefix as an unsigned big-endian number;
					// for example 564f0032 gives 0x0032 = 50.
					if (hexString.startsWith("564f")) {// volume
						currentBTVolume = Integer.parseInt(hexString.substring(4, 8), 16);
						mIntent.putExtra("com.jalroria.music.vo", currentBTVolume);
					}
					if (hexString.startsWith("494f")) {
						// Forwards the first 14 bytes as hex; a shorter frame makes substring
						// throw.
						mIntent.putExtra("com.jalroria.music.io", hexString.substring(0, 28));

					}
					if (hexString.startsWith("4d53")) {
						// The byte after the prefix is the order value; for example 4d5307 gives
						// 7.
						int btorder = Integer.parseInt(hexString.substring(4, 6), 16);
						mIntent.putExtra("com.jalroria.music.btorder", btorder);
						lastReportListTime = new Date();
					}
					// These frames are forwarded whole as hex with 9999 in front, so the receiver
					// parses the list itself.
					if (hexString.startsWith("5300") || hexString.startsWith("5301") || hexString.startsWith("5302") || hexString.startsWith("5303") || hexString.startsWith("5304")) {
						hexString = "9999" + hexString;
						mIntent.putExtra("com.jalroria.music.musiclist", hexString);
						lastReportListTime = new Date();

					}
					if (hexString.startsWith("00ff")) {
						hexString = "9999" + hexString;
						mIntent.putExtra("com.jalroria.music.musiclist", hexString);
						lastReportListTime = new Date();

					}
					// Only refreshes the list timestamp; no extra is added, so this match alone
					// triggers no broadcast.
					if (readString.startsWith("OTMUSL")) {
						String list = CommonUtils.hexToString(hexString.substring(12), true);
						lastReportListTime = new Date();
					}
					// Model and box ID are sent as decoded text with their tag still at the front.
					if (readString.startsWith("CHWJD")) {
						mIntent.putExtra("com.jalroria.music.model", readString);

					}
					if (readString.startsWith("IMEI")) {
						mIntent.putExtra("com.jalroria.music.boxid", readString);
					}
					// Frames matching no branch leave the Intent without extras, and then nothing
					// is broadcast.
					if (mIntent.getExtras() != null) {
						mContext.sendBroadcast(mIntent);
					}

				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				break;

			}
		}
	};

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Replaces any object getInstance created earlier with the real application.
		instance = this;
		mContext = getApplicationContext();
		mLocationClient = new LocationClient(getApplicationContext());
		initImageLoader(mContext);

		// Without mounted external storage, files go under the cache dir; otherwise under the
		// external app data folder with 1.0 appended to the package name.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			baseFilePath = getCacheDir().getPath() + File.separator + "jidablemusic";
		} else {
			baseFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + mContext.getPackageName() + "1.0";
		}
		// Music folder read by initLocalFileMusic and filled by copyAssertToData.
		baseFileMusicPath = baseFilePath + "/music";

		// Same configuration as createDB, which can rebuild dbUtils later from mContext.
		DbUtils.DaoConfig daoConfig = new DbUtils.DaoConfig(mContext);
		daoConfig.setDbName("jdmusic.db");
		daoConfig.setDbVersion(2);
		dbUtils = DbUtils.create(daoConfig);
		dbUtils.configDebug(true);

	}

	/**
	 * Relies on mContext, so it works only after onCreate has run.
	 */
	public static void createDB() {
		DbUtils.DaoConfig daoConfig = new DbUtils.DaoConfig(mContext);
		daoConfig.setDbName("jdmusic.db");
		daoConfig.setDbVersion(2);
		dbUtils = DbUtils.create(daoConfig);
		dbUtils.configDebug(true);
	}

	// music play start
	public static void PlayNext() {
		// -1 stands for no current track or a track no longer in the list. With 3 tracks in mode
		// 0, index 0 goes to 1 and index 2 wraps to 0.
		int currentFileIndex = -1;
		if (mCurrentFile != null)
			currentFileIndex = listMusic.indexOf(mCurrentFile);

		int nextFileIndex = 0;
		if (recycleMode == 0 && currentFileIndex >= 0 && currentFileIndex < listMusic.size() - 1)
			nextFileIndex = currentFileIndex + 1;
		if (recycleMode == 1) {
			if (currentFileIndex == -1) {
				nextFileIndex = 0;
			} else {
				nextFileIndex = currentFileIndex;
			}
		}
		if (recycleMode == 2) {// random
			// Math.random() is below 1, so the index stays below size; an empty list still fails
			// at get.
			nextFileIndex = (int) (Math.random() * listMusic.size());
		}
		if (play(listMusic.get(nextFileIndex)))
			StartPlay();
	}

	/**
	 * Ignores recycleMode and always steps backwards, wrapping to the last track.
	 */
	public static void PlayPre() {
		// With no current track it starts from the first, so it steps back to the last. For 3
		// tracks, index 0 gives 2 and index 2 gives 1; an unlisted file (-1) also gives the last.
		if (mCurrentFile == null) {
			mCurrentFile = listMusic.get(0);
		}
		int currentFileIndex = listMusic.indexOf(mCurrentFile);

		int preFileIndex = listMusic.size() - 1;
		if (currentFileIndex >= 1)
			preFileIndex = (currentFileIndex - 1);
		if (play(listMusic.get(preFileIndex)))
			StartPlay();
	}

	public static void StartPlay() {
		isMPPlay = true;
		// Rewinds a playing track so start() restarts it from the beginning.
		if (mp.isPlaying()) {
			mp.pause();
			mp.seekTo(0);
		}
		mp.start();
		Intent mIntent = new Intent("com.jalroria.music.broadcast.mp3");
		mIntent.putExtra("com.jalroria.music.ismp3play", 1);
		mContext.sendBroadcast(mIntent);
	}

	public static void Pause() {
		// Broadcasts and pauses only while playing, so repeated calls send a single broadcast.
		if (mp.isPlaying()) {
			Intent mIntent = new Intent("com.jalroria.music.broadcast.mp3");
			mIntent.putExtra("com.jalroria.music.ismp3play", 0);
			mContext.sendBroadcast(mIntent);
			mp.pause();
		}

	}

	public static boolean play(File file) {
		// reset() returns the player to idle, which setDataSource needs after a previous track.
		mp.reset();
		try {
			// mCurrentFile changes even if loading then fails. A failure is logged and returns
			// false, so the caller does not start the player.
			mCurrentFile = file;
			mp.setDataSource(file.getAbsolutePath());
			// Synchronous prepare blocks the calling thread until the file is ready.
			mp.prepare();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static void initLocalFileMusic() {
		// Playlist order is whatever FileUtil returns; the index logic in PlayNext and PlayPre
		// follows it.
		mp = new MediaPlayer();
		listMusic = new ArrayList<File>();
		listMusic.addAll(FileUtil.getListMusicFiles(baseFileMusicPath));
	}

	// music play end
	public static BluetoothGattCharacteristic getCharacteristic(String characteristicID) {
		// Case-insensitive prefix match on UUID strings, so the first few hex digits are enough;
		// returns null when nothing matches.
		BluetoothGattCharacteristic resultCharac = null;
		for (BluetoothGattCharacteristic chac : mGattCharacteristics) {
			if (chac.getUuid().toString().toLowerCase().startsWith(characteristicID.toLowerCase())) {
				resultCharac = chac;
				break;
			}
		}

		return resultCharac;
	}

	/**
	 * The payload is the message bytes in the default charset followed by each number cast to one
	 * byte, keeping its low 8 bits: sendMessage(id, "AB", 300) sends 'A', 'B', 44 because 300 &
	 * 0xFF = 44.
	 */
	public static void sendMessage(String characteristicID, String message, int... numbers) {
		// In any state other than STATE_CONNECTED, a toast is shown and nothing is sent.
		if (mBluetoothLeService.getState() != BluetoothLeService.STATE_CONNECTED) {
			Toast.makeText(mContext, R.string.not_connected, Toast.LENGTH_SHORT).show();
			return;
		}

		// Check that there's actually something to send
		if (message.length() > 0 || numbers != null) {
			// Get the message bytes and append the numbers as raw bytes
			byte[] send = message.getBytes();
			int numberLength = 0;
			if (numbers != null)
				numberLength = numbers.length;
			byte[] payload = new byte[send.length + numberLength];
			for (int i = 0; i < send.length; i++) {
				payload[i] = send[i];
			}
			if (numbers != null) {
				for (int j = 0; j < numbers.length; j++) {
					payload[send.length + j] = (byte) numbers[j];
				}

			}
			BluetoothGattCharacteristic chac = getCharacteristic(characteristicID);
			// IDs matching no characteristic are dropped silently.
			if (chac != null)
				mBluetoothLeService.writeCharacteristic(chac, payload);
		}
	}

	/**
	 * Copies every file in the music asset folder to baseFileMusicPath, URL-decoding names for the
	 * target files.
	 */
	public static void copyAssertToData() {
		AssetManager am = mContext.getAssets();
		try {
			String[] filelist = am.list("music");
			for (int i = 0; i < filelist.length; i++) {
				File fromFile = new File(filelist[i]);
				String name = fromFile.getName();

				InputStream is = am.open("music/" + name);
				name = URLDecoder.decode(name, "utf-8");
				File toFile = new File(baseFileMusicPath + "/" + name);
				copyFileFromStream(is, toFile, false);

			}
		} catch (IOException e) {
			// A failure to list or open an asset ends the loop; files already copied stay.
			Log.e("readfile", e.getMessage());
		}

	}

	/**
	 * Closes the given stream through try-with-resources. rewrite only deletes first; the output
	 * stream truncates an existing file either way. A null stream does nothing.
	 */
	public static void copyFileFromStream(InputStream fromFileStream, File toFile, Boolean rewrite) {
		if (fromFileStream != null) {

			if (!toFile.getParentFile().exists()) {
				toFile.getParentFile().mkdirs();
			}

			if (toFile.exists() && rewrite) {

				toFile.delete();
			}

			try (InputStream fosfrom = fromFileStream; FileOutputStream fosto = new FileOutputStream(toFile)) {
				byte bt[] = new byte[1024];
				int c;
				// read returns -1 at end of stream; the loop also stops on a zero-byte read.
				while ((c = fosfrom.read(bt)) > 0) {

					fosto.write(bt, 0, c);

				}

			} catch (Exception ex) {
				Log.e("readfile", ex.getMessage());
			}
		}
	}

	/**
	 * Copies only a readable regular file; otherwise it returns without logging. On an error the
	 * target may be left partly written.
	 */
	public static void copyFile(File fromFile, File toFile, Boolean rewrite) {

		if (fromFile.exists() && fromFile.isFile() && fromFile.canRead()) {

			if (!toFile.getParentFile().exists()) {

				toFile.getParentFile().mkdirs();

			}

			if (toFile.exists() && rewrite) {

				toFile.delete();
			}

			try (FileInputStream fosfrom = new FileInputStream(fromFile); FileOutputStream fosto = new FileOutputStream(toFile)) {

				byte bt[] = new byte[1024];

				int c;

				while ((c = fosfrom.read(bt)) > 0) {

					fosto.write(bt, 0, c); // 将内容写到新文件当中

				}

			} catch (Exception ex) {

				Log.e("readfile", ex.getMessage());

			}

		}

	}

	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Clears mp after release so no caller reuses a released player.
	 */
	public void onTerminate() {
		mp.release();
		mp = null;

		super.onTerminate();
	}

	/**
	 * Lower thread priority keeps loading behind the UI, LIFO serves the newest request first, and
	 * disc cache files are named by an MD5 hash of the image URI.
	 */
	public static void initImageLoader(Context context) {
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).threadPriority(Thread.NORM_PRIORITY - 2).denyCacheImageMultipleSizesInMemory().discCacheFileNameGenerator(new Md5FileNameGenerator()).tasksProcessingOrder(QueueProcessingType.LIFO).writeDebugLogs()
				.build();

		ImageLoader.getInstance().init(config);
	}

}
