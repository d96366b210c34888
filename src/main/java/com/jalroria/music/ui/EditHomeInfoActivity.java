/*
 * Lets the user customize a home screen: a background picture set, an icon alignment mode chosen
 * from a spinner, and a greeting text with a color. The form is prefilled from the first
 * BoxSetting row in the local database. Picked image paths arrive as a broadcast and become
 * removable 80dp thumbnails, each keyed by a random UUID tag in hmSelectedImgPath. Saving uploads
 * new images one after another, passing the GroupID returned by the server into each later upload,
 * then posts the settings with that group as the background value. A successful settings post sets
 * RESULT_OK, broadcasts a change notice and finishes; reset posts empty values through the same
 * path.
 */
package com.jalroria.music.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jalroria.music.R;
import com.jalroria.music.app.BaseActivity;
import com.jalroria.music.app.MusicApplication;
import com.jalroria.music.bean.AttachmentBean;
import com.jalroria.music.bean.AttachmentEntity;
import com.jalroria.music.bean.BoxSetting;
import com.jalroria.music.bean.BoxSettingBean;
import com.jalroria.music.exception.DbException;
import com.jalroria.music.images.ImgCallBack;
import com.jalroria.music.images.ImgFileListActivity;
import com.jalroria.music.images.Util;
import com.jalroria.music.network.AjaxCallBack;
import com.jalroria.music.network.AjaxParams;
import com.jalroria.music.network.FinalHttp;
import com.jalroria.music.utils.Constant;
import com.jalroria.music.utils.CustomToast;
import com.jalroria.music.utils.DialogManager;
import com.jalroria.music.utils.DpTransferPxUtils;
import com.jalroria.music.utils.UIHelper;
import com.jalroria.music.view.Toolbar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditHomeInfoActivity extends BaseActivity implements DialogInterface.OnClickListener
{

	Toolbar tool;
	/**
	 * Request codes for startActivityForResult; FROMPHOTOS and FROMCAMARE results both fall
	 * through to the preview step in onActivityResult, which answers under PREVIEW_PIC.
	 */
	private static final int FROMPHOTOS = 100;
	private static final int FROMCAMARE = 101;
	private static final int PREVIEW_PIC = 102;
	private static final int FROMCOLORPICKER = 109;
	private String photoPath1;
	private Bitmap photo1;
	private String photoPathTemp;
	private ArrayList<String> selectedImgPaths;//保存即将要上传的大图片
	/**
	 * Live thumbnails as UUID tag to file path; an entry is added when a path arrives and removed
	 * when its thumbnail is swiped away.
	 */
	private HashMap<String, String> hmSelectedImgPath;
	/**
	 * Compared with hmSelectedImgPath by key on save: keys only in the selected map are uploaded,
	 * keys only here go to hmNeedDelImgPath.
	 */
	private HashMap<String, String> hmOldImgPath;
	/**
	 * Rebuilt on each save; UploadFile drains it one entry per request, so its size after a
	 * success tells whether another upload is due.
	 */
	private HashMap<String, String> hmNeedUpImgPath;
	private HashMap<String, String> hmNeedDelImgPath;

	private ImageView currentSelectedImage;//保存当前的Imageview
	private LinearLayout llSlectedPic;//展示选择的图片的容器

	private StringBuilder sbd;
	private DisplayImageOptions options;//ImageLoader配置
	private Util util;
	private Bitmap currentBitMap;//保存当前图片的Bitmap
	private int mLastPosition = -1;
	private ImageView edit_bg;
	private Button btn_pick_color;
	private Button btn_prew_home;
	private Button btn_Reset;
	private int currentImgIndex = 1;//当前上传图片的下标
	/**
	 * Guard shared by every thumbnail's touch listener so one drag removes at most one view;
	 * cleared on each ACTION_DOWN.
	 */
	private boolean loadFinish = false;
	private Animation animation = null;
	private int currentUpload = 0;//当前点击的按钮
	private Spinner spinnerViewMode = null;
	private EditText edit_grats = null;
	private TextView tvGrats = null;

	private BoxSetting boxSetting;
	/**
	 * GroupID returned by the upload service; sent with later uploads and finally stored as the
	 * background value. It is null until an upload succeeds, and a save with no new images posts
	 * whatever it holds.
	 */
	private String groupID = null;
	private String grats = "";
	/**
	 * Greeting color sent in ShowText and to the preview; it comes either from the color picker
	 * result as-is or from stored settings.
	 */
	private int pickedColor = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_homeinfo);
		Toolbar bar = Toolbar.create(this);
		bar.setTitleText("自定义");
		bar.back();
		util = new Util(mContext);
		startPoint = new Point();
		endPoint = new Point();
		mContext = this;
		selectedImgPaths = new ArrayList<String>();
		hmSelectedImgPath = new HashMap<String, String>();
		hmOldImgPath = new HashMap<String, String>();
		hmNeedUpImgPath = new HashMap<String, String>();
		hmNeedDelImgPath = new HashMap<String, String>();
		// Thumbnail options: one placeholder for loading, empty and failed states, disk caching,
		// and RGB_565 at 2 bytes per pixel instead of 4.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.touxiang)
												   .showImageForEmptyUri(R.drawable.touxiang)
												   .showImageOnFail(R.drawable.touxiang)
												   .resetViewBeforeLoading(true)
												   .cacheOnDisc(true)
												   .imageScaleType(ImageScaleType.EXACTLY)
												   .bitmapConfig(Bitmap.Config.RGB_565)
												   .build();
		// init must run before viewBoxSetting, which writes into the spinner and text views init
		// looks up.
		init();
		llSlectedPic = (LinearLayout) this.findViewById(R.id.selected_image_layout);
		//读取已保存的自定义界面数据
		boxSetting = null;
		try
		{
			// Only the first stored row is read; a DbException is logged and leaves the form at
			// its defaults.
			boxSetting = MusicApplication.dbUtils.findFirst(BoxSetting.class);
		}
		catch (DbException e)
		{
			e.printStackTrace();
		}
		if (boxSetting != null)
		{
			viewBoxSetting();
		}
	}

	/**
	 * Decodes the file scaled toward 210x270 and returns a copy rotated by the given degrees with
	 * filtering; null when decoding fails.
	 */
	private Bitmap getUpImage(String path, int rotation)
	{
		Bitmap myBitmap = getBitmapBypath(path, 210, 270);
		if (myBitmap == null)
		{
			return null;
		}
		Matrix m = new Matrix();
		m.setRotate(rotation);
		return Bitmap.createBitmap(myBitmap, 0, 0, myBitmap.getWidth(), myBitmap.getHeight(), m, true);
	}

	/**
	 * Wires the clickable views to this activity's onClick and fills the alignment spinner. The
	 * item order is the integer sent as IconAlineType, so position 0 is what reset writes as "0".
	 */
	private void init()
	{
		tool = Toolbar.create(this);
		tool.back();
		tool.isShowRight(true);
		tool.setRightText("完成");
		tool.right.setOnClickListener(this);
		edit_grats = (EditText) findViewById(R.id.edit_grats);
		edit_bg = (ImageView) findViewById(R.id.edit_bg);
		edit_bg.setOnClickListener(this);
		btn_prew_home = (Button) findViewById(R.id.btn_prew_home);
		btn_pick_color = (Button) findViewById(R.id.btn_pick_color);
		btn_prew_home.setOnClickListener(this);
		btn_pick_color.setOnClickListener(this);
		tvGrats = (TextView) findViewById(R.id.tv_grats);
		tvGrats.setOnClickListener(this);
		btn_Reset = (Button) findViewById(R.id.btn_reset);
		btn_Reset.setOnClickListener(this);

		spinnerViewMode = (Spinner) findViewById(R.id.spinnerViewMode);
		List<String> data_list = new ArrayList<String>();
		data_list.add("默认布局");
		data_list.add("左边对齐");
		data_list.add("右边对齐");
		data_list.add("顶部对齐");
		data_list.add("底部对齐");
		ArrayAdapter<String> arr_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				data_list);
		arr_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerViewMode.setAdapter(arr_adapter);
		spinnerViewMode.setSelection(0);
		spinnerViewMode.setVisibility(View.VISIBLE);
		tool.setTitleText("自定义界面");
	}

	private void viewBoxSetting()
	{
		String url = boxSetting.getBackgroundImage1();
		String urls = boxSetting.getBackgroundImages1();
		// A non-empty comma list in backgroundImages1 wins and only its first URL is shown;
		// "a.jpg,b.jpg" displays "a.jpg".
		if (urls != null && !urls.isEmpty())
		{
			url = urls.split(",")[0];
		}
		if (url != null && !"".equals(url))
		{
			ImageLoadingListener animateFirstListener = new BaseActivity.AnimateFirstDisplayListener();
			imageLoader.displayImage(url, edit_bg, options, animateFirstListener);
		}
		// The stored IconAlineType is used directly as the spinner position, so it has to fall
		// within the five entries added in init.
		spinnerViewMode.setSelection(boxSetting.getIconAlineType());

		String showText = boxSetting.getShowText();
		// ShowText is read in the shape UploadFile writes, {"list":[{"text":…,"color":…}]}, using
		// only the first element; a parse error is logged and whatever was read before it is kept.
		if (showText != null && showText.contains("list"))
		{
			try
			{
				JSONObject json = new JSONObject(showText);
				JSONArray jArray = json.getJSONArray("list");
				grats = ((JSONObject) jArray.get(0)).getString("text");
				pickedColor = ((JSONObject) jArray.get(0)).getInt("color");
				// The alpha byte is dropped and Color.rgb makes the text opaque: a stored
				// 0x80FF8000 gives red 0xFF, green 0x80, blue 0x00, shown as 0xFFFF8000, while
				// pickedColor keeps the stored value.
				int red = (pickedColor & 0xFF0000) >> 16;
				int green = (pickedColor & 0x00FF00) >> 8;
				int blue = (pickedColor & 0x0000FF);
				tvGrats.setTextColor(Color.rgb(red, green, blue));
				edit_grats.setTextColor(Color.rgb(red, green, blue));
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		edit_grats.setText(grats);
	}

	@Override
	public void onClick(View v)
	{
		super.onClick(v);
		int viewID = v.getId();
		//预览新的首页界面
		if (viewID == R.id.btn_prew_home)
		{
			Intent prIntent = new Intent(this, PreviewHome.class);
			Bundle bl = new Bundle();
			// Paths go to the preview only while at least one selected thumbnail remains: those
			// still shown, the ones a save would upload.
			if (hmSelectedImgPath.size() > 0)
			{
				bl.putStringArrayList("com.jalroria.music.homebgpaths", new ArrayList<String>(hmSelectedImgPath.values()));
			}
			bl.putInt("com.jalroria.music.buttonviewmode", spinnerViewMode.getSelectedItemPosition());
			bl.putString("com.jalroria.music.showtext", edit_grats.getText().toString());
			bl.putInt("com.jalroria.music.showtextcolor", pickedColor);
			prIntent.putExtras(bl);
			UIHelper.jump(this, prIntent);
		}
		//重置
		else if (viewID == R.id.btn_reset)
		{
			// Reset sends blank background and text with alignment "0" through updateHomeInfo,
			// which finishes the screen on success; with no current box ID the click does nothing.
			AjaxParams resetParams = new AjaxParams();
			if (!TextUtils.isEmpty(MusicApplication.currentBoxID))
			{
				resetParams.put("boxID", MusicApplication.currentBoxID);
				resetParams.put("backgroundImages", "");
				resetParams.put("backgroundImages1", "");
				resetParams.put("IconAlineType", "0");
				resetParams.put("ShowText", "");
				updateHomeInfo(resetParams);
			}
		}
		//点击选择背景图片
		else if (viewID == R.id.edit_bg)
		{
			// Marks the background as the target; a PREVIEW_PIC result acts only when this is 1.
			// No result is requested here; new paths reach this screen only through
			// mBroadcastReceiver.
			currentUpload = 1;
			Intent intent = new Intent();
			intent.setClass(this, ImgFileListActivity.class);
			startActivity(intent);
		}
		//选取颜色
		else if (viewID == R.id.tv_grats || viewID == R.id.btn_pick_color)
		{
			// The chosen color comes back under FROMCOLORPICKER in onActivityResult.
			Intent colorPickerIntent = new Intent(this, ColorPicker.class);
			this.startActivityForResult(colorPickerIntent, FROMCOLORPICKER);
		}
		//修改首页界面
		else if (viewID == R.id.tool_right)
		{
			// Both maps are recomputed on every save from the current thumbnails; only the upload
			// map drives requests.
			hmNeedUpImgPath = GetNeedUpFiles();
			hmNeedDelImgPath = GetNeedDelFiles();
			try
			{
				UploadFile();
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Press and latest move positions shared by all thumbnails, in coordinates of the touched
	 * view.
	 */
	private Point startPoint;
	private Point endPoint;

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// This action is also used for the save notice in updateHomeInfo; that notice carries
			// no "com.jalroria.music.selectpics" bundle, so only picker broadcasts add images.
			if ("com.jalroria.music.broadcast".equals(intent.getAction()))
			{
				Bundle bundle = intent.getBundleExtra("com.jalroria.music.selectpics");
				if (bundle != null && bundle.getStringArrayList("files") != null)
				{
					// Each path becomes a new thumbnail with a new tag, so the same path received
					// twice yields two entries and a save uploads it twice.
					selectedImgPaths = bundle.getStringArrayList("files");
					for (int i = 0; i < selectedImgPaths.size(); i++)
					{
						String imgPath = selectedImgPaths.get(i);
						AddSelectedImages(imgPath);
					}
				}
			}
		}
	};

	/**
	 * Handles a two-choice dialog: 0 opens the picture list, 1 starts the camera and keeps the
	 * target path in photoPathTemp for the FROMCAMARE result; other indexes are ignored.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		switch (which)
		{
		case 0:
			Intent intent = new Intent();
			intent.setClass(this, ImgFileListActivity.class);
			startActivity(intent);
			dialog.dismiss();
			break;
		case 1:
			photoPathTemp = myCamare(FROMCAMARE);
			dialog.dismiss();
			break;
		default:
			break;
		}

	}

	/**
	 * Returns entries of hmSelectedImgPath whose tag is absent from hmOldImgPath; with
	 * hmOldImgPath empty that is every current thumbnail.
	 */
	private HashMap<String, String> GetNeedUpFiles()
	{
		HashMap<String, String> hmNeedUpFiles = new HashMap<String, String>();
		Iterator<Map.Entry<String, String>> iter = hmSelectedImgPath.entrySet().iterator();
		while (iter.hasNext())
		{
			Map.Entry<String, String> entry = iter.next();
			String nkey = entry.getKey();
			if (!hmOldImgPath.containsKey(nkey))
			{
				String photoPath = entry.getValue();
				hmNeedUpFiles.put(nkey, photoPath);
			}
		}
		return hmNeedUpFiles;
	}

	/**
	 * The reverse difference: old entries whose tag no longer has a thumbnail.
	 */
	private HashMap<String, String> GetNeedDelFiles()
	{
		HashMap<String, String> hmNeedDelFiles = new HashMap<String, String>();
		Iterator<Map.Entry<String, String>> iter = hmOldImgPath.entrySet().iterator();
		while (iter.hasNext())
		{
			Map.Entry<String, String> entry = iter.next();
			String nkey = entry.getKey();
			if (!hmSelectedImgPath.containsKey(nkey))
			{
				String photoPath = entry.getValue();
				hmNeedDelFiles.put(nkey, photoPath);
			}
		}
		return hmNeedDelFiles;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The first two ifs only set photoPathTemp and are separate from the chain below, so
		// FROMPHOTOS and FROMCAMARE results also reach its final else, which opens the photo
		// preview.
		if (requestCode == FROMPHOTOS)
		{
			if (data != null)
			{
				Uri originalUri = data.getData();
				String[] proj = { MediaStore.Images.Media.DATA };
				// Reads the file path from the DATA column of the returned URI; when no cursor
				// comes back, getRealPath resolves content and file URIs instead.
				Cursor cursor = managedQuery(originalUri, proj, null, null, null);
				if (cursor != null)
				{
					int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					cursor.moveToFirst();
					photoPathTemp = cursor.getString(column_index);
				}
				else
				{
					photoPathTemp = getRealPath(originalUri, this);
				}
			}
			else
			{
				CustomToast.makeToast(mContext, "没有照片");
			}
		}
		if (requestCode == FROMCAMARE)
		{
			if (photoPathTemp == null)
			{
				CustomToast.makeToast(mContext, "没有照片");
			}
			// A result other than OK clears the path so the else branch below won't preview a file
			// the camera did not confirm.
			if (resultCode != Activity.RESULT_OK)
			{
				photoPathTemp = null;
			}
		}
		if (requestCode == FROMCOLORPICKER)
		{
			if (data != null)
			{
				// A missing extra gives 0, fully transparent; the value is applied as-is, alpha
				// included.
				this.pickedColor = data.getIntExtra("com.jalroria.music.pickedcolor", 0);
				tvGrats.setTextColor(this.pickedColor);
				edit_grats.setTextColor(this.pickedColor);
			}
		}
		else if (requestCode == PREVIEW_PIC)
		{
			if (data != null)
			{
				boolean isAffirm = data.getBooleanExtra("com.jalroria.music.affirm", false);
				if (isAffirm)
				{
					// Only a confirmed preview for the background target reads the chosen path and
					// rotation; a rejected one clears photoPathTemp.
					if (currentUpload == 1)
					{
						photoPath1 = data.getStringExtra("com.jalroria.music.issuebitmapurl");
						int rotation = data.getIntExtra("rotation", 0);
						getUpImage(photoPath1, rotation);
					}
				}
				else
				{
					photoPathTemp = null;
				}
			}
		}
		else
		{
			//预览抓拍的图
			if (resultCode == Activity.RESULT_OK)
			{
				// Reached by every request code except the color picker and preview; it previews
				// only when the result is OK and a path is known, and only this branch calls
				// super.onActivityResult.
				if (photoPathTemp != null)
				{
					Intent intent = new Intent(this, PhotoPreviewActivity.class);
					intent.putExtra("com.jalroria.music.photopath", photoPathTemp);
					this.startActivityForResult(intent, PREVIEW_PIC);
				}
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * 调我的相册
	 */
	public void myPhoto(int result)
	{
		// The chosen image URI comes back as data.getData() under the given request code.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, result);// 异步请求
	}

	/**
	 * 调用相机
	 */
	public String myCamare(int result)
	{
		// Creates the capture directory if needed, names the file with a random UUID and asks the
		// camera to write there; the returned absolute path is how the caller finds the photo
		// later.
		File tmpFile = new File(Constant.CAMERA_IMAGE_PATH);
		if (!tmpFile.exists())
		{
			tmpFile.mkdirs();
		}
		String randomName = UUID.randomUUID().toString() + ".jpg";
		File camarePhoto = new File(tmpFile, randomName);
		Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(camarePhoto));
		startActivityForResult(captureIntent, result);
		// ----------------通知相册更新
		Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		// The scan request is sent right after the camera is launched, not when its result
		// arrives.
		Uri uri = Uri.fromFile(camarePhoto);
		scanIntent.setData(uri);
		sendBroadcast(scanIntent);
		// ----------------返回要上传的相片的路径
		return camarePhoto.getAbsolutePath();
	}

	@SuppressLint("NewApi")
	public void AddSelectedImages(String filePath)
	{
		// The path is stored under a fresh UUID tag before decoding starts, so the map holds it
		// even before the thumbnail appears; imgCallBack adds the view once util.imgExcute
		// delivers the bitmap.
		ImageView iv = new ImageView(mContext);
		Uri uri = Uri.parse(filePath);
		String tagID = UUID.randomUUID().toString();
		iv.setTag(tagID);
		hmSelectedImgPath.put(tagID, filePath);
		// An 80dp square with 3dp margins, converted to pixels for the current density.
		int imageWidth =DpTransferPxUtils.dip2px(mContext, 80.0F);
		LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(imageWidth, imageWidth);
		int marging = DpTransferPxUtils.dip2px(mContext, 3);
		mParams.setMargins(marging, marging, marging, marging);
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		iv.setLayoutParams(mParams);
		iv.setAlpha(100.0f);
		util.imgExcute(iv, imgCallBack, filePath);
		iv.setOnTouchListener(new View.OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{

				switch (event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					// Each press resets the shared guard, so a new gesture can remove one more
					// thumbnail.
					loadFinish = false;
					startPoint.set((int) event.getX(), (int) event.getY());
					break;
				case MotionEvent.ACTION_MOVE:
					endPoint.set((int) event.getX(), (int) event.getY());
					// 纵向滑动超过30像素时移除该图片
					if (Math.abs(endPoint.y - startPoint.y) > 30)
					{
						// The guard keeps later move events of the same drag from removing again;
						// returning true consumes them.
						if (!loadFinish)
						{
							loadFinish = true;
							String viewTag = v.getTag().toString();
							llSlectedPic.removeView(v);
							hmSelectedImgPath.remove(viewTag);
						}
						return true;
					}
					// A horizontal drag of over 30px returns false, leaving the gesture to other
					// handlers.
					if (Math.abs(endPoint.x - startPoint.x) > 30)
					{
						return false;
					}
					break;
				case MotionEvent.ACTION_UP:
					break;
				}

				return false;
			}

		});
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// 注册广播接收
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.jalroria.music.broadcast");
		// RECEIVER_NOT_EXPORTED exists only from API 33, so older versions use the two-argument
		// overload.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			registerReceiver(mBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(mBroadcastReceiver, intentFilter);
		}
	}

	// 创建完成接口对象
	ImgCallBack imgCallBack = new ImgCallBack()
	{
		@Override
		public void resultImgCall(ImageView iv, Bitmap bm)
		{
			iv.setImageBitmap(bm);
			llSlectedPic.addView(iv);
			iv.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					currentSelectedImage = (ImageView) v;
				}
			});
		}
	};

	@Override
	public void onDestroy()
	{
		// Undoes the registration made in onStart.
		unregisterReceiver(mBroadcastReceiver); // 注销广播
		super.onDestroy();
	}

	/**
	 * 按目标尺寸缩放采样读取图片，内存不足时加倍采样率重试
	 */
	private Bitmap getBitmapBypath(String path, int imgWidth, int imgHeight)
	{
		// If the file can't be opened, fis stays null, the bounds pass yields nothing and the
		// second open throws inside the caught try, so the method returns null.
		FileInputStream fis = null;
		try
		{
			fis = new FileInputStream(path);
		}
		catch (FileNotFoundException e1)
		{
			e1.printStackTrace();
		}
		final BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		opt.inSampleSize = 1;
		Bitmap myBitmap = BitmapFactory.decodeStream(fis, null, opt);
		IoUtils.closeSilently(fis);
		int bitmapSize = opt.outHeight * opt.outWidth;
		// Sample size is ceil(sqrt(pixels / target pixels)) with integer division: a 4000x3000
		// file for 210x270 gives 12,000,000/56,700 = 211, sqrt 14.5, sample 15; for 960x1280 it
		// gives 9, then 3. An image smaller than the target gives 0, which BitmapFactory treats as
		// 1.
		opt.inSampleSize = (int) Math.ceil(Math.sqrt(bitmapSize / (imgWidth * imgHeight)));
		opt.inJustDecodeBounds = false;
		try (FileInputStream in = new FileInputStream(path))
		{
			myBitmap = BitmapFactory.decodeStream(in, null, opt);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		catch (OutOfMemoryError error)
		{
			// On OutOfMemoryError the bounds are read again and the sample size doubled, 3
			// becoming 6; any failure of this retry returns null.
			System.gc();
			try
			{
				fis = new FileInputStream(path);
			}
			catch (FileNotFoundException e1)
			{
				e1.printStackTrace();
			}
			final BitmapFactory.Options opt1 = new BitmapFactory.Options();
			opt1.inJustDecodeBounds = true;
			opt1.inSampleSize = 1;
			myBitmap = BitmapFactory.decodeStream(fis, null, opt1);
			IoUtils.closeSilently(fis);
			bitmapSize = opt1.outHeight * opt1.outWidth;
			opt1.inSampleSize = (int) Math.ceil(Math.sqrt(bitmapSize / (imgWidth * imgHeight))) * 2;
			opt1.inJustDecodeBounds = false;
			myBitmap = null;
			try (FileInputStream in = new FileInputStream(path))
			{
				myBitmap = BitmapFactory.decodeStream(in, null, opt1);
			}
			catch (IOException e)
			{

			}
			catch (OutOfMemoryError error2)
			{
			}
		}
		return myBitmap;
	}

	/**
	 * A content URI gives its DATA column path with "/mnt" prepended when missing, so
	 * "/storage/a.jpg" becomes "/mnt/storage/a.jpg"; a file URI gives its path; a null URI, an
	 * empty cursor or another scheme gives null.
	 */
	public static String getRealPath(Uri fileUrl, Context context)
	{
		String fileName = null;
		if (fileUrl != null)
		{
			if (fileUrl.getScheme().toString().compareTo("content") == 0)
			{// content://开头的uri
				Cursor cursor = context.getContentResolver().query(fileUrl, null, null, null, null);
				if (cursor != null && cursor.moveToFirst())
				{
					int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					fileName = cursor.getString(column_index);
					if (!fileName.startsWith("/mnt"))
					{
						fileName = "/mnt" + fileName;
					}
					cursor.close();
				}
			}
			else if (fileUrl.getScheme().compareTo("file") == 0)
			{// file:///开头的uri
				fileName = fileUrl.getPath();
			}
		}
		return fileName;
	}

	/**
	 * Encodes JPEG at quality 80 and lowers it by 10 while the size in whole kilobytes exceeds
	 * 500, so up to 513,023 bytes passes; 900 KB at 80 retries at 70, 60 and on. A write failure
	 * deletes the partial file.
	 */
	public static void compressBmpToFile(Bitmap bmp, File file)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int quality = 80;
		bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		while (baos.toByteArray().length / 1024 > 500)
		{
			baos.reset();
			quality -= 10;
			bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		}
		try (FileOutputStream fos = new FileOutputStream(file))
		{
			fos.write(baos.toByteArray());
			fos.flush();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			file.delete();
		}
	}

	/**
	 * Posts to SET_BOXINFO_URL behind a progress dialog; success needs a parsed BoxSettingBean
	 * whose result isSuccess() is 1, then RESULT_OK, a broadcast with
	 * "com.jalroria.music.setboxinfo" true, and finish. Other replies and failures dismiss the
	 * dialog, toast and keep the screen open.
	 */
	private void updateHomeInfo(AjaxParams params)
	{
		FinalHttp fh = new FinalHttp();
		fh.post(Constant.SET_BOXINFO_URL, params, new AjaxCallBack<String>()
		{

			@Override
			protected void onStart()
			{
				DialogManager.showDialog(mContext, "正在更新");
			}

			@Override
			protected void onSuccess(String t)
			{
				System.out.println(t.toString());
				Gson gson = new Gson();
				BoxSettingBean bean = gson.fromJson(t, BoxSettingBean.class);
				if (bean != null && bean.getResult().isSuccess() == 1)
				{
					DialogManager.dismiss();
					setResult(Activity.RESULT_OK);
					Intent mIntent = new Intent("com.jalroria.music.broadcast");
					mIntent.putExtra("com.jalroria.music.setboxinfo", true);
					sendBroadcast(mIntent);
					finish();
				}
				else
				{
					DialogManager.dismiss();
					CustomToast.showShortText(mContext, "更新失败，请稍后重试");
				}
			}

			@Override
			protected void onFailure(Throwable t, int errorNo, String strMsg)
			{
				t.printStackTrace();
				DialogManager.dismiss();
				CustomToast.showShortText(mContext, "更新失败，请稍后重试");
			}
		});
	}

	/**
	 * Sends at most one image per call and is called again from the success callback, so uploads
	 * run strictly one after another. With nothing to upload it posts the settings at once with
	 * the current groupID, and then an empty current box ID sends nothing.
	 */
	private void UploadFile() throws FileNotFoundException
	{
		if (hmNeedUpImgPath.size() == 0)
		{
			AjaxParams params = new AjaxParams();
			if (!TextUtils.isEmpty(MusicApplication.currentBoxID))
			{
				params.put("boxID", MusicApplication.currentBoxID);
				params.put("backgroundImages", this.groupID);
				params.put("backgroundImages1", this.groupID);
				params.put("IconAlineType", Integer.toString(spinnerViewMode.getSelectedItemPosition()));
				if (!TextUtils.isEmpty(edit_grats.getText().toString()))
				{
					// JSONObject.quote escapes the text so quotes and backslashes stay valid JSON;
					// text 你好 with color -16777216 gives
					// {"list":[{"viewindex":1,"text":"你好","color":-16777216}]}. Empty text omits
					// ShowText.
					String showText = "{\"list\":[{\"viewindex\":1,\"text\":" + JSONObject.quote(edit_grats.getText().toString())
							+ ",\"color\":" + this.pickedColor + "}]}";
					params.put("ShowText", showText);
				}
				updateHomeInfo(params);
			}
		}
		Iterator<Map.Entry<String, String>> iterator = hmNeedUpImgPath.entrySet().iterator();
		if (iterator.hasNext())
		{
			Map.Entry<String, String> entry = iterator.next();
			String key = entry.getKey();
			String photoPath = entry.getValue();
			FinalHttp fh = new FinalHttp();
			AjaxParams photoParams = new AjaxParams();
			// Scaled toward 960x1280 before recompression; a decode failure stops the chain here
			// and leaves the remaining entries in the map.
			Bitmap bm = getBitmapBypath(photoPath, 960, 1280);
			if (bm == null)
			{
				DialogManager.dismiss();
				CustomToast.showShortText(mContext, "更新失败，请稍后重试");
				return;
			}
			// The JPEG goes to a sibling file named after the source plus ".jpg", overwritten if
			// present.
			File tmpFile = new File(photoPath + ".jpg");
			compressBmpToFile(bm, tmpFile);
			photoParams.put("File", tmpFile);
			if (!TextUtils.isEmpty(groupID))
			{
				photoParams.put("GroupID", groupID);
			}
			// Removed before the request so the success callback can tell from the map size
			// whether this was the last image; a failed request does not put it back.
			hmNeedUpImgPath.remove(key);
			fh.post(Constant.UPLOAD_ATTACHMENT, photoParams, new AjaxCallBack<String>()
			{

				@Override
				protected void onStart()
				{
					// currentImgIndex starts at 1 and rises as each upload starts, giving the
					// number in the progress text.
					DialogManager.showDialog(mContext, "正在上传第" + currentImgIndex + "张图片");

					currentImgIndex++;
				}

				@Override
				protected void onSuccess(String t)
				{
					System.out.println(t.toString());
					Gson gson = new Gson();
					AttachmentBean bean = gson.fromJson(t, AttachmentBean.class);
					if (bean != null && bean.getResult().isSuccess() == 1)
					{
						AttachmentEntity attach = bean.getEntity();
						// The group returned by the first upload is sent with each later one and,
						// after the last, becomes both background values.
						groupID = attach.getGroupID();
						if (hmNeedUpImgPath.size() == 0)
						{
							AjaxParams params = new AjaxParams();
							if (!TextUtils.isEmpty(MusicApplication.currentBoxID))
							{
								params.put("boxID", MusicApplication.currentBoxID);
								params.put("backgroundImages", groupID);
								params.put("backgroundImages1", groupID);
								params.put("IconAlineType",
										Integer.toString(spinnerViewMode.getSelectedItemPosition()));
								if (!TextUtils.isEmpty(edit_grats.getText().toString()))
								{
									String showText = "{\"list\":[{\"viewindex\":1,\"text\":"
											+ JSONObject.quote(edit_grats.getText().toString()) + ",\"color\":" + pickedColor + "}]}";
									params.put("ShowText", showText);
								}
								updateHomeInfo(params);
							}
						}
						else
						{
							try
							{
								UploadFile();
							}
							catch (FileNotFoundException e)
							{
								e.printStackTrace();
							}
						}
					}
					else
					{
						DialogManager.dismiss();
						CustomToast.showShortText(mContext, "更新失败，请稍后重试");
					}
				}

				@Override
				protected void onFailure(Throwable t, int errorNo, String strMsg)
				{
					DialogManager.dismiss();
					CustomToast.showShortText(mContext, "更新失败，请稍后重试");
				}
			});
		}
	}
}
