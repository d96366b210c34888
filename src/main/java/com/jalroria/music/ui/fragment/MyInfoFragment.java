/*
 * Shows the member profile screen: photo, name, app version and device model, plus menu rows that
 * open other screens. The member record is read from the local database by
 * MusicApplication.memberID. When a memberID is set, load() fetches the record from the server,
 * replaces the stored Member table and redraws through loadinfo. A receiver on the app's broadcast
 * action starts the same network refresh when a status flag is set, and it shows a model string.
 * init must run before loadinfo, load or the receiver, because they all write to the views it
 * binds.
 */
package com.jalroria.music.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.jalroria.music.R;
import com.jalroria.music.app.MusicApplication;
import com.jalroria.music.app.SharePreference;
import com.jalroria.music.bean.LeaveMessageEntity;
import com.jalroria.music.bean.Member;
import com.jalroria.music.bean.MemberBean;
import com.jalroria.music.db.sqlite.WhereBuilder;
import com.jalroria.music.exception.DbException;
import com.jalroria.music.network.AjaxCallBack;
import com.jalroria.music.network.AjaxParams;
import com.jalroria.music.network.FinalHttp;
import com.jalroria.music.ui.EditHomeInfoActivity;
import com.jalroria.music.ui.EditMemberInfoActivity;
import com.jalroria.music.ui.Feedback;
import com.jalroria.music.ui.Login;
import com.jalroria.music.ui.PowerOff;
import com.jalroria.music.ui.ShowPhotoActivity;
import com.jalroria.music.ui.WebViewAgreement;
import com.jalroria.music.ui.WebViewHelp;
import com.jalroria.music.ui.WebViewYinsi;
import com.jalroria.music.utils.CommonUtils;
import com.jalroria.music.utils.Constant;
import com.jalroria.music.utils.UIHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class MyInfoFragment extends BaseFragment implements OnClickListener {
	
	private ImageView img_user_photo;
	private TextView  tv_name, tv_model;
	private Button btn_ExitUser;
	/**
	 * Stays null, so displayImage gets no loading listener.
	 */
	private ImageLoadingListener animateFirstListener = null;
	private View view;
	private TextView tv_ver;
	PopupWindow mPopupWindow = null;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Views are cleared before each load, images are cached on disk and scaled exactly, and
	 * RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888.
	 */
	private DisplayImageOptions	options = new DisplayImageOptions.Builder()
	.resetViewBeforeLoading(true).cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).build();
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_about, null);
		IntentFilter intentFilter = new IntentFilter();
    	intentFilter.addAction("com.jalroria.music.broadcast");
		// The receiver is registered here so that status and model broadcasts reach this screen.
		getActivity().registerReceiver(mBroadcastReceiver, intentFilter);
		// init binds the views before loadinfo writes the cached member into them.
		init(view);
		loadinfo(view);
		return view;
	}

	
	@Override
	public void onStart() {
		super.onStart();
		IntentFilter intentFilter = new IntentFilter();
    	intentFilter.addAction("com.jalroria.music.broadcast");
		getActivity().registerReceiver(mBroadcastReceiver, intentFilter);
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters the receiver registered on mBroadcastReceiver when the view was created.
		getActivity().unregisterReceiver(mBroadcastReceiver);
	}
	
	@Override
	public void load() {
		// TextUtils.isEmpty treats both null and "" as logged out; only a logged-in member
		// triggers a server refresh, and the button label follows the same test.
		if (!TextUtils.isEmpty(MusicApplication.memberID)){
			refreshMemberInfoByNet();
			btn_ExitUser.setText("退出登录");
		}else {
			btn_ExitUser.setText("登陆");
		}
		
			
	}
	
	private void refreshMemberInfoByNet(){
		// With no network no request is sent, and the screen keeps the cached database record.
		if (CommonUtils.checkNetwork(getActivity())){
			FinalHttp http = new FinalHttp();
			AjaxParams params = new AjaxParams();
			// The server looks up the member by the "ID" parameter.
			params.put("ID", MusicApplication.memberID);
			
			http.post(Constant.GET_MEMBER_INFO, params, new AjaxCallBack<String>() {
					protected void onStart() {
						
					};
		
					@Override
					protected void onSuccess(String t) {
						if (!TextUtils.isEmpty(t)){
							Gson gson = new Gson();
							MemberBean bean = gson.fromJson(t, MemberBean.class);
							// A reply counts as valid only when it parses and its result reports
							// isSuccess() == 1; anything else leaves the stored record untouched.
							if (bean!=null && bean.getResult().isSuccess() == 1 ){
								Member entity = bean.getmember();
								try {
									// The whole Member table is dropped before the save, so older
									// member rows are gone and the later findFirst by memberID
									// reads the server copy.
									MusicApplication.dbUtils.dropTable(Member.class);
									MusicApplication.dbUtils.save(entity);
									loadinfo(view);
								} catch (DbException e) {
									// A database failure is only logged, and the views keep their
									// earlier content.
									e.printStackTrace();
								}
							}
						}
					}
		
					@Override
					protected void onFailure(Throwable t, int errorNo, String strMsg) {
					
					}
				});
		}
	};
	
	
	/**
	 * Redraws the photo and name from the stored record like loadinfo, but does not attach the
	 * photo click listener.
	 */
	private void refreshMemberInfo(){
		Member entity = null;
		try {
			entity = MusicApplication.dbUtils.findFirst(Member.class, WhereBuilder.b("memberID", "=",MusicApplication.memberID));
		} catch (DbException e) {
			e.printStackTrace();
		}
		if (entity!=null){
			final String photoUrl = entity.getPhoto();
					
			// A null or empty URL leaves whatever image the view already shows.
			if (photoUrl != null && !"".equals(photoUrl)) {
					
				imageLoader.displayImage(photoUrl, img_user_photo, options, animateFirstListener);
			}
			
			// The name falls back to the bound mobile number when the true name is empty.
			if (!TextUtils.isEmpty(entity.getTrueName())){
				tv_name.setText(entity.getTrueName());
			}else {
				tv_name.setText(entity.getBindMobile());
			}
			
		}
	}
	
	/**
	 * Looks up the stored Member whose memberID matches MusicApplication.memberID; if no row is
	 * found or the query throws, all views stay as they are.
	 */
	private void loadinfo(View view){
		Member entity = null;
		try {
			entity = MusicApplication.dbUtils.findFirst(Member.class, WhereBuilder.b("memberID", "=",MusicApplication.memberID));
		} catch (DbException e) {
			e.printStackTrace();
		}
		if (entity!=null){
			final String photoUrl = entity.getPhoto();
					
			if (photoUrl != null && !"".equals(photoUrl)) {
				// The photo becomes clickable only when a URL exists; the click opens the
				// full-size view and passes the URL under the photopath extra.
				img_user_photo.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(MyInfoFragment.this.getActivity(),ShowPhotoActivity.class);
						intent.putExtra("com.jalroria.music.photopath", photoUrl);
						UIHelper.jump(MyInfoFragment.this.getActivity(), intent);
					}
				});
				imageLoader.displayImage(photoUrl, img_user_photo, options, animateFirstListener);
			}
			
			if (!TextUtils.isEmpty(entity.getTrueName())){
				tv_name.setText(entity.getTrueName());
			}else {
				tv_name.setText(entity.getBindMobile());
			}
			
		}
	}
	
	private void init(View view) {
		img_user_photo = (ImageView) view.findViewById(R.id.img_user_photo);
		tv_name = (TextView) view.findViewById(R.id.tv_name);
		tv_model = (TextView) view.findViewById(R.id.tv_model);
		
		btn_ExitUser = (Button) view.findViewById(R.id.exit_user);
		tv_ver = (TextView) view.findViewById(R.id.tv_ver);
		// Shows the version from CommonUtils.getVersion with an "android:" prefix.
		tv_ver.setText("android:"+CommonUtils.getVersion(getActivity()));
		
		view.findViewById(R.id.rl_yinsi).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(getActivity(), WebViewYinsi.class);
						startActivity(intent);
					}

				});
		
		view.findViewById(R.id.rl_agreement).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(getActivity(), WebViewAgreement.class);
						startActivity(intent);
					}

				});
		
		view.findViewById(R.id.rl_help).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(getActivity(), WebViewHelp.class);
						startActivity(intent);
					}

				});
		
		view.findViewById(R.id.rl_service).setOnClickListener(
				new OnClickListener() {
					public void onClick(View arg0) {
						
						// The after-sales row only shows a dialog built from the service layout;
						// it has no buttons of its own.
						final Dialog dialog = new Dialog(getActivity(),R.style.FullHeightDialog);
						dialog.setContentView(R.layout.service);
						dialog.setTitle("售后");
						dialog.show();
								
						
					}

				});
		view.findViewById(R.id.rl_feedback).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						UIHelper.jump(getActivity(), Feedback.class, true);
					}

				});
		view.findViewById(R.id.rluserinfo).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						
						// A null or empty memberID sends the user to Login with extra "string" set
						// to "0", and finishes the host activity so it is not left behind.
						if(MusicApplication.memberID ==null || MusicApplication.memberID.isEmpty())
						{
							Intent i = new Intent(getActivity(), Login.class);;
							i.putExtra("string","0");
							UIHelper.jump(getActivity(), i);
							getActivity().finish();								
						}
						else{
							UIHelper.jump(getActivity(), EditMemberInfoActivity.class, true);
						}
					}

				});
		view.findViewById(R.id.rl_poweroff).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						UIHelper.jump(getActivity(), PowerOff.class, true);
					}

				});
		
		view.findViewById(R.id.rl_customhome).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						
						// Customising the home screen needs both a login and a connected box ID.
						// Without a login the user goes to Login; without a box only a toast
						// appears and the screen stays.
						if (TextUtils.isEmpty(MusicApplication.memberID)){
							Toast.makeText(MyInfoFragment.this.getActivity(), "请先登录后连接上蓝牙音乐盒再进行自定义界面", Toast.LENGTH_LONG).show();
							Intent i = new Intent(getActivity(), Login.class);
							UIHelper.jump(getActivity(), i);
							getActivity().finish();	

							return;
						}
						
						if (TextUtils.isEmpty(MusicApplication.currentBoxID)){
							Toast.makeText(MyInfoFragment.this.getActivity(), "请连接上蓝牙音乐盒再进行自定义界面", Toast.LENGTH_LONG).show();
							return;
						}
						UIHelper.jump(getActivity(), EditHomeInfoActivity.class, true);
					}

				});
		
		btn_ExitUser.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A logged-in user must confirm logout in a dialog; otherwise the button goes
				// straight to Login.
				if(!TextUtils.isEmpty(MusicApplication.memberID))
				{
					AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
					b.setMessage("确定退出当前账号？");
					b.setPositiveButton("确定",new DialogInterface.OnClickListener() {
		                    
 		            public void onClick(DialogInterface dialog, int whichButton) {
 		            	try {
							// The member and message tables are cleared and the stored version
							// code is set to -1. If either drop throws, the remaining steps in
							// this block are skipped, but the preferences are still cleared and
							// Login still opens.
							MusicApplication.dbUtils.dropTable(Member.class);
							MusicApplication.dbUtils.dropTable(LeaveMessageEntity.class);
							SharePreference.putVersionCode(getActivity() , -1);
 		            	} catch (DbException e) {
							e.printStackTrace();
 		            	}
 		            	
						SharePreference.getMobile(getActivity());
						SharePreference.clear(getActivity());
						Intent i = new Intent(getActivity(), Login.class);
						i.putExtra("string","0");
						UIHelper.jump(getActivity(), i);
						getActivity().finish();	
						// memberID is cleared so that any later load() or click treats the user as
						// logged out.
						MusicApplication.memberID = "";
		        	}
		      });
		      b.setNeutralButton("取消", null);
		      b.create().show();
					
				}
				else
				{
					// Unlike the other jumps to Login, this one passes no "string" extra.
					Intent i = new Intent(getActivity(), Login.class);
					UIHelper.jump(getActivity(), i);
					getActivity().finish();		
				}
			}

		});

	}
	

	/**
	 * Returns false for a null context or when no Wi-Fi NetworkInfo exists; otherwise it returns
	 * that network's availability flag.
	 */
	public boolean isWifiConnected(Context context) {
	    if (context != null) {
	        ConnectivityManager mConnectivityManager = (ConnectivityManager) context
	                .getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo mWiFiNetworkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	        if (mWiFiNetworkInfo != null) {
	            return mWiFiNetworkInfo.isAvailable();
	        }
	    }
	    return false;
	}
	
	 @Override
	 public void onClick(View arg0) {
	 }

	
	
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if("com.jalroria.music.broadcast".equals(intent.getAction())){
				
				// The flag defaults to false, so broadcasts without it do not start a network
				// refresh.
				Boolean isSetStatus = intent.getBooleanExtra("com.jalroria.music.setmemberstatus", false);
				if (isSetStatus){
					refreshMemberInfoByNet();
				}
				
				String model = intent.getStringExtra("com.jalroria.music.model");
				if (model != null){
					// Every "CHW" substring is removed before display; for example "CHW100"
					// becomes "100".
					model = model.replace("CHW", "");
					tv_model.setText("型号："+model);
				}
			}
		}
	};
}
