/*
 * Runs the home screen for a Bluetooth music box: it listens for broadcasts that report the box's
 * ID, model, light states, play mode, play progress and song name, and mirrors them into the views
 * and the shared MusicApplication state. The light buttons send on/off commands over a GATT
 * characteristic. The play controls go either to the box (mode 3) or to the phone's own player
 * (mode 1). After a box ID arrives, LinkBox fetches that box's configuration from the server and
 * stores it as the single BoxSetting row. refreshBoxSetting then rebuilds the button area, labels,
 * marquee text and background carousel from that row. The receiver lives from onCreate to
 * onDestroy, and a one-second progress ticker lives from onCreateView to onDestroyView.
 */
package com.jalroria.music.ui.fragment;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.jalroria.music.BluetoothLeService;
import com.jalroria.music.R;
import com.jalroria.music.app.BaseActivity;
import com.jalroria.music.app.MusicApplication;
import com.jalroria.music.app.SharePreference;
import com.jalroria.music.bean.BoxSetting;
import com.jalroria.music.bean.BoxSettingBean;
import com.jalroria.music.exception.DbException;
import com.jalroria.music.images.AsyncImageLoader;
import com.jalroria.music.network.AjaxCallBack;
import com.jalroria.music.network.AjaxParams;
import com.jalroria.music.network.FinalHttp;
import com.jalroria.music.utils.CommonUtils;
import com.jalroria.music.utils.Constant;
import com.jalroria.music.utils.TimeUtil;
import com.jalroria.music.utils.UMengHelper;
import com.jalroria.music.view.AutoScrollTextView;
import com.jalroria.music.view.ImageCycleView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home screen fragment; per-view listeners do the click handling, so the interface's own onClick
 * stays empty.
 */
public class HomeFragment extends BaseFragment implements OnClickListener {

	/**
	 * The four light buttons and their labels are rebound by findView every time a button layout
	 * is inflated, so they always refer to the layout most recently added to llButton.
	 */
	private ImageView snowButton = null;
	private ImageView lightButton = null;
	private ImageView flashButton = null;
	private ImageView greenLightButton = null;

	private ImageCycleView imagebackground = null;
	private TextView snowTV = null;
	private TextView lightTV = null;
	private TextView flashTV = null;
	private TextView greenLightTV = null;
	// 广告图片URL
	private List<ImageCycleView.ImageInfo> bgList = new ArrayList<ImageCycleView.ImageInfo>();

	private ImageView modeButton = null;
	private ImageView preButton = null;
	private ImageView nextButton = null;
	private ImageView playButton = null;
	private RelativeLayout layout_mainhome = null;

	private SeekBar seekBar = null;
	private TextView tvAll = null;

	private LinearLayout llButton = null;

	/**
	 * Local on/off mirror of each light. A click flips it right away, and setLightButtonStatus
	 * overwrites it when the box reports its IO state.
	 */
	private boolean isSnow = false;
	private boolean isFlash = false;
	private boolean isLight = false;
	private boolean isGreenLight = false;

	public Date lastLocalMusicTime = null;
	/**
	 * Icon state for box (mode 3) playback. Only the play button listener changes it, and it
	 * starts as true.
	 */
	private boolean isPlay = true;
	private Handler handler = null;
	private Runnable runnable = null;
	/**
	 * Reassembly buffer for a song name that arrives as hex in several broadcasts.
	 * currentNameLength is the expected byte count, so the name is complete when the hex length
	 * equals twice that count.
	 */
	private String currentMusicNameHex = "";
	private int currentNameLength = 0;

	/**
	 * currentPlayTime and totalPlayTime are in seconds and feed the ticker's percentage
	 * calculation.
	 */
	int currentPlayTime = 0; // 当前音乐时间进度(单位秒)
	int currentCodeMode = 1; // 当前音乐名称编码模式
	int totalPlayTime = 0;// 总时间(单位秒)

	RelativeLayout layout_headempty = null;

	LayoutInflater layInflater = null;
	ViewGroup viewGroupContainer = null;
	private AutoScrollTextView tv_grats = null;

	private ImageLoadingListener animateFirstListener = null;
	PopupWindow mPopupWindow = null;
	private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * used to display image option for image loader
	 */
	private DisplayImageOptions options = new DisplayImageOptions.Builder().resetViewBeforeLoading(true)
			.cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(android.graphics.Bitmap.Config.RGB_565)
			.build();

	private static final int REQUEST_CONNECT_DEVICE2 = 4;

	/**
	 * Handles three actions. On the main action, every extra is optional and checked on its own in
	 * a fixed order, so one intent may update several things at once.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.jalroria.music.broadcast.umeng")) {
				String memberID = SharePreference.getMemberID(getActivity());
				UMengHelper.SetPushDeviceToken(getActivity(), MusicApplication.deviceToken, memberID,
						MusicApplication.currentBoxID);
			}
			if (intent.getAction().equals("com.jalroria.music.broadcast.mp3")) {
				// -1 means the extra is absent; only 1 or 0 changes the play state and icon.
				int ismp3play = intent.getIntExtra("com.jalroria.music.ismp3play", -1);
				if (ismp3play == 1) {
					MusicApplication.isMPPlay = true;
					playButton.setImageResource(R.drawable.tb_pause);
				} else if (ismp3play == 0) {
					MusicApplication.isMPPlay = false;
					playButton.setImageResource(R.drawable.tb_play);
				}

				// mp3size is in milliseconds and is turned into seconds, e.g. 215000 gives 215.
				// The position resets to 0 for the new track.
				int mp3Size = intent.getIntExtra("com.jalroria.music.mp3size", 0);
				if (mp3Size > 0) {
					currentPlayTime = 0; // 秒
					totalPlayTime = mp3Size / 1000; // 秒
					tvAll.setText(TimeUtil.secToTime(totalPlayTime));
					Message message = uiHandler.obtainMessage();
					message.what = 1;
					uiHandler.sendMessage(message);
				}
			}
			// 盒子信息
			if (intent.getAction().equals("com.jalroria.music.broadcast")) {
				// 刷新盒子配置页面
				boolean setBoxInfo = intent.getBooleanExtra("com.jalroria.music.setboxinfo", false);
				// The setboxinfo flag re-fetches the configuration for the box ID already stored.
				if (setBoxInfo) {
					LinkBox(MusicApplication.currentBoxID);
				}

				// 手机蓝牙连接状态
				int connectStatus = intent.getIntExtra("com.jalroria.music.bluetooth.connectstatus", -1);
				// Both disconnected and connecting restore the default layout and drop the cached
				// BoxSetting table, so refreshBoxSetting finds nothing until LinkBox saves a new
				// row.
				if (connectStatus != -1) {
					switch (connectStatus) {
					case BluetoothLeService.STATE_DISCONNECTED:
						resetBoxSetting();
						try {
							MusicApplication.dbUtils.dropTable(BoxSetting.class);
						} catch (DbException e) {
							e.printStackTrace();
						}
						break;
					case BluetoothLeService.STATE_CONNECTING:
						resetBoxSetting();

						try {
							MusicApplication.dbUtils.dropTable(BoxSetting.class);
						} catch (DbException e) {
							e.printStackTrace();
						}
						break;
					default:
					}
				}

				// 盒子型号
				String currentModel = intent.getStringExtra("com.jalroria.music.model");
				if (currentModel != null) {
					// Every "CHW" is removed and the result is cut to 5 characters, e.g.
					// "CHW12345X" becomes "12345X" and then "12345".
					currentModel = currentModel.replace("CHW", "");
					if (currentModel.length() > 5) {
						currentModel = currentModel.substring(0, 5);
					}
					if (!currentModel.equals(MusicApplication.currentBoxModel)) {
						MusicApplication.currentBoxModel = currentModel;
					}
				}

				// 盒子ID号（对应数据表id字段）
				String currentBoxID = intent.getStringExtra("com.jalroria.music.boxid");
				// The ID is stored globally before LinkBox runs, because LinkBox's success
				// callback reads MusicApplication.currentBoxID for the push registration.
				if (currentBoxID != null) {
					MusicApplication.currentBoxID = currentBoxID;
					LinkBox(currentBoxID);
				}

				// 盒子IO状态
				String currentIOStatus = intent.getStringExtra("com.jalroria.music.io");
				if (currentIOStatus != null) {
					setLightButtonStatus(currentIOStatus);
				}

				// 播放模式
				int musicMode = intent.getIntExtra("com.jalroria.music.musicmode", -1);
				// Mode 1 starts local playback, shows its title and, if connected, sends value 7
				// on characteristic UUID5. Modes 2 and 3 both show the same icon but store
				// different values, and the controls act only on 1 and 3.
				if (musicMode == 1) {
					MusicApplication.musicMode = 1;
					MusicApplication.StartPlay();
					modeButton.setImageResource(R.drawable.bt);
					if (MusicApplication.mCurrentFile != null) {
						((MainFragment) getActivity()).setTitle(MusicApplication.mCurrentFile.getName());
					}
					if (MusicApplication.mBluetoothLeService.getState() == BluetoothLeService.STATE_CONNECTED) {
						MusicApplication.sendMessage(Constant.GattChacUUID5, "", new int[] { 7 });
					}
				}
				if (musicMode == 2) {
					MusicApplication.musicMode = 2;
					modeButton.setImageResource(R.drawable.tf);
				}
				if (musicMode == 3) {
					MusicApplication.musicMode = 3;
					modeButton.setImageResource(R.drawable.tf);
				}

				// 播放时间进度
				String csmu = intent.getStringExtra("com.jalroria.music.csmu");
				// csmu is hex text with sdMusicCount in chars 4 to 8, play time in 8 to 12, total
				// in 12 to 16 and a TF play flag in 16 to 18. Chars 0 to 4 are not read. For
				// example, "0000000A003C00F001" gives count 10, 60 s, 240 s, playing.
				if (csmu != null && csmu.length() >= 18) {
					int playTime;
					int allTime;
					int sdMusicCount;
					int isTFPlay;
					try {
						playTime = Integer.parseInt(csmu.substring(8, 12), 16);
						allTime = Integer.parseInt(csmu.substring(12, 16), 16);
						sdMusicCount = Integer.parseInt(csmu.substring(4, 8), 16);
						isTFPlay = Integer.parseInt(csmu.substring(16, 18), 16);
					} catch (NumberFormatException e) {
						// A parse failure returns from onReceive entirely, so the csmn and m
						// extras in the same intent are skipped too.
						return;
					}
					currentPlayTime = playTime;
					totalPlayTime = allTime;
					MusicApplication.sdMusicCount = sdMusicCount;
					if (isTFPlay > 0) {
						MusicApplication.isTFPlay = true;
						playButton.setImageResource(R.drawable.tb_pause);
					} else {
						MusicApplication.isTFPlay = false;
						playButton.setImageResource(R.drawable.tb_play);
					}
					tvAll.setText(TimeUtil.secToTime(totalPlayTime));
					Message message = uiHandler.obtainMessage();
					message.what = 1;
					uiHandler.sendMessage(message);
				}

				// 歌曲名称: 长度(1字节) + 编码方式(1字节, 1为UTF-16LE, 其他为GBK) + 名称十六进制
				String csmn = intent.getStringExtra("com.jalroria.music.csmn");
				// csmn holds the length byte, the coding byte and then the name hex. For example,
				// "0301" + "4100420043" declares 3 bytes, so the 10 hex chars are cut to "410042"
				// and the name counts as complete.
				if (csmn != null && csmn.length() >= 4) {
					int nameLength;
					int codeType;
					try {
						nameLength = Integer.parseInt(csmn.substring(0, 2), 16);
						codeType = Integer.parseInt(csmn.substring(2, 4), 16);
					} catch (NumberFormatException e) {
						return;
					}
					currentCodeMode = codeType;
					currentNameLength = nameLength;
					currentMusicNameHex = csmn.substring(4);

					// Extra hex beyond the declared length is dropped. A declared length of 0
					// skips the cut, and such a name completes only if the hex part is empty.
					if (currentMusicNameHex.length() / 2 > currentNameLength && currentNameLength > 0) {
						currentMusicNameHex = currentMusicNameHex.substring(0, currentNameLength * 2);
					}

					// 200ms内获取数据的判断逻辑
					MusicApplication.lastReportMusicNameTime = new Date();
					if (currentMusicNameHex.length() == currentNameLength * 2) {
						String finalMusicName;
						if (currentCodeMode == 1) {
							finalMusicName = CommonUtils.hexToString(currentMusicNameHex, true);
						} else {
							finalMusicName = CommonUtils.decodeHexStrToGBK(currentMusicNameHex);
						}
						Toast.makeText(getActivity(), "当前播放歌曲：" + finalMusicName, 5).show();
						((MainFragment) getActivity()).setTitle(finalMusicName);
					}

				}

				// 歌曲名称的后续分段
				String m = intent.getStringExtra("com.jalroria.music.m");
				// An m chunk continues the buffer only if the previous name data came less than
				// 200 ms ago. Otherwise the buffer and expected length reset to 0, so the orphan
				// chunk cannot complete and the next csmn header replaces it.
				if (m != null) {
					// 慢于200毫秒内清缓存
					if (MusicApplication.lastReportMusicNameTime == null) {
						currentMusicNameHex = "";
						currentNameLength = 0;
					} else {
						Date now = new Date();
						if ((now.getTime() - MusicApplication.lastReportMusicNameTime.getTime()) >= 200) {
							// 清缓存
							currentMusicNameHex = "";
							currentNameLength = 0;
						}
					}

					// Example: csmn declares 6 bytes and carries 4; a 2-byte m chunk 100 ms later
					// brings the hex to 12 chars, the name completes and the buffer is cleared.
					currentMusicNameHex = currentMusicNameHex + m;

					if (currentMusicNameHex.length() / 2 > currentNameLength && currentNameLength > 0) {
						currentMusicNameHex = currentMusicNameHex.substring(0, currentNameLength * 2);
					}

					if (currentMusicNameHex.length() == currentNameLength * 2) {
						String finalMusicName;
						if (currentCodeMode == 1) {
							finalMusicName = CommonUtils.hexToString(currentMusicNameHex, true);
						} else {
							finalMusicName = CommonUtils.decodeHexStrToGBK(currentMusicNameHex);
						}

						Toast.makeText(getActivity(), "当前播放歌曲:" + finalMusicName, 5).show();
						((MainFragment) getActivity()).setTitle(finalMusicName);

						// 清缓存
						currentMusicNameHex = "";
						currentNameLength = 0;
					}

					// 最后收到数据时间
					MusicApplication.lastReportMusicNameTime = new Date();
				}

			}
		}
	};

	/**
	 * Built on the thread that creates the fragment; the receiver sends it messages with what set
	 * to 1.
	 */
	Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				break;
			}
		}
	};

	/**
	 * 轮播回调接口
	 */
	private ImageCycleView.LoadImageCallBack ImgCallBack = new ImageCycleView.LoadImageCallBack() {
		@Override
		public ImageView loadAndDisplay(ImageCycleView.ImageInfo imageInfo) {
			ImageView imageView = new ImageView(getActivity());

			if (imageInfo.image instanceof Uri) {
				if (imageInfo.value != null && !"".equals(imageInfo.value)) {
					ImageLoadingListener animateFirstListener = new BaseActivity.AnimateFirstDisplayListener();
					imageLoader.displayImage((String) imageInfo.value, imageView, options, animateFirstListener);
				}
			} else if (imageInfo.image instanceof Integer) {
				imageView.setImageResource((Integer) imageInfo.image);
			}
			return imageView;
		}

	};

	/**
	 * Binds the light buttons and labels inside the given view and attaches the toggle listeners.
	 * Each click sends ATLight with a payload whose first value is 1, 2, 4 or 8 for the four
	 * buttons and whose second is 1 for on or 0 for off. The flag flips without waiting for the
	 * box.
	 */
	private void findView(View view) {
		snowButton = (ImageView) view.findViewById(R.id.imagesnow);
		flashButton = (ImageView) view.findViewById(R.id.imageflash);
		lightButton = (ImageView) view.findViewById(R.id.imagelight);
		greenLightButton = (ImageView) view.findViewById(R.id.imagegreenlight);

		snowTV = (TextView) view.findViewById(R.id.label_snow);
		flashTV = (TextView) view.findViewById(R.id.label_flash);
		lightTV = (TextView) view.findViewById(R.id.label_light);
		greenLightTV = (TextView) view.findViewById(R.id.label_greenlight);

		snowButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isSnow) {
					MusicApplication.sendMessage(Constant.GattChacUUID1, Constant.ATLight, new int[] { 1, 0, 0, 0 });
					isSnow = false;
					// A brightness of -60 shows the dimmed off look; 0 restores the normal image.
					changeLight(snowButton, -60);
				} else {
					MusicApplication.sendMessage(Constant.GattChacUUID1, Constant.ATLight, new int[] { 1, 1, 0, 0 });
					isSnow = true;
					changeLight(snowButton, 0);
				}
			}
		});

		flashButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isFlash) {
					MusicApplication.sendMessage(Constant.GattChacUUID1, Constant.ATLight, new int[] { 2, 0, 0, 0 });
					isFlash = false;
					changeLight(flashButton, -60);
				} else {
					MusicApplication.sendMessage(Constant.GattChacUUID1, Constant.ATLight, new int[] { 2, 1, 0, 0 });
					isFlash = true;
					changeLight(flashButton, 0);
				}
			}
		});

		lightButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isLight) {
					MusicApplication.sendMessage(Constant.GattChacUUID1, Constant.ATLight, new int[] { 4, 0, 0, 0 });
					isLight = false;
					changeLight(lightButton, -60);
				} else {
					MusicApplication.sendMessage(Constant.GattChacUUID1, Constant.ATLight, new int[] { 4, 1, 0, 0 });
					isLight = true;
					changeLight(lightButton, 0);
				}
			}
		});

		greenLightButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isGreenLight) {
					MusicApplication.sendMessage(Constant.GattChacUUID1, Constant.ATLight, new int[] { 8, 0, 0, 0 });
					isGreenLight = false;
					changeLight(greenLightButton, -60);
				} else {
					MusicApplication.sendMessage(Constant.GattChacUUID1, Constant.ATLight, new int[] { 8, 1, 0, 0 });
					isGreenLight = true;
					changeLight(greenLightButton, 0);
				}
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		viewGroupContainer = container;
		layInflater = inflater;

		// Inflated without a parent, so the container passed in is not used for layout params.
		View view = inflater.inflate(R.layout.fragment_home, null);
		findView(view);

		imagebackground = (ImageCycleView) view.findViewById(R.id.imagebackground);
		// The carousel advances every 10000 ms.
		imagebackground.setCycleDelayed(10000);
		imagebackground.setIndicationStyle(ImageCycleView.IndicationStyle.COLOR, 0xFF0000FF, 0xFFFF0000, 1.0f);
		bgList = new ArrayList<ImageCycleView.ImageInfo>();
		// A single built-in background is used until refreshBoxSetting finds a stored
		// configuration.
		bgList.add(new ImageCycleView.ImageInfo(R.drawable.bg2, "", ""));
		// ImageList设置
		imagebackground.loadData(bgList, ImgCallBack);

		/****** 跑马灯 ****/
		tv_grats = (AutoScrollTextView) view.findViewById(R.id.tv_grats);

		modeButton = (ImageView) view.findViewById(R.id.imgplaymode);
		preButton = (ImageView) view.findViewById(R.id.imgpre);
		playButton = (ImageView) view.findViewById(R.id.imgplay);
		nextButton = (ImageView) view.findViewById(R.id.imgnext);
		seekBar = (SeekBar) view.findViewById(R.id.bar);
		tvAll = (TextView) view.findViewById(R.id.all);
		layout_mainhome = (RelativeLayout) view.findViewById(R.id.layout_mainhome);
		llButton = (LinearLayout) view.findViewById(R.id.layout_button);

		// Keeps layout_main drawn above the background carousel.
		layout_mainhome.bringChildToFront(view.findViewById(R.id.layout_main));
		layout_headempty = (RelativeLayout) view.findViewById(R.id.layout_headempty);

		// From mode 1 it switches the box to TF (mode 3) and pauses local playback, and the mode-3
		// icon only appears when the box reports musicmode. From any other mode it switches to
		// mode 1 and checks bonded devices for the expected speaker name, comparing
		// case-insensitively.
		modeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (MusicApplication.musicMode == 1) {
					MusicApplication.sendMessage(Constant.GattChacUUID1, Constant.ATTF, new int[] {});
					MusicApplication.musicMode = 3;
					MusicApplication.Pause();
					return;
				}
				MusicApplication.sendMessage(Constant.GattChacUUID1, Constant.ATBT, new int[] {});
				MusicApplication.musicMode = 1;
				modeButton.setImageResource(R.drawable.bt);

				Set<BluetoothDevice> bondedDevices = MusicApplication.mBluetoothAdapter.getBondedDevices();
				// The loop stops at the first match, so only zero versus non-zero matters.
				int timesBabyCount = 0;
				for (BluetoothDevice device : bondedDevices) {
					if (device.getName() != null && device.getName().toLowerCase().equals("timesbaby")) {
						timesBabyCount++;
						break;
					}
				}
				// With no matching bonded device, a 10-second toast asks the user to pair and the
				// system Bluetooth settings screen opens.
				if (timesBabyCount == 0) {
					Toast toast = Toast.makeText(getActivity(), "如果音乐球想播放手机音乐,请手动连接名为TimesBaby的蓝牙然后点击返回按钮！", Toast.LENGTH_LONG);
					CommonUtils.showMyToast(toast, 10000);
					startActivity(new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS));
				}
			}
		});

		// Mode 3 asks the box for the previous track, mode 1 uses the local player, and mode 2
		// does nothing.
		preButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (MusicApplication.musicMode == 3) {
					MusicApplication.sendMessage(Constant.GattChacUUID1, Constant.ATPre, new int[] {});
				} else if (MusicApplication.musicMode == 1) {
					// 上一首
					MusicApplication.PlayPre();
					if (MusicApplication.mCurrentFile != null) {
						((MainFragment) getActivity()).setTitle(MusicApplication.mCurrentFile.getName());
					}
				}
			}
		});

		// In mode 3 the same ATPlay command is sent for both play and pause, so the box toggles,
		// and isPlay only decides which icon is shown. In mode 1 the local player is paused or
		// started directly.
		playButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// TF卡暂停播放
				if (MusicApplication.musicMode == 3) {
					if (!isPlay) {
						MusicApplication.sendMessage(Constant.GattChacUUID1, Constant.ATPlay, new int[] {});
						playButton.setImageResource(R.drawable.tb_pause);
						isPlay = true;
					} else {
						MusicApplication.sendMessage(Constant.GattChacUUID1, Constant.ATPlay, new int[] {});
						playButton.setImageResource(R.drawable.tb_play);
						isPlay = false;
					}
				}
				// 手机播放
				if (MusicApplication.musicMode == 1) {
					if (MusicApplication.isMPPlay) {
						MusicApplication.mp.pause();
						MusicApplication.isMPPlay = false;
						playButton.setImageResource(R.drawable.tb_play);
					} else {
						MusicApplication.isMPPlay = true;
						MusicApplication.mp.start();
						playButton.setImageResource(R.drawable.tb_pause);
					}
				}
			}
		});

		// Mirrors the previous button: the box in mode 3, the local player in mode 1.
		nextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 下一首
				if (MusicApplication.musicMode == 3) {
					MusicApplication.sendMessage(Constant.GattChacUUID1, Constant.ATNext, new int[] {});
				} else if (MusicApplication.musicMode == 1) {
					MusicApplication.PlayNext();
					if (MusicApplication.mCurrentFile != null) {
						((MainFragment) getActivity()).setTitle(MusicApplication.mCurrentFile.getName());
					}
				}
			}
		});

		handler = new Handler();
		// Every second, if a total is known, the track has not ended and the active source is
		// playing, adds 1 s and sets progress as a percentage with integer division, e.g. 30 of
		// 240 gives 12. Mode 2 passes both playing checks. The runnable always reposts itself.
		runnable = new Runnable() {

			@Override
			public void run() {
				if (totalPlayTime > 0 && currentPlayTime < totalPlayTime && (MusicApplication.isMPPlay || MusicApplication.musicMode != 1)
						&& (MusicApplication.isTFPlay || MusicApplication.musicMode != 3)) {
					currentPlayTime = currentPlayTime + 1;
					seekBar.setProgress(currentPlayTime * 100 / totalPlayTime);
				}
				handler.postDelayed(this, 1000);// 间隔1000ms
			}
		};
		handler.postDelayed(runnable, 1000);// 延时1000ms

		// Runs last so a configuration already stored in the database is applied once all views
		// are bound.
		refreshBoxSetting();

		return view;
	}

	/**
	 * The 4x5 color matrix keeps each channel and adds brightness to the R, G and B offsets, so
	 * -60 lowers each 0 to 255 channel by 60 while alpha stays the same.
	 */
	private void changeLight(ImageView imageview, int brightness) {
		float[] colorMatrix = new float[] { 1, 0, 0, 0, brightness, 0, 1, 0, 0, brightness, 0, 0, 1, 0, brightness, 0, 0, 0, 1, 0, };
		ColorMatrix cm = new ColorMatrix();
		cm.set(colorMatrix);
		imageview.setColorFilter(new ColorMatrixColorFilter(cm));
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * Registers on the host activity for the three actions; onDestroy unregisters it with the same
	 * receiver instance.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 数据接收广播
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.jalroria.music.broadcast");
		intentFilter.addAction("com.jalroria.music.broadcast.mp3");
		intentFilter.addAction("com.jalroria.music.broadcast.umeng");

		getActivity().registerReceiver(mBroadcastReceiver, intentFilter);

	}

	/***
	 * 连接盒子 1. 上报盒子ID 2. 获取盒子配置信息 3. 保存配置到数据库,同时刷新页面
	 */
	private void LinkBox(final String id) {
		if (!CommonUtils.checkNetwork(getActivity()))
			return;
		FinalHttp fh = new FinalHttp();

		AjaxParams params = new AjaxParams();
		params.put("id", id);

		fh.post(Constant.BOX_LINK, params, new AjaxCallBack<String>() {
			@Override
			protected void onStart() {
			}

			@Override
			protected void onSuccess(String t) {
				if (!TextUtils.isEmpty(t)) {
					Gson gson = new Gson();
					BoxSettingBean bResultBean = gson.fromJson(t, BoxSettingBean.class);
					if (bResultBean != null) {
						if (bResultBean.getResult().isSuccess() == 1) {
							BoxSetting settingEntity = bResultBean.getBoxSetting();
							if (settingEntity != null) {
								try {
									MusicApplication.dbUtils.dropTable(BoxSetting.class);
									MusicApplication.dbUtils.save(settingEntity);
									refreshBoxSetting();
									// 设置UMeng推送设备
									UMengHelper.SetPushDeviceToken(getActivity(), MusicApplication.deviceToken, MusicApplication.memberID,
											MusicApplication.currentBoxID);
								} catch (DbException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			}

			@Override
			protected void onFailure(Throwable t, int errorNo, String strMsg) {
			}
		});

	}

	/**
	 * 按盒子型号获取配置
	 * 
	 * @param currentModel
	 */
	private void GetBoxSetting(final String currentModel) {
		if (!CommonUtils.checkNetwork(getActivity()))
			return;
		FinalHttp fh = new FinalHttp();

		AjaxParams params = new AjaxParams();
		params.put("boxmodel", currentModel);

		fh.post(Constant.BOX_SETTING_URL, params, new AjaxCallBack<String>() {
			@Override
			protected void onStart() {
			}

			@Override
			protected void onSuccess(String t) {
				if (!TextUtils.isEmpty(t)) {
					Gson gson = new Gson();
					BoxSettingBean bResultBean = gson.fromJson(t, BoxSettingBean.class);
					if (bResultBean != null) {
						if (bResultBean.getResult().isSuccess() == 1) {
							BoxSetting settingEntity = bResultBean.getBoxSetting();
							if (settingEntity != null) {
								try {
									MusicApplication.dbUtils.dropTable(BoxSetting.class);
									MusicApplication.dbUtils.save(settingEntity);
									refreshBoxSetting();
								} catch (DbException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			}

			@Override
			protected void onFailure(Throwable t, int errorNo, String strMsg) {
			}
		});
	}

	/***
	 * 重置界面
	 */
	private void resetBoxSetting() {
		View recordView = LayoutInflater.from(getActivity()).inflate(R.layout.alignmode, null);
		layout_headempty.setVisibility(View.VISIBLE);
		LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, (float) 0.5);
		layout_headempty.setLayoutParams(lparam);
		llButton.setGravity(Gravity.CENTER);

		llButton.removeAllViews();
		llButton.addView(recordView);
		// Rebinds the button fields to the new layout; without this, later clicks and status
		// updates would target the removed views.
		findView(recordView);

		// 广告图片
		bgList = new ArrayList<ImageCycleView.ImageInfo>();
		bgList.add(new ImageCycleView.ImageInfo(R.drawable.bg2, "", ""));
		imagebackground.loadData(bgList, ImgCallBack);

		snowButton.setVisibility(View.VISIBLE);
		snowTV.setVisibility(View.VISIBLE);
		snowTV.setText("飘雪");
		snowButton.setImageResource(R.drawable.skin_snowbutton);
		changeLight(snowButton, -60);

		flashButton.setVisibility(View.VISIBLE);
		flashTV.setVisibility(View.VISIBLE);
		flashTV.setText("七彩灯");
		flashButton.setImageResource(R.drawable.skin_flashbutton);
		changeLight(flashButton, -60);

		lightButton.setVisibility(View.VISIBLE);
		lightTV.setVisibility(View.VISIBLE);
		lightTV.setText("内景灯");
		lightButton.setImageResource(R.drawable.skin_lightbutton);
		changeLight(lightButton, -60);

		greenLightButton.setVisibility(View.VISIBLE);
		greenLightTV.setVisibility(View.VISIBLE);
		greenLightTV.setText("外景灯");
		greenLightButton.setImageResource(R.drawable.skin_greenlightbutton);
		changeLight(greenLightButton, -60);

		tv_grats.setText("");
		tv_grats.init(getActivity().getWindowManager());

	}

	/**
	 * Needs at least 24 characters and reads the single digits at indexes 5, 11, 17 and 23, one
	 * per light. Any non-zero digit means on. All four are parsed before any is applied, so a
	 * non-digit leaves every light unchanged.
	 */
	private void setLightButtonStatus(String io) {
		if (io.length() < 24) {
			return;
		}
		int snow;
		int flash;
		int lightin;
		int green;
		try {
			snow = Integer.parseInt(io.substring(5, 6));
			flash = Integer.parseInt(io.substring(11, 12));
			lightin = Integer.parseInt(io.substring(17, 18));
			green = Integer.parseInt(io.substring(23, 24));
		} catch (NumberFormatException e) {
			return;
		}
		if (snow == 0) {
			isSnow = false;
			changeLight(snowButton, -60);
		} else {
			isSnow = true;
			changeLight(snowButton, 0);
		}

		if (flash == 0) {
			isFlash = false;
			changeLight(flashButton, -60);
		} else {
			isFlash = true;
			changeLight(flashButton, 0);
		}

		if (lightin == 0) {
			isLight = false;
			changeLight(lightButton, -60);
		} else {
			isLight = true;
			changeLight(lightButton, 0);
		}

		if (green == 0) {
			isGreenLight = false;
			changeLight(greenLightButton, -60);
		} else {
			isGreenLight = true;
			changeLight(greenLightButton, 0);
		}

	}

	/**
	 * Reads the first BoxSetting row and returns without changes if there is none. An align type
	 * of 0 centres the buttons with a 0.5 weight header. Types 1 and 2 (left and right) use a 0.2
	 * header. Types 3 and 4 (top and bottom) hide the header.
	 */
	private void refreshBoxSetting() {
		BoxSetting settingEntity = null;
		try {
			settingEntity = MusicApplication.dbUtils.findFirst(BoxSetting.class);
		} catch (DbException e) {
			e.printStackTrace();
		}

		if (settingEntity != null) {
			// 布局
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			View recordView = null;
			int mode = settingEntity.getIconAlineType();
			if (settingEntity.getIconAlineType() == 0) {
				recordView = inflater.inflate(R.layout.alignmode, null);
				layout_headempty.setVisibility(View.VISIBLE);
				LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, (float) 0.5);
				layout_headempty.setLayoutParams(lparam);
				llButton.setGravity(Gravity.CENTER);
			}
			// 左右对齐
			if (settingEntity.getIconAlineType() == 1 || settingEntity.getIconAlineType() == 2) {
				recordView = inflater.inflate(R.layout.alignmode1, null);
				layout_headempty.setVisibility(View.VISIBLE);
				LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, (float) 0.2);
				layout_headempty.setLayoutParams(lparam);
			}
			// 上下对齐
			if (settingEntity.getIconAlineType() == 3 || settingEntity.getIconAlineType() == 4) {
				recordView = inflater.inflate(R.layout.alignmode2, null);
				layout_headempty.setVisibility(View.GONE);
			}

			// The inner button row is aligned only for the left type; the other types set gravity
			// on the outer container alone.
			LinearLayout llInnerLinearLayout = (LinearLayout) recordView.findViewById(R.id.layout_innerbutton);
			switch (mode) {
			case 1:// left
				llButton.setGravity(Gravity.LEFT);
				llInnerLinearLayout.setGravity(Gravity.LEFT);
				break;
			case 2:// right
				llButton.setGravity(Gravity.RIGHT);
				break;
			case 3:// top
				llButton.setGravity(Gravity.TOP);
				break;
			case 4:// bottom
				llButton.setGravity(Gravity.BOTTOM);
				break;
			}

			// Swaps in the new button layout and rebinds the fields, so later clicks and IO
			// reports reach the visible buttons.
			llButton.removeAllViews();
			llButton.addView(recordView);
			findView(recordView);

			// 广告图片
			bgList = new ArrayList<ImageCycleView.ImageInfo>();
			String bgimg = settingEntity.getBackgroundImage1();

			// A comma-separated image list takes priority over the single image. Each entry is
			// stored as both a Uri and its raw string, which ImgCallBack loads. With neither set,
			// the carousel gets an empty list.
			String bgimgs = settingEntity.getBackgroundImages1();
			if (bgimgs != null && !bgimgs.isEmpty()) {
				String[] bgsimgs = bgimgs.split(",");
				for (String b : bgsimgs) {
					bgList.add(new ImageCycleView.ImageInfo(Uri.parse("" + b), "", b));
				}
			} else {
				if (bgimg != null && !"".equals(bgimg)) {
					bgList.add(new ImageCycleView.ImageInfo(Uri.parse("" + bgimg), "", bgimg));
				}
			}

			// 第一个按钮
			if (!settingEntity.getLine1()) {
				snowButton.setVisibility(View.GONE);
				snowTV.setVisibility(View.GONE);
			} else {
				snowButton.setVisibility(View.VISIBLE);
				snowTV.setVisibility(View.VISIBLE);
				snowTV.setText(settingEntity.getNote1());
				if (settingEntity.getIcon1() != null && !"".equals(settingEntity.getIcon1())) {
					imageLoader.displayImage(settingEntity.getIcon1(), snowButton, options, animateFirstListener);
				}
			}
			// 第二个按钮
			if (!settingEntity.getLine2()) {
				flashButton.setVisibility(View.GONE);
				flashTV.setVisibility(View.GONE);
			} else {
				flashButton.setVisibility(View.VISIBLE);
				flashTV.setVisibility(View.VISIBLE);
				flashTV.setText(settingEntity.getNote2());
				if (settingEntity.getIcon2() != null && !"".equals(settingEntity.getIcon2())) {
					imageLoader.displayImage(settingEntity.getIcon2(), flashButton, options, animateFirstListener);
				}
			}
			// 第三个按钮
			if (!settingEntity.getLine3()) {
				lightButton.setVisibility(View.GONE);
				lightTV.setVisibility(View.GONE);
			} else {
				lightButton.setVisibility(View.VISIBLE);
				lightTV.setVisibility(View.VISIBLE);
				lightTV.setText(settingEntity.getNote3());
				if (settingEntity.getIcon3() != null && !"".equals(settingEntity.getIcon3())) {
					imageLoader.displayImage(settingEntity.getIcon3(), lightButton, options, animateFirstListener);
				}
			}
			// 第四个按钮
			if (!settingEntity.getLine4()) {
				greenLightButton.setVisibility(View.GONE);
				greenLightTV.setVisibility(View.GONE);
			} else {
				greenLightButton.setVisibility(View.VISIBLE);
				greenLightTV.setVisibility(View.VISIBLE);
				greenLightTV.setText(settingEntity.getNote4());
				if (settingEntity.getIcon4() != null && !"".equals(settingEntity.getIcon4())) {
					imageLoader.displayImage(settingEntity.getIcon4(), greenLightButton, options, animateFirstListener);
				}
			}

			if (!settingEntity.getLine1()) {
				snowButton.setVisibility(View.GONE);
				snowTV.setVisibility(View.GONE);
			} else {
				snowButton.setVisibility(View.VISIBLE);
				snowTV.setVisibility(View.VISIBLE);
				snowTV.setText(settingEntity.getNote1());
				if (settingEntity.getIcon1() != null && !"".equals(settingEntity.getIcon1())) {
					imageLoader.displayImage(settingEntity.getIcon1(), snowButton, options, animateFirstListener);
				}
			}

			// The text is either plain or JSON with a "list" array. For example,
			// {"list":[{"text":"Hi","color":16711680}]} gives "Hi" in 0xFF0000, which is red 255,
			// green 0, blue 0. Plain text keeps color 0 (black). Text that merely contains "list"
			// tries the JSON parse, logs the failure and falls back to the raw string.
			if (!TextUtils.isEmpty(settingEntity.getShowText())) {
				String showTextStr = settingEntity.getShowText();
				String grats = showTextStr;
				int pickedColor = 0;
				if (showTextStr.contains("list")) {
					try {
						JSONObject showTextJobj = new JSONObject(showTextStr);
						JSONArray jArray = showTextJobj.getJSONArray("list");
						grats = ((JSONObject) jArray.get(0)).getString("text");
						pickedColor = ((JSONObject) jArray.get(0)).getInt("color");
					} catch (JSONException e) {
						Log.e("jsonerror", e.getMessage());
					}
				}

				tv_grats.setText(grats);
				// Any alpha bits in the stored color are masked off, and Color.rgb always makes
				// the text opaque.
				int red = (pickedColor & 0xff0000) >> 16;
				int green = (pickedColor & 0x00ff00) >> 8;
				int blue = (pickedColor & 0x0000ff);
				tv_grats.setTextColor(Color.rgb(red, green, blue));
				tv_grats.init(getActivity().getWindowManager());
				tv_grats.startScroll();
			} else {
				tv_grats.setText("");
				tv_grats.stopScroll();
			}
			// The carousel is loaded last with the list built above.
			imagebackground.loadData(bgList, ImgCallBack);
		}
	}

	/***
	 * 加载背景网络图片
	 * 
	 * @param url
	 */
	private void loadBackgroundImage(final String url) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				ImageSize targetSize = new ImageSize(540, 960); // result Bitmap
																// will be
																// fit to
																// this size
				Bitmap bmp = imageLoader.loadImageSync(url, targetSize, options);

				layout_mainhome.setBackgroundDrawable(new BitmapDrawable(bmp));
			}
		});
	}

	@Override
	public void onDestroy() {
		// Paired with the register call in onCreate.
		getActivity().unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		// Stops the self-reposting progress ticker so it does not touch the seek bar after the
		// views are gone.
		handler.removeCallbacks(runnable);
		super.onDestroyView();
	}
}
