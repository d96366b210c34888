/*
 * One form serves two flows. When Globalvalue.verify is 1, it changes the password for the member
 * id stored in preferences; otherwise it registers the stored mobile number with the entered
 * password. Both paths first require matching entries and a working network, then post through
 * FinalHttp and parse the reply with Gson as MemberBean. A reply whose result isSuccess equals 1
 * opens MainFragment, broadcasts the member-status flag and closes this screen. Any other parsed
 * reply shows the server's error message.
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
import com.jalroria.music.R;
import com.jalroria.music.app.BaseActivity;
import com.jalroria.music.app.MusicApplication;
import com.jalroria.music.app.SharePreference;
import com.jalroria.music.bean.MemberBean;
import com.jalroria.music.network.AjaxCallBack;
import com.jalroria.music.network.AjaxParams;
import com.jalroria.music.network.FinalHttp;
import com.jalroria.music.ui.fragment.MainFragment;
import com.jalroria.music.utils.Constant;
import com.jalroria.music.utils.CustomToast;

import java.security.NoSuchAlgorithmException;

public class Changepassword extends BaseActivity {
    TextView submit;
    RelativeLayout part1, parent;
    /**
     * passwordAgain is the confirmation field and the one whose text is sent; password is used
     * only in the match test.
     */
    EditText password, passwordAgain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.changepassword);

        submit = (TextView) findViewById(R.id.part213);
        password = (EditText) findViewById(R.id.usernamecodedetail);
        passwordAgain = (EditText) findViewById(R.id.passeordcodedetail);
        part1 = (RelativeLayout) findViewById(R.id.part1);
        // The header gets Globalvalue.sw as its width and a 1242:863 ratio for its height. With
        // integer division, a width of 1080 gives 1080*863/1242 = 750.
        ViewGroup.LayoutParams layoutParams = part1
                .getLayoutParams();
        layoutParams.width = Globalvalue.sw;
        layoutParams.height = Globalvalue.sw * 863 / 1242;
        part1.setLayoutParams(layoutParams);

        parent = (RelativeLayout) findViewById(R.id.parent);
        // Touching the background hides the keyboard for both fields. Returning false lets the
        // touch reach other handlers.
        parent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    closeKeyboard(password);
                    closeKeyboard(passwordAgain);
                }
                return false;
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // Only the confirmation field is checked for emptiness. An empty first field
                    // with a filled confirmation then fails the match test and shows the mismatch
                    // toast.
                    if (TextUtils.isEmpty(passwordAgain.getText())) {
                        CustomToast.makeToast(mContext, "密码不能为空");
                    } else if (Globalvalue.verify == 1) {
                        changepassword();
                    } else {
                        signIn();
                    }
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void changepassword() throws NoSuchAlgorithmException {
        // The two fields must match exactly, with case and spaces counted. The click refuses an
        // empty password before this.
        if (passwordAgain.getText().toString().equals(password.getText().toString())) {
            // Without a network only the unavailable-network toast appears, and no request is
            // sent.
            if (checkNetwork()) {
                FinalHttp http = new FinalHttp();
                AjaxParams params = new AjaxParams();
                // Uses the member id in preferences, which Verify saves after the forgotten-password check.
                params.put("ID", SharePreference.getMemberID(mContext));
                // The confirmation field's text is sent as PassWord.
                params.put("PassWord", passwordAgain.getText().toString());
                http.post(Constant.UPDATEPW_URL, params,
                        new AjaxCallBack<String>() {
                            @Override
                            protected void onStart() {
                                CustomToast.showShortText(mContext, "正在修改");
                            }

                            @Override
                            protected void onSuccess(String t) {

                                System.out.println(t);
                                // An empty or null reply is ignored: no toast, and the screen
                                // stays open.
                                if (!TextUtils.isEmpty(t)) {
                                    Gson gson = new Gson();
                                    MemberBean memberBean = gson.fromJson(t,
                                            MemberBean.class);
                                    if (memberBean != null) {
                                        // Success means getResult().isSuccess() returns 1; any
                                        // other value shows the text from getErrorMsg.
                                        if (memberBean != null
                                                && memberBean.getResult().isSuccess() == 1) {
                                            CustomToast.showLongText(
                                                    mContext, "修改成功");
                                            // MainFragment is started through an explicit Intent,
                                            // and finish follows, so Back does not return to this
                                            // form.
                                            Intent intent = new Intent(mContext,
                                                    MainFragment.class);
                                            startActivity(intent);
                                            // The com.jalroria.music.broadcast action goes out
                                            // with com.jalroria.music.setmemberstatus set to true,
                                            // for any receiver registered for it.
                                            Intent mIntent = new Intent(
                                                    "com.jalroria.music.broadcast");
                                            mIntent.putExtra(
                                                    "com.jalroria.music.setmemberstatus", true);
                                            sendBroadcast(mIntent);
                                            finish();
                                        } else {
                                            CustomToast
                                                    .showLongText(
                                                            mContext,
                                                            memberBean
                                                                    .getResult()
                                                                    .getErrorMsg());
                                        }
                                    }
                                }
                            }

                            // A failed request only prints the stack trace and shows a failure
                            // toast, and the entered text stays in the fields.
                            @Override
                            protected void onFailure(Throwable t, int errorNo,
                                                     String strMsg) {
                                t.printStackTrace();
                                CustomToast.showLongText(mContext, "密码修改失败");
                            }
                        });

            } else {
                CustomToast.netUnavailable(mContext);
            }
        } else {
            CustomToast.makeToast(mContext, "两次输入密码不一样");
        }
    }

    /**
     * Registers a member: after the same match and network checks, posts the mobile from
     * preferences and the confirmation password to Constant.REG_URL.
     */
    private void signIn() throws NoSuchAlgorithmException {
        if (passwordAgain.getText().toString().equals(password.getText().toString())) {
            if (checkNetwork()) {
                FinalHttp http = new FinalHttp();
                AjaxParams params = new AjaxParams();

                // BindMobile is read from preferences, so it must have been saved before this
                // screen submits.
                params.put("BindMobile", SharePreference.getMobile(mContext));
                params.put("PassWord",
                        passwordAgain.getText().toString());

                http.post(Constant.REG_URL, params,
                        new AjaxCallBack<String>() {

                            @Override
                            protected void onStart() {
                                CustomToast.showShortText(mContext, "正在注册……");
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
                                            // on success the server returns the member id in the error message field
                                            String memberID = memberBean.getResult()
                                                    .getErrorMsg();
                                            // The new id goes into MusicApplication and
                                            // preferences, and the stored mobile is copied into
                                            // MusicApplication.bindMobile as well.
                                            MusicApplication.memberID = memberID;
                                            MusicApplication.bindMobile = SharePreference.getMobile(mContext);
                                            SharePreference.putMemberID(
                                                    mContext, memberID);
                                            CustomToast.showLongText(mContext,
                                                    "注册成功");
                                            Intent intent = new Intent(
                                                    mContext,
                                                    MainFragment.class);
                                            startActivity(intent);
                                            Intent mIntent = new Intent(
                                                    "com.jalroria.music.broadcast");
                                            mIntent.putExtra(
                                                    "com.jalroria.music.setmemberstatus", true);
                                            sendBroadcast(mIntent);
                                            finish();
                                        } else {
                                            CustomToast
                                                    .showLongText(
                                                            mContext,
                                                            memberBean
                                                                    .getResult()
                                                                    .getErrorMsg());
                                        }
                                    }
                                }
                            }

                            @Override
                            protected void onFailure(Throwable t, int errorNo,
                                                     String strMsg) {
                                t.printStackTrace();
                                // The failure toast here uses the same text as the change-password
                                // path.
                                CustomToast.showLongText(mContext, "密码修改失败");
                            }
                        });

            } else {
                CustomToast.netUnavailable(mContext);
            }
        } else {
            CustomToast.makeToast(mContext, "两次输入密码不一样");
        }
    }


}
