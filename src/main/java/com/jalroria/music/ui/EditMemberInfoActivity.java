/*
 * Lets the member whose ID is held in MusicApplication.memberID edit name, mobile, email and sex
 * and replace the avatar, filling the form from the locally stored Member row. The avatar goes
 * through a chain of activity results: the chooser dialog starts the gallery or the camera, the
 * picked path is sent to PhotoPreviewActivity, and a confirmed preview is decoded, scaled,
 * rotated, shown and uploaded at once. The toolbar's right button posts the text fields instead;
 * on a success reply the local Member row is rewritten, a status broadcast is sent and the
 * activity finishes. Fields carry paths and the bitmap between these callbacks.
 */
package com.jalroria.music.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.jalroria.music.R;
import com.jalroria.music.app.BaseActivity;
import com.jalroria.music.app.MusicApplication;
import com.jalroria.music.bean.Member;
import com.jalroria.music.bean.MemberBean;
import com.jalroria.music.db.DbUtils;
import com.jalroria.music.db.sqlite.WhereBuilder;
import com.jalroria.music.exception.DbException;
import com.jalroria.music.network.AjaxCallBack;
import com.jalroria.music.network.AjaxParams;
import com.jalroria.music.network.FinalHttp;
import com.jalroria.music.utils.Constant;
import com.jalroria.music.utils.CustomToast;
import com.jalroria.music.utils.DialogManager;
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
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;

/**
 * The activity is itself the listener for its views and for the chooser dialog, so the two onClick
 * overloads are told apart by their parameter types.
 */
public class EditMemberInfoActivity extends BaseActivity implements
		android.content.DialogInterface.OnClickListener {
	Toolbar tool;
	private ImageView edit_head;
	private EditText edit_truename;
	private EditText txt_mobile;
	private EditText edit_email;
	private EditText edit_sex;
	/**
	 * The three request codes (gallery 100, camera 101, preview 102) must stay distinct, because
	 * onActivityResult picks its branch by comparing against them.
	 */
	private static final int FROMCAMARE = 101;
	private static final int PREVIEW_PIC = 102;
	private DisplayImageOptions options;
	private Member memberInfoEntity;
	private static final int FROMPHOTOS = 100;
	/**
	 * Path of the picked or captured picture before preview; it is set before the camera starts,
	 * and cleared when the camera is cancelled or the preview is rejected.
	 */
	private String photoPathTemp;
	/**
	 * Path returned by the preview screen once the user confirms; the upload writes its compressed
	 * JPEG to this path with ".jpg" appended.
	 */
	private String photoPath1;
	/**
	 * Scaled and rotated avatar kept so updateMemberPhoto can compress it after getUpImage has
	 * shown it.
	 */
	private Bitmap photo1;
	/**
	 * Set to 1 when the avatar is tapped; a confirmed preview is applied only while it is 1.
	 */
	private int currentUpload = 0;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_memberinfo);
		mContext = this;
		// The placeholder is shown while loading, for an empty URI and on failure; RGB_565 uses 2
		// bytes per pixel instead of 4 for ARGB_8888.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.touxiang)
				.showImageForEmptyUri(R.drawable.touxiang)
				.showImageOnFail(R.drawable.touxiang)
				.resetViewBeforeLoading(true).cacheOnDisc(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		// Views must be bound here before loadMemberInfo writes into them.
		init();
		memberInfoEntity = null;
		// A DbException is only logged, so a failed query falls through to the empty Member below
		// just like a missing row.
		try {
			memberInfoEntity = MusicApplication.dbUtils.findFirst(
					Member.class,
					WhereBuilder.b("memberID", "=", MusicApplication.memberID));
		} catch (DbException e) {
			e.printStackTrace();
		}
		// An empty Member lets loadMemberInfo call getters without null checks on the entity.
		if (memberInfoEntity == null) {
			memberInfoEntity = new Member();
		}
		loadMemberInfo();
	}

	private void init() {
		tool = Toolbar.create(this);
		tool.back();
		tool.isShowRight(true);
		tool.setRightText("完成");
		tool.right.setOnClickListener(this);
		edit_head = (ImageView) findViewById(R.id.edit_head);
		edit_head.setOnClickListener(this);
		txt_mobile = (EditText) findViewById(R.id.txt_mobile);
		edit_truename = (EditText) findViewById(R.id.edit_truename);
		edit_email = (EditText) findViewById(R.id.edit_email);
		edit_sex = (EditText) findViewById(R.id.edit_sex);
	}

	/*
	 *  加载用户信息
	 */
	private void loadMemberInfo() {
		edit_truename.setText(memberInfoEntity.getTrueName());
		memberInfoEntity.getSex();
		String url = memberInfoEntity.getPhoto();
		// The image loader is started only for a non-empty URL; otherwise the layout's own
		// drawable stays in place.
		if (url != null && !"".equals(url)) {
			ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
			imageLoader.displayImage(url,
					edit_head, options, animateFirstListener);
		}
		tool.setTitleText(memberInfoEntity.getTrueName());
		txt_mobile.setText(memberInfoEntity.getBindMobile());
		edit_email.setText(memberInfoEntity.getEmail());
		edit_sex.setText(memberInfoEntity.getSex());
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		String[] choices = { "相册", "相机" };
		// Only the avatar branch uses the choices array; the item position chosen there arrives as
		// which in the dialog onClick.
		if (v.getId() == R.id.edit_head) {
			currentUpload = 1;
			new AlertDialog.Builder(mContext)
					.setTitle("请选择").setItems(choices, this)
					.show().setCanceledOnTouchOutside(true);
		} else if (v.getId() == R.id.tool_right) {
			// setValue returns null after showing a toast when there is no member ID, so no
			// request is sent.
			AjaxParams params = setValue();
			if(params!=null){
				try {
					updateMemberInfo(params);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		} else if (v.getId() == R.id.sex_layout) {
			// The sex field is made focusable only here, when its row is tapped, before the
			// keyboard is opened on it.
			edit_sex.setFocusable(true);
			edit_sex.setFocusableInTouchMode(true);
			edit_sex.requestFocus();
			openKeyboard(edit_sex);
		}
	}

	/*
	 * 选择相册或者相机获取照片
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The positions follow the choices array: 0 opens the gallery, 1 the camera; the camera
		// path is stored now because the result Intent does not carry it.
		switch (which) {
		case 0:
			myPhoto(FROMPHOTOS);
			dialog.dismiss();
			break;
		case 1:
			photoPathTemp = myCamare(FROMCAMARE);
			dialog.dismiss();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == FROMPHOTOS) {
			// With no data the toast is shown and photoPathTemp keeps any earlier value.
			if (data != null) {
				Uri originalUri = data.getData();
				String[] proj = { MediaStore.Images.Media.DATA };
				Cursor cursor = managedQuery(originalUri, proj, null, null,
						null);
				if (cursor != null) {
					// When the media query gives a cursor, the file path is read from the DATA
					// column of its first row; otherwise getRealPath resolves the Uri directly.
					int column_index = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					cursor.moveToFirst();
					photoPathTemp = cursor.getString(column_index);
				} else {
					photoPathTemp = getRealPath(originalUri, this);
				}
			} else {
				CustomToast.makeToast(mContext, "没有照片");
			}
		}
		// The camera writes to the path already stored by myCamare; a non-OK result discards that
		// path so the preview is not started.
		if (requestCode == FROMCAMARE) {
			if (photoPathTemp == null) {
				CustomToast.makeToast(mContext, "没有照片");
			}
			if (resultCode != RESULT_OK) {
				photoPathTemp = null;
			}
		}
		// A preview result carries the confirmed path and a rotation in degrees (0 when absent);
		// declining clears photoPathTemp.
		if (requestCode == PREVIEW_PIC) {
			if (data != null) {
				boolean isAffirm = data.getBooleanExtra(
						"com.jalroria.music.affirm", false);
				if (isAffirm) {
					if (currentUpload == 1) {
						photoPath1 = data.getStringExtra("com.jalroria.music.issuebitmapurl");
						int rotation = data.getIntExtra("rotation", 0);
						getUpImage(photoPath1,rotation);
					}
				} else {
					photoPathTemp = null;
				}
			}
		} else {
			// For gallery and camera results, the preview opens only if the result is OK and a
			// path survived the steps above.
			if (resultCode == RESULT_OK && photoPathTemp != null) {
				Intent intent = new Intent(this, PhotoPreviewActivity.class);
				intent.putExtra("com.jalroria.music.photopath", photoPathTemp);
				startActivityForResult(intent, PREVIEW_PIC);
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	// 相册获取照片
	public void myPhoto(int result) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, result);
	}

	// 相机获取照片
	public String myCamare(int result) {
		// The directory is created if missing, and the fixed file name means each capture replaces
		// the previous one; EXTRA_OUTPUT tells the camera app to write the full image there.
		File tmpFile = new File(Constant.CAMERA_IMAGE_PATH);
		if (!tmpFile.exists()) {
			tmpFile.mkdirs();
		}
		String photoName = "sportqTemp.jpg";
		File camarePhoto = new File(tmpFile, photoName);
		Intent captureIntent = new Intent(
				android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		captureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(camarePhoto));
		startActivityForResult(captureIntent, result);

		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri uri = Uri.fromFile(camarePhoto);
		intent.setData(uri);
		sendBroadcast(intent);

		return camarePhoto.getAbsolutePath();
	}

	/**
	 * Decodes the picture scaled toward 210 by 270 pixels, rotates it by the angle from the
	 * preview, shows it in the avatar view and uploads it; a failed decode stops with a toast
	 * before anything is sent.
	 */
	private void getUpImage(String path,int rotation) {
		Bitmap myBitmap = null;
		if(currentUpload==1){
			myBitmap = getBitmapBypath(path, 210, 270);
			if (myBitmap == null) {
				CustomToast.makeToast(mContext, "没有照片");
				return;
			}
			Matrix matrix = new Matrix();
			matrix.setRotate(rotation);
			myBitmap = Bitmap.createBitmap(myBitmap, 0, 0, myBitmap.getWidth(),
					myBitmap.getHeight(), matrix, true);
			edit_head.setImageBitmap(myBitmap);
			photo1 = myBitmap;
			try {
				updateMemberPhoto();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Decodes in two passes: the first reads only the size, the second decodes with a sample size
	 * derived from it; an OutOfMemoryError triggers one retry at double the sample size, and null
	 * comes back if that decode also fails.
	 */
	private Bitmap getBitmapBypath(String path, int imgWidth,
			int imgHeight) {

		FileInputStream fis = null;
		try {
			fis = new FileInputStream(path);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// With inJustDecodeBounds set, decodeStream fills outWidth and outHeight and returns no
		// bitmap.
		opt.inJustDecodeBounds = true;
		opt.inSampleSize = 1;
		Bitmap myBitmap = BitmapFactory.decodeStream(fis, null, opt);
		IoUtils.closeSilently(fis);

		int bitmapSize = opt.outHeight * opt.outWidth;
		// The sample size is the square root of the area ratio, rounded up: 2100 by 2700 is
		// 5,670,000 pixels, divided by 56,700 gives 100, so the size is 10. The division is
		// integer, so a picture smaller than the target gives 0, which BitmapFactory treats like
		// 1.
		opt.inSampleSize = (int) Math.ceil(Math.sqrt(bitmapSize
				/ (imgWidth * imgHeight)));

		opt.inJustDecodeBounds = false;

		try (FileInputStream in = new FileInputStream(path)) {
			myBitmap = BitmapFactory.decodeStream(in, null, opt);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			System.gc();
			try {
				fis = new FileInputStream(path);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
			BitmapFactory.Options opt2 = new BitmapFactory.Options();
			opt2.inJustDecodeBounds = true;
			opt2.inSampleSize = 1;
			myBitmap = BitmapFactory.decodeStream(fis, null, opt2);
			IoUtils.closeSilently(fis);

			int bitmapSize2 = opt2.outHeight * opt2.outWidth;
			opt2.inSampleSize = (int) Math.ceil(Math.sqrt(bitmapSize2
					/ (imgWidth * imgHeight))) * 2;

			opt2.inJustDecodeBounds = false;
			myBitmap = null;

			try (FileInputStream in = new FileInputStream(path)) {
				myBitmap = BitmapFactory.decodeStream(in, null, opt2);
			} catch (IOException e1) {
			} catch (OutOfMemoryError e2) {
			}
		}

		return myBitmap;
	}

	/**
	 * Returns a file path for a content or file Uri, and null for a null Uri, an empty cursor or
	 * any other scheme.
	 */
	public static String getRealPath(Uri fileUrl, Context context) {
		String fileName = null;
		if (fileUrl != null) {
			if (fileUrl.getScheme().toString().compareTo("content") == 0) {
				Cursor cursor = context.getContentResolver().query(fileUrl,
						null, null, null, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						int column_index = cursor
								.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						fileName = cursor.getString(column_index);
						// For content Uris the path is given a "/mnt" prefix unless it already
						// starts with one, so "/sdcard/a.jpg" becomes "/mnt/sdcard/a.jpg".
						if (!fileName.startsWith("/mnt")) {

							fileName = "/mnt" + fileName;
						}
						cursor.close();
					}
				}
			} else if (fileUrl.getScheme().compareTo("file") == 0) {
				fileName = fileUrl.getPath();
			}
		}
		return fileName;
	}
	
	/*
	 * 更新用户头像
	 */
	private void updateMemberPhoto() throws UnsupportedEncodingException{
		FinalHttp http = new FinalHttp();
		AjaxParams photoParams = new AjaxParams();
		// Photo and ID are added only when a confirmed path exists; otherwise the post is sent
		// with empty parameters.
		if (!TextUtils.isEmpty(photoPath1)) {
			try {
				File tmpFile = new File(photoPath1 + ".jpg");
				compressBmpToFile(photo1, tmpFile);
				photoParams.put("Photo", tmpFile);
				photoParams.put("ID", MusicApplication.memberID);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		http.post(Constant.UPDATE_MEMBERPHOTO, photoParams,
				new AjaxCallBack<String>() {

					@Override
					protected void onStart() {
						DialogManager.showDialog(mContext, "正在更新");
					}

					@Override
					protected void onSuccess(String t) {
						System.out.println(t.toString());
						Gson gson = new Gson();
						MemberBean bean = gson.fromJson(t, MemberBean.class);
						if (bean != null
								&& bean.getResult().isSuccess() == 1) {
							DialogManager.dismiss();
							setResult(RESULT_OK);
							Intent mIntent = new Intent("com.jalroria.music.broadcast");
							mIntent.putExtra("com.jalroria.music.setmemberstatus", true);
							sendBroadcast(mIntent);
						} else {
							DialogManager.dismiss();
							CustomToast.showShortText(mContext, "更新失败，请稍后重试");
						}
					}

					@Override
					protected void onFailure(Throwable t, int errorNo,
							String strMsg) {
						t.printStackTrace();
						DialogManager.dismiss();
						CustomToast.showShortText(mContext, "更新失败，请稍后重试");
					}
				});
	}
	
	/**
	 * Writes the bitmap as JPEG, dropping quality by 10 from 80 while the output is over 200 KB;
	 * the check uses whole kilobytes, so up to 205,823 bytes still passes.
	 */
	public static void compressBmpToFile(Bitmap bmp, File file) {
		// 逐步降低质量，直到不超过200KB
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int quality = 80;
		bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		// Example: 260 KB at quality 80 is recompressed at 70, and the loop continues until it
		// measures 200 KB or less.
		while (baos.toByteArray().length / 1024 > 200) {
			baos.reset();
			quality = quality - 10;
			bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		}
		try (FileOutputStream fos = new FileOutputStream(file)) {
			fos.write(baos.toByteArray());
			fos.flush();
		} catch (Exception e) {
			e.printStackTrace();
			// A failed write deletes the file so no partial JPEG is left.
			file.delete();
		}
	}

	/*
	 * 修改用户信息
	 */
	private void updateMemberInfo(AjaxParams params) throws UnsupportedEncodingException {
		FinalHttp http = new FinalHttp();
		http.post(Constant.UPDATE_MEMBERINFO, params,
				new AjaxCallBack<String>() {

					@Override
					protected void onStart() {
						DialogManager.showDialog(mContext, "正在更新");
					}

					@Override
					protected void onSuccess(String t) {
						System.out.println(t.toString());
						Gson gson = new Gson();
						MemberBean bean = gson.fromJson(t, MemberBean.class);
						if (bean != null
								&& bean.getResult().isSuccess() == 1) {
							// The stored entity is refreshed from the form fields as they read
							// now; these values are not trimmed, unlike the ones that were posted.
							memberInfoEntity
									.setBindMobile(txt_mobile.getText()
											.toString());
							memberInfoEntity.setEmail(edit_email.getText()
									.toString());
							memberInfoEntity.setSex(edit_sex.getText().toString());
							memberInfoEntity.setTrueName(edit_truename.getText()
									.toString());
							memberInfoEntity.setId(MusicApplication.memberID);
							DbUtils db = MusicApplication.dbUtils;
							try {
								// The Member table is dropped before the refreshed entity is
								// saved; a DbException is only logged and the success path
								// continues.
								db.dropTable(Member.class);
								db.save(memberInfoEntity);
							} catch (DbException e) {
								e.printStackTrace();
							}
							DialogManager.dismiss();
							setResult(RESULT_OK);
							Intent mIntent = new Intent("com.jalroria.music.broadcast");
							mIntent.putExtra("com.jalroria.music.setmemberstatus", true);
							sendBroadcast(mIntent);
							finish();
						} else {
							DialogManager.dismiss();
							CustomToast.showShortText(mContext, "更新失败，请稍后重试");
						}
					}

					@Override
					protected void onFailure(Throwable t, int errorNo,
							String strMsg) {
						t.printStackTrace();
						DialogManager.dismiss();
						CustomToast.showShortText(mContext, "更新失败，请稍后重试");
					}
				});
	}
	
	/*
	*  设置修改信息参数
	*/
	private AjaxParams setValue() {
		// Builds the update parameters from the trimmed form fields; the member ID is sent under
		// both memberID and ID, and null is returned when it is empty.
		String memberName = edit_truename.getText().toString().trim();
		String email = edit_email.getText().toString().trim();
		String mobile = txt_mobile.getText().toString().trim();
		String sex = edit_sex.getText().toString().trim();
		AjaxParams params = new AjaxParams();
		params.put("Email", email);
		params.put("Sex", sex);
		params.put("TrueName", memberName);
		params.put("BindMobile", mobile);
		if (!TextUtils.isEmpty(MusicApplication.memberID)) {
			params.put("memberID", MusicApplication.memberID);
			params.put("ID", MusicApplication.memberID);
		}else{
			CustomToast.showLongText(mContext, "请重新登录");
			params = null;
		}
		return params;
	}

	private StringBuilder sbd;
	/**
	 * Opens a date picker set to today and, on confirmation, builds the choice into sbd as
	 * year-month-day, with month and day zero-padded to two digits.
	 */
	public void setDate() {
		Calendar calendar = Calendar.getInstance();;
		Date date = new Date();
		calendar.setTime(date);
		DatePickerDialog dialog = new DatePickerDialog(mContext,
	            
	            new DatePickerDialog.OnDateSetListener() {
	 
	                @Override
	                public void onDateSet(DatePicker view, int year,
	                        int monthOfYear, int dayOfMonth) {
	                	 System.out.println("year:"+ year);
	    	                System.out.println("monthOfYear:"+ monthOfYear+"1");
	    	                System.out.println("dayOfMonth:"+ dayOfMonth);
	    	                sbd = new StringBuilder();
	    	                sbd.append(year).append("-");
	    	                // The picker's month is zero-based, so 2 becomes 3 and is padded to
	    	                // "03"; a day of 7 becomes "07".
	    	                int month = monthOfYear+1;
	    	                if(month<10){
	    	                	sbd.append("0");
	    	                }
	    	                sbd.append(month).append("-");
	    	                if(dayOfMonth<10){
	    	                	sbd.append("0");
	    	                }
	    	                sbd.append(dayOfMonth);
	                }}
	            , calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
	    dialog.show();
	}

}
