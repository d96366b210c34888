/*
 * Registration step that sets the account password for a mobile number already saved in
 * SharePreference. The user types the password twice, and tapping submit runs signIn. When the
 * network is up and both entries match, signIn posts the stored mobile and the MD5 hash of the
 * password. A reply whose result is 1 saves the password, member name and member ID locally and
 * closes the screen. Touching the background hides the keyboard for both fields.
 */
package com.jalroria.music.ui;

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
import com.jalroria.music.R;
import com.jalroria.music.app.BaseActivity;
import com.jalroria.music.app.SharePreference;
import com.jalroria.music.bean.MemberBean;
import com.jalroria.music.network.AjaxCallBack;
import com.jalroria.music.network.AjaxParams;
import com.jalroria.music.network.FinalHttp;
import com.jalroria.music.utils.Constant;
import com.jalroria.music.utils.CustomToast;
import com.jalroria.music.utils.MD5;

import java.security.NoSuchAlgorithmException;

public class Register extends BaseActivity {
	/**
	 * Only passwordAgain is checked for emptiness; password is only compared against it.
	 */
	EditText password, passwordAgain;
	TextView submit;
	RelativeLayout parent;
	RelativeLayout part1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);// 去除Title
		setContentView(R.layout.register);
		submit = (TextView) findViewById(R.id.part213);
		password = (EditText) findViewById(R.id.usernamecodedetail);
		passwordAgain = (EditText) findViewById(R.id.passeordcodedetail);
	
		part1 = (RelativeLayout) findViewById(R.id.part1);
		// part1 gets width Globalvalue.sw and a height in the ratio 863:1242, truncated by integer
		// division; for example 1080 gives 1080*863/1242 = 750.
		ViewGroup.LayoutParams p1 = part1.getLayoutParams();
		p1.width = Globalvalue.sw;
		p1.height = (Globalvalue.sw * 863) / 1242;
		part1.setLayoutParams(p1);
		parent = (RelativeLayout) findViewById(R.id.parent);
		parent.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Reacting to ACTION_DOWN only hides the keyboard once per gesture; returning
				// false leaves the touch unconsumed.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					closeKeyboard(password);
					closeKeyboard(passwordAgain);
				}
				return false;
			}
		});

		submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A NoSuchAlgorithmException from the MD5 step is only printed, so the user sees
				// no message.
				try {
					signIn();
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
			}
		});

	}

	private void setStyleBasic(int id) {
	}

	private void signIn() throws NoSuchAlgorithmException {
		// Checks run in order: network, empty second field, then exact text match. An empty first
		// field with a filled second one ends in the mismatch toast.
		if (checkNetwork()) {
			if (TextUtils.isEmpty(passwordAgain.getText())) {
				CustomToast.makeToast(mContext, "密码不能为空");
			} else if (password.getText().toString()
					.equals(passwordAgain.getText().toString())) {

				FinalHttp http = new FinalHttp();
				AjaxParams params = new AjaxParams();
				// The mobile must already be in SharePreference, as Verify does with putMobile
				// after a successful code check.
				params.put("bindmobile", SharePreference.getMobile(mContext));
				// Only the hash is sent; the plain text of the field is what gets saved locally on
				// success.
				params.put("password", MD5.encrypt(passwordAgain.getText()
						.toString()));

				http.post(Constant.SENDVERIFY_URL, params, new AjaxCallBack<String>() {

					@Override
					protected void onStart() {
						// The wait dialog opened here is closed at the end of onSuccess or in
						// onFailure.
						Wait_alertshow.alertshow("正在注册", mContext);
					}

					@Override
					protected void onSuccess(String t) {
						System.out.println(t);
						// An empty reply skips parsing and goes straight to closing the dialog.
						if (!TextUtils.isEmpty(t)) {
							Gson gson = new Gson();
							MemberBean memberBean = gson.fromJson(t,
									MemberBean.class);
							if (memberBean != null) {
								if (memberBean != null
										&& memberBean.getResult().isSuccess() == 1) {
									memberBean.getmember().getBindMobile();

									CustomToast.makeToast(mContext, "注册成功");
									SharePreference.putPassword(mContext,
											passwordAgain.getText().toString());
									SharePreference.putMemberName(mContext,
											memberBean.getmember()
													.getTrueName());
									SharePreference.putMemberID(mContext,
											memberBean.getmember()
													.getMemberID());
									SharePreference.getMemberID(mContext)
											.replaceAll("-", "_");
									
									finish();
								} else {
									CustomToast.makeToast(mContext, memberBean
											.getResult().getErrorMsg());
								}
							}
						}
						// Reached on every onSuccess path, including empty and unsuccessful
						// replies, so the dialog does not stay open after a response.
						Wait_alertdismiss.alertdismiss();
					}

					@Override
					protected void onFailure(Throwable t, int errorNo,
							String strMsg) {
						t.printStackTrace();
						CustomToast.makeToast(mContext, "失败");
						Wait_alertdismiss.alertdismiss();
					}
				});
			} else {
				CustomToast.makeToast(mContext, "请输入相同密码");
			}
		} else {
			CustomToast.netUnavailable(mContext);
		}
	}

}
