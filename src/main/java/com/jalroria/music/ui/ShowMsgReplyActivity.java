/*
 * Shows one leave message, its time and its reply. The data comes from a serialized
 * LeaveMessageEntity under "entity" when present. Otherwise a JSON string under "留言" is read, and
 * its leaveMessageId is fetched from GET_LEAVEMSGINFO to fill the same views. The toolbar's left
 * button and the back key both set RESULT_OK, finish and play the slide animation. setMobileReader
 * reports the message to SET_MOBILE_READER and, on success, writes the entity's clientStatus
 * column to the local database.
 */
package com.jalroria.music.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalroria.music.R;
import com.jalroria.music.app.BaseActivity;
import com.jalroria.music.app.MusicApplication;
import com.jalroria.music.bean.BaseResult;
import com.jalroria.music.bean.LeaveMessageEntity;
import com.jalroria.music.bean.LeaveMsgBean;
import com.jalroria.music.db.sqlite.WhereBuilder;
import com.jalroria.music.exception.DbException;
import com.jalroria.music.network.AjaxCallBack;
import com.jalroria.music.network.AjaxParams;
import com.jalroria.music.network.FinalHttp;
import com.jalroria.music.utils.Constant;
import com.jalroria.music.utils.CustomToast;
import com.jalroria.music.view.Toolbar;

import java.util.Map;

public class ShowMsgReplyActivity extends BaseActivity {
	private TextView msg, reply, txt_leave_msgtime;
	/**
	 * Set from the intent or by a successful fetch; setMobileReader reads it for the database
	 * update, so it must be non-null by then.
	 */
	private LeaveMessageEntity entity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msg_reply);

		Toolbar tool = Toolbar.create(this);
		tool.setTitleText("留言与回复");
		// The activity itself listens, and its onClick handles the tool_left id.
		tool.left.setOnClickListener(this);

		msg = (TextView) findViewById(R.id.show_self_msg);
		reply = (TextView) findViewById(R.id.show_reply);
		txt_leave_msgtime = (TextView) findViewById(R.id.txt_leave_msgtime);
		entity = (LeaveMessageEntity) getIntent().getSerializableExtra(
				"entity");

		if (entity != null ) {
			msg.setText(entity.getCont());
			txt_leave_msgtime.setText(entity.getFeedbackTime());
			String sreply = entity.getAnswerCont();
			// A null or empty answer shows the placeholder "暂无回复".
			if (!TextUtils.isEmpty(sreply)) {
				reply.setText(sreply);
			} else {
				reply.setText("暂无回复");
			}
		} else {
			// Expects a JSON object of strings, e.g. {"leaveMessageId":"42"} triggers a fetch for
			// "42". A missing extra or missing key fetches nothing and leaves the views empty.
			String extra = getIntent().getStringExtra("留言");
			Gson gson = new Gson();
			Map<String, String> map = gson.fromJson(extra,
					new TypeToken<Map<String, String>>() {
					}.getType());
			String leaveMessageId = map == null ? null : map.get("leaveMessageId");
			if (!TextUtils.isEmpty(leaveMessageId)) {
				getLeaveMsgReply(leaveMessageId);
			}
		}

	}

	@Override
	public void onClick(View v) {
		// super.onClick runs first so the base activity's own click handling still applies.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.tool_left:
			setResult(RESULT_OK);
			finish();
			overridePendingTransition(R.anim.right_out, R.anim.right_in);
			break;
		}
	}


	private void getLeaveMsgReply(String leaveMessageId) {
		FinalHttp http = new FinalHttp();
		AjaxParams params = new AjaxParams();
		params.put("leaveMessageId", leaveMessageId);
		System.out.println("Url:"+Constant.GET_LEAVEMSGINFO);
		http.get(Constant.GET_LEAVEMSGINFO, params, new AjaxCallBack<String>() {

			@Override
			protected void onStart() {

			}

			@Override
			protected void onSuccess(String t) {
				System.out.println(t.toString());
				Gson gson = new Gson();
				LeaveMsgBean msgBean = gson.fromJson(t, LeaveMsgBean.class);
				// Requires a parsed bean, a non-null entity and result 1. An empty answer on this
				// path shows empty text rather than the placeholder.
				if (msgBean != null && 
						msgBean.getMessageEntity() != null &&
						msgBean.getResult().isSuccess() == 1) {
					
					// The fetched entity replaces the field so later calls see it.
					entity = msgBean.getMessageEntity();
					msg.setText(entity.getCont());
					reply.setText(entity.getAnswerCont());
					txt_leave_msgtime.setText(entity.getFeedbackTime());
				} else {
					// The same message covers an unparsed or unsuccessful reply and a failed
					// request.
					CustomToast.showLongText(mContext, "网络忙，请稍后重试");
				}
			
			}

			@Override
			protected void onFailure(Throwable t, int errorNo, String strMsg) {
				t.printStackTrace();
				CustomToast.showLongText(mContext, "网络忙，请稍后重试");
			}
		});
	}

	/**
	 * Marks the message on the server, then updates only the "clientStatus" column of the local
	 * row whose leaveMessageId equals the entity's ID. Without a network only a toast is shown.
	 */
	private void setMobileReader(String leaveMessageId) {
		if (checkNetwork()) {
			FinalHttp fh = new FinalHttp();
			AjaxParams params = new AjaxParams();
			params.put("leaveMessageId", leaveMessageId);
			// Prints the full URL with its query string before the request.
			System.out.println(FinalHttp.getUrlWithQueryString(
					Constant.SET_MOBILE_READER, params));
			fh.get(Constant.SET_MOBILE_READER, params,
					new AjaxCallBack<String>() {

						@Override
						protected void onStart() {
						}

						@Override
						protected void onSuccess(String t) {
							System.out.println(t);
							Gson gson = new Gson();
							BaseResult result = gson.fromJson(t,
									BaseResult.class);
							if (result != null && result.getResult().isSuccess() == 1) {
								try {
									MusicApplication.dbUtils
											.update(entity,
													WhereBuilder
															.b("leaveMessageId",
																	"=",
																	entity.getLeaveMessageID()),
													"clientStatus");
								} catch (DbException e) {
									// A database error is only printed; the server-side change is
									// not undone.
									e.printStackTrace();
								}
							}
						}

						@Override
						protected void onFailure(Throwable t, int errorNo,
								String strMsg) {
							t.printStackTrace();
						}
					});
		} else {
			CustomToast.netUnavailable(mContext);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event closes the screen; repeats from a held key are ignored.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			setResult(RESULT_OK);
			finish();
			overridePendingTransition(R.anim.right_out, R.anim.right_in);
		}

		// Returns false for every key, back included, without calling super.
		return false;
	}

}
