/*
 * Login screen: it fills in the saved mobile number and password, sizes its header from the screen
 * width and sends the entered credentials to the login endpoint. On success it stores the
 * credentials and member details in SharePreference, in MusicApplication's static fields, in the
 * database and in Globalvalue.user_token, passes the device token to UMengHelper, then opens
 * MainFragment and finishes. The forgot-password and register links both open Verify, telling it
 * which way they came through Globalvalue.verify.
 */
package com.jalroria.music.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.jalroria.music.R;
import com.jalroria.music.app.BaseActivity;
import com.jalroria.music.app.MusicApplication;
import com.jalroria.music.app.SharePreference;
import com.jalroria.music.bean.MemberBean;
import com.jalroria.music.exception.DbException;
import com.jalroria.music.network.AjaxCallBack;
import com.jalroria.music.network.AjaxParams;
import com.jalroria.music.network.FinalHttp;
import com.jalroria.music.ui.fragment.MainFragment;
import com.jalroria.music.utils.Constant;
import com.jalroria.music.utils.CustomToast;
import com.jalroria.music.utils.UIHelper;
import com.jalroria.music.utils.UMengHelper;

import java.security.NoSuchAlgorithmException;

/**
 * 登陆界面
 */

public class Login extends BaseActivity {
	EditText username;// 账号
	EditText userpassword;// 密码
	TextView loginin;// 登陆
	TextView register;// 没有注册
	TextView forgetpassworld;// 忘记密码

	RelativeLayout part1, parent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去除系统标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);

		part1 = (RelativeLayout) findViewById(R.id.part1);
		loginin = (TextView) findViewById(R.id.part213);
		register = (TextView) findViewById(R.id.register);
		forgetpassworld = (TextView) findViewById(R.id.findpassword);
		username = (EditText) findViewById(R.id.usernamecodedetail);
		userpassword = (EditText) findViewById(R.id.passeordcodedetail);
		
		// Fills in the values written by the last successful login, so a returning user can just
		// press the button.
		username.setText(SharePreference.getMobile(mContext));
		userpassword.setText(SharePreference.getPassword(mContext));

		ViewGroup.LayoutParams p1 = part1.getLayoutParams();
		p1.width = Globalvalue.sw;
		// Keeps the header at a 1242:863 ratio of the screen width; with sw = 1080 the height is
		// 1080*863/1242 = 750 after integer division.
		p1.height = Globalvalue.sw * 863 / 1242;
		part1.setLayoutParams(p1);

		// 点击空余地方，关闭输入键盘
		parent = (RelativeLayout) findViewById(R.id.parent);
		parent.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					closeKeyboard(username);
					closeKeyboard(userpassword);
				}
				// Returning false lets the touch go on to the other views after the keyboards are
				// closed.
				return false;
			}
		});

		// 忘记密码 跳转到 验证手机号码界面
		forgetpassworld.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Globalvalue.verify = 1;
				// verify = 1 marks password recovery; Login stays open underneath, unlike the
				// register path.
				UIHelper.jump(Login.this, Verify.class, true);
			}
		});

		// 注册按钮 跳转到验证手机号码界面
		register.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Globalvalue.verify = 0;
				UIHelper.jump(Login.this, Verify.class, true);
				// Registration closes this screen, so going back from Verify does not return here.
				Login.this.finish();
			}
		});

		// 登陆按钮 执行登陆事件
		loginin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// signIn declares NoSuchAlgorithmException; here it is only printed.
					signIn();
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 用户登陆
	 * 
	 * @throws NoSuchAlgorithmException
	 */
	private void signIn() throws NoSuchAlgorithmException {

		if (checkNetwork()) {
			FinalHttp http = new FinalHttp();
			AjaxParams params = new AjaxParams();
			// Mobile number and password are sent exactly as typed, untrimmed.
			params.put("mobile", username.getText().toString());
			params.put("password", userpassword.getText().toString());
			http.post(Constant.USER_LOGIN_URL, params,
					new AjaxCallBack<String>() {
						@Override
						protected void onStart() {
							CustomToast.makeToast(mContext, "正在登陆");
						}

						@Override
						protected void onSuccess(String t) {
							if (!TextUtils.isEmpty(t)) {
								// Replaces each bare JSON null that follows a colon, comma or
								// bracket and comes before a comma, brace or bracket with an empty
								// string, so {"a":null,"b":1} becomes {"a":"","b":1} and Gson
								// fills such fields with "" rather than null.
								String s = t.replaceAll("(?<=[:,\\[])\\s*null(?=\\s*[,}\\]])", "\"\"");
								Gson gson = new Gson();
								MemberBean memberBean = null;
								// When the text cannot be parsed, memberBean stays null, so only
								// the failure toast appears.
								try {
									memberBean = gson.fromJson(s, MemberBean.class);
								} catch (JsonParseException e) {
									CustomToast.showLongText(mContext, "登陆失败");
								}
								if (memberBean != null) {
									if (memberBean != null
											&& memberBean.getResult()
													.isSuccess() == 1) {
										CustomToast.makeToast(mContext, "登陆成功");
										SharePreference.putMobile(mContext, username.getText().toString());
										SharePreference.putPassword(mContext, userpassword.getText().toString());
										String memberName = memberBean
												.getmember().getTrueName();
										// Falls back to the mobile number as the display name when
										// the server returns no real name.
										if (TextUtils.isEmpty(memberName)) {
											memberName = username.getText()
													.toString();
										}
										SharePreference.putMemberName(mContext,
												memberName);
										SharePreference.putMobile(mContext,
												username.getText().toString());
										SharePreference.putMemberID(mContext,
												memberBean.getmember()
														.getMemberID());
										// These static fields are what Feedback and other screens
										// read for the current member and mobile number.
										MusicApplication.memberID = memberBean
												.getmember().getMemberID();
										MusicApplication.bindMobile = username
												.getText().toString();
										try {
											MusicApplication.dbUtils
													.save(memberBean
															.getmember());
										} catch (DbException e) {
											e.printStackTrace();
										}
										// The token is kept only in memory in Globalvalue, not in
										// SharePreference.
										Globalvalue.user_token = memberBean
												.getmember().getUserToken();
										SharePreference
												.getMemberID(mContext)
												.replaceAll("-", "_");
										// Uses the member ID set just above, so the push token is
										// tied to this member.
										UMengHelper.SetPushDeviceToken(mContext,
												MusicApplication.deviceToken,
												MusicApplication.memberID,MusicApplication.currentBoxID);
										setStyleBasic(17);
										
										// The main screen is opened and Login finished, so back
										// does not return to the login form.
										Intent intent = new Intent(mContext,
												MainFragment.class);
										startActivity(intent);
										finish();
									} else {
										// A result flag other than 1 shows the server's error
										// message after the failure text.
										CustomToast.showLongText(
												mContext,
												"登陆失败"
														+ memberBean.getResult()
																.getErrorMsg());
									}
								}
							}
						}

						@Override
						protected void onFailure(Throwable t, int errorNo,
								String strMsg) {
							// Network or server failures show the same toast as a parse failure.
							t.printStackTrace();
							CustomToast.showLongText(mContext, "登陆失败");
						}
					});
		} else {
			CustomToast.netUnavailable(mContext);
		}
	}
	
	private void setStyleBasic(int builderId) {
	}

}
