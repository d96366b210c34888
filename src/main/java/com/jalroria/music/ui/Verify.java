/*
 * Phone-number code check for two flows chosen by Globalvalue.verify, where 0 is registration. The
 * code button posts the mobile to SENDVERIFY_URL, and a successful reply starts a 60-second
 * countdown that keeps the button disabled. Submitting posts mobile and code. On result 1 it saves
 * the mobile, opens Changepassword and finishes. In the non-zero flow it also stores the member
 * ID, which the server returns in the result's errorMsg field. The countdown is cancelled in
 * onDestroy.
 */
package com.jalroria.music.ui;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jalroria.music.R;
import com.jalroria.music.app.BaseActivity;
import com.jalroria.music.app.MusicApplication;
import com.jalroria.music.app.SharePreference;
import com.jalroria.music.bean.MemberBean;
import com.jalroria.music.network.AjaxCallBack;
import com.jalroria.music.network.AjaxParams;
import com.jalroria.music.network.FinalHttp;
import com.jalroria.music.utils.Constant;
import com.jalroria.music.utils.CustomToast;
import com.jalroria.music.utils.UIHelper;

import java.security.NoSuchAlgorithmException;

public class Verify extends BaseActivity {
	EditText username, verifyCode;
	TextView submit;
	TextView getverifycode;
	RelativeLayout parent;
	RelativeLayout part1;
	/**
	 * Created in onCreate, started only after a successful code request and cancelled in
	 * onDestroy.
	 */
	private TimeCount time;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);// 去除Title
		setContentView(R.layout.verify);
		submit = (TextView) findViewById(R.id.part213);
		getverifycode = (TextView) findViewById(R.id.getpin);
		username = (EditText) findViewById(R.id.usernamecodedetail);
		verifyCode = (EditText) findViewById(R.id.passeordcodedetail);
		part1 = (RelativeLayout) findViewById(R.id.part1);
		
		// The params are fetched here and applied below with the same 863:1242 ratio as Register,
		// e.g. 1080 gives a height of 750.
		ViewGroup.LayoutParams p1 = part1.getLayoutParams();
		time = new TimeCount(60000, 1000);
		parent = (RelativeLayout) findViewById(R.id.parent);
		parent.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					closeKeyboard(username);
					closeKeyboard(verifyCode);
				}
				return false;
			}
		});

		p1.width = Globalvalue.sw;
		p1.height = (Globalvalue.sw * 863) / 1242;
		part1.setLayoutParams(p1);

		submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					signIn();
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
			}
		});
		getverifycode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				getverifycode();
			}
		});

	}

	protected void getverifycode() {

		// An empty mobile shows a toast and sends nothing; the network is checked only after that.
		if (!username.getText().toString().equals("")) {

			if (checkNetwork()) {
				FinalHttp http = new FinalHttp();
				AjaxParams params = new AjaxParams();
				params.put("mobile", username.getText().toString());
				// isReg is "1" only when verify is 0; any other value sends "0".
				String isReg = "0";
				if (Globalvalue.verify == 0) { // 注册帐户
					isReg = "1";
				}
				params.put("isReg", isReg);
				http.post(Constant.SENDVERIFY_URL, params,
						new AjaxCallBack<String>() {

							@Override
							protected void onStart() {
								CustomToast.makeToast(mContext, "正在获取验证码");
							}

							@Override
							protected void onSuccess(String t) {
								System.out.println(t);
								if (!TextUtils.isEmpty(t)) {
									Gson gson = new Gson();
									MemberBean memberBean = gson.fromJson(t,
											MemberBean.class);
									if (memberBean != null) {
										if (memberBean != null
												&& memberBean.getResult()
														.isSuccess() == 1) {

											CustomToast.makeToast(mContext,
													"获取成功");
											// Each tick disables the button and shows the
											// remaining seconds until onFinish re-enables it.
											time.start();
										} else {
											CustomToast.showLongText(mContext,
													memberBean.getResult()
															.getErrorMsg());
										}
									}
								}

							}

							@Override
							protected void onFailure(Throwable t, int errorNo,
									String strMsg) {
								t.printStackTrace();
								CustomToast.showLongText(mContext, "获取验证码失败");
							}
						});
			} else {
				CustomToast.netUnavailable(mContext);
			}
		} else {
			CustomToast.showLongText(mContext, "手机号不能为空");
		}

	}

	/**
	 * Mobile and code are sent as typed, with no empty check.
	 */
	private void signIn() throws NoSuchAlgorithmException {
		if (checkNetwork()) {
			FinalHttp http = new FinalHttp();
			AjaxParams params = new AjaxParams();
			params.put("mobile", username.getText().toString());
			params.put("code", verifyCode.getText().toString());
			String url = Constant.CHECK_VER_URL;
			// verify 1 posts to GET_FORGET_M_ID; every other value, 0 included, posts to
			// CHECK_VER_URL.
			if (Globalvalue.verify == 1)
				url = Constant.GET_FORGET_M_ID;
			http.post(url, params, new AjaxCallBack<String>() {

				@Override
				protected void onStart() {
					CustomToast.makeToast(mContext, "正在校验");
				}

				@Override
				protected void onSuccess(String t) {
					System.out.println(t);
					if (!TextUtils.isEmpty(t)) {
						Gson gson = new Gson();
						MemberBean memberBean = gson.fromJson(t,
								MemberBean.class);
						if (memberBean != null) {
							if (memberBean != null
									&& memberBean.getResult().isSuccess() == 1) {
								
								// The mobile is saved before branching; both branches open
								// Changepassword.
								SharePreference.putMobile(mContext, username.getText().toString());
								if (Globalvalue.verify == 0)// 注册
									UIHelper.jump(Verify.this,
											Changepassword.class, true);
								else {
									SharePreference.putMobile(mContext,
											username.getText().toString());
									// The member ID is read from the result's errorMsg field, the
									// same field that holds the message on failure.
									SharePreference.putMemberID(mContext,
											memberBean.getResult()
													.getErrorMsg());
									// The mobile and member ID are also copied into
									// MusicApplication's static fields, so in-memory state matches
									// the saved values.
									MusicApplication.bindMobile = username
											.getText().toString();
									MusicApplication.memberID = memberBean
											.getResult().getErrorMsg();
									UIHelper.jump(Verify.this,
											Changepassword.class, true);
								}
								finish();
							} else {
								// The server's error text follows the fixed prefix "校验失败".
								CustomToast.showLongText(mContext, "校验失败"
										+ memberBean.getResult().getErrorMsg());
								;
							}
						}
					}

				}

				@Override
				protected void onFailure(Throwable t, int errorNo,
						String strMsg) {
					t.printStackTrace();
					CustomToast.showLongText(mContext, "校验失败");
				}
			});
		} else {
			CustomToast.netUnavailable(mContext);
		}
	}

	/**
	 * Same request as signIn in the verify 1 flow, but it saves only to SharePreference and leaves
	 * MusicApplication's fields unchanged.
	 */
	private void GetForgetMID() throws NoSuchAlgorithmException {
		if (checkNetwork()) {
			FinalHttp http = new FinalHttp();
			AjaxParams params = new AjaxParams();
			params.put("mobile", username.getText().toString());
			params.put("code", verifyCode.getText().toString());
			http.post(Constant.GET_FORGET_M_ID, params,
					new AjaxCallBack<String>() {

						@Override
						protected void onStart() {
							CustomToast.makeToast(mContext, "正在校验");
						}

						@Override
						protected void onSuccess(String t) {
							System.out.println(t);
							if (!TextUtils.isEmpty(t)) {
								Gson gson = new Gson();
								MemberBean memberBean = gson.fromJson(t,
										MemberBean.class);
								if (memberBean != null) {
									if (memberBean != null
											&& memberBean.getResult()
													.isSuccess() == 1) {
										SharePreference.putMobile(mContext,
												username.getText().toString());
										SharePreference.putMemberID(mContext,
												memberBean.getResult()
														.getErrorMsg());
										UIHelper.jump(Verify.this,
												Changepassword.class, true);
										finish();
									} else {
										CustomToast
												.showLongText(
														mContext,
														"校验失败"
																+ memberBean
																		.getResult()
																		.getErrorMsg());
										;
									}
								}
							}

						}

						@Override
						protected void onFailure(Throwable t, int errorNo,
								String strMsg) {
							t.printStackTrace();
							CustomToast.showLongText(mContext, "校验失败");
						}
					});
		} else {
			CustomToast.netUnavailable(mContext);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops onTick and onFinish from touching the button after the screen is gone.
		time.cancel();
	}

	/* 定义一个倒计时的内部类 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {

			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			// At the end of the countdown the button becomes clickable again with the retry label.
			getverifycode.setText("重新获取");
			getverifycode.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			getverifycode.setClickable(false);
			// Seconds are truncated, e.g. 59500 ms remaining shows "59秒".
			getverifycode.setText(millisUntilFinished / 1000 + "秒");
		}
	}
}
