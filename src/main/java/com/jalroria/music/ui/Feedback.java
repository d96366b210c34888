/*
 * Shows the signed-in user's feedback messages and lets them post new ones. loadData sends the
 * bound mobile number to the message-list endpoint, replaces the cached LeaveMessageEntity table
 * with the reply and hands the list to refLeaveMsgList, which rebuilds the adapter and sends a
 * count broadcast. A pull-to-refresh, a push broadcast of type 2 received between onStart and
 * onStop, and each accepted post all call loadData again. Posting is throttled by canSubmit, which
 * a click clears and a TimeThread sets back ten seconds later. A result for the reply request
 * rebuilds the list from the database without going to the network.
 */
package com.jalroria.music.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jalroria.music.R;
import com.jalroria.music.adapter.MsgListAdapter;
import com.jalroria.music.app.MusicApplication;
import com.jalroria.music.app.SharePreference;
import com.jalroria.music.bean.LeaveMessageEntity;
import com.jalroria.music.bean.LeaveMsgBean;
import com.jalroria.music.bean.LeaveMsgListBean;
import com.jalroria.music.exception.DbException;
import com.jalroria.music.network.AjaxCallBack;
import com.jalroria.music.network.AjaxParams;
import com.jalroria.music.network.FinalHttp;
import com.jalroria.music.utils.Constant;
import com.jalroria.music.utils.CustomToast;
import com.jalroria.music.utils.UIHelper;
import com.jalroria.music.view.RefreshableView;
import com.jalroria.music.view.ScrowllListView;

import java.util.ArrayList;

/****
 * 反馈留言界面
 */
public class Feedback extends Activity {

	/**
	 * tool_right is the header's right button and acts as the send button; tool_center holds the
	 * screen title.
	 */
	private TextView tool_right, tool_center;

	private MsgListAdapter adapter;

	private ScrowllListView msg_list;

	private RelativeLayout progress;

	private EditText leave_msg_edit;

	/**
	 * Replaced by each successful load that returns a list; refLeaveMsgList receives this same
	 * list.
	 */
	public ArrayList<LeaveMessageEntity> leaveMsgList;

	private TextView txt_empty;

	/**
	 * Volatile because TimeThread writes it on its own thread while the click handler reads it on
	 * the UI thread.
	 */
	private volatile boolean canSubmit = true;

	private RefreshableView refreshableView;
	/**
	 * Only a push type of 2 reloads the list; an intent without that extra reads as -1 and is
	 * ignored.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int push = intent.getIntExtra("com.jalroria.music.pushtype", -1);
			if (push == 2) {
				System.out.println("重新刷新");
				loadData();
			}
		}
	};

	private synchronized void blockSubmit() {
		canSubmit = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// With no stored member ID the login screen is opened, but this activity still goes on to
		// set up its views and call loadData.
		if (TextUtils.isEmpty(SharePreference.getMemberID(Feedback.this))) {
			Intent intent = new Intent(Feedback.this, Login.class);
			UIHelper.jump(Feedback.this, intent);
		}
		setContentView(R.layout.feedback);

		msg_list = (ScrowllListView) findViewById(R.id.msg_list);

		tool_center = (TextView) findViewById(R.id.tool_center);
		tool_right = (TextView) findViewById(R.id.tool_right);
		progress = (RelativeLayout) findViewById(R.id.progress);
		leave_msg_edit = (EditText) findViewById(R.id.leave_msg_edit);
		txt_empty = (TextView) findViewById(R.id.txt_empty);

		findViewById(R.id.tool_left).setVisibility(View.GONE);

		refreshableView = (RefreshableView) findViewById(R.id.refreshable_leavemsg_view);
		refreshableView.setOnRefreshListener(
				new RefreshableView.PullToRefreshListener() {
					public void onRefresh() {
						try {
							/* 加载数据 */
							loadData();
							// Holds the refresh header open for three seconds after loadData is
							// called, then closes it.
							Thread.sleep(3000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						refreshableView.finishRefreshing();
					}
				}, 0);
		// init must run before loadData so the title and send button are set up by the time
		// results arrive.
		init();
		loadData();

	}

	private void init() {
		tool_right.setVisibility(View.VISIBLE);
		tool_center.setText("反馈");
		tool_right.setBackgroundResource(R.drawable.zhuangfa);
		tool_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimmed, so a message of only spaces counts as empty and is not sent.
				String msgContent = leave_msg_edit.getText().toString().trim();
				if (TextUtils.isEmpty(msgContent)) {
					CustomToast.showShortText(Feedback.this, "你还没有填写留言");
				} else {
					if (!canSubmit) {
						CustomToast.showShortText(Feedback.this, "请勿短时间内重复提交！");
					} else {
						// The flag is cleared and the timer started before the request goes out,
						// so even a failed send blocks resubmission for ten seconds.
						blockSubmit();
						new TimeThread().start();
						addLeaveMsg(msgContent);
					}
				}
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.jalroria.music.push");
		// Registered only while visible; a push that arrives after onStop causes no reload.
		registerReceiver(mBroadcastReceiver, intentFilter);
	}

	@Override
	public void onStop() {
		super.onStop();
		unregisterReceiver(mBroadcastReceiver);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Rebuilds the list from the local cache that the last successful loadData wrote.
		if (requestCode == Constant.LEAVEMSG_REPLY) {
			try {
				ArrayList<LeaveMessageEntity> leaveMsgList = (ArrayList<LeaveMessageEntity>) MusicApplication.dbUtils
						.findAll(LeaveMessageEntity.class);
				refLeaveMsgList(leaveMsgList);
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
	}

	private void loadData() {
		if (checkNetwork()) {
			FinalHttp http = new FinalHttp();
			AjaxParams params = new AjaxParams();
			// Messages are looked up by the mobile number that Login stored in
			// MusicApplication.bindMobile.
			params.put("mobile", MusicApplication.bindMobile);
			System.out.println(FinalHttp.getUrlWithQueryString(
					Constant.GET_MSG_LIST, params));
			http.post(Constant.GET_MSG_LIST, params,
					new AjaxCallBack<String>() {

						@Override
						protected void onStart() {
							progress.setVisibility(View.VISIBLE);
						}

						@Override
						protected void onSuccess(String t) {
							Gson g = new Gson();
							LeaveMsgListBean bean = g.fromJson(t,
									LeaveMsgListBean.class);
							// Only a result flag of 1 counts as success; any other value leaves
							// the list as it was and just hides the spinner.
							if (bean != null
									&& bean.getResult().isSuccess() == 1) {
								leaveMsgList = bean.getLeaveMsgList();
								if (leaveMsgList != null
										&& leaveMsgList.size() > 0) {
									try {
										// Dropping the table before saveAll makes the cache hold
										// exactly the latest server list; if either step throws,
										// the list is still shown from memory.
										MusicApplication.dbUtils
												.dropTable(LeaveMessageEntity.class);
										MusicApplication.dbUtils
												.saveAll(leaveMsgList);
									} catch (DbException e) {
										e.printStackTrace();
									}
									refLeaveMsgList(leaveMsgList);
								} else {
									// An empty list only shows the empty text; the cache and any
									// adapter already set stay as they were.
									txt_empty.setVisibility(View.VISIBLE);
									txt_empty.setText("你还没有留言");
								}
							}
							progress.setVisibility(View.GONE);
						}

						@Override
						protected void onFailure(Throwable t, int errorNo,
								String strMsg) {
							progress.setVisibility(View.GONE);
							CustomToast.requestFailed(Feedback.this);
						}
					});
		} else {
			// No spinner is shown when there is no network, only the toast.
			CustomToast.netUnavailable(Feedback.this);
		}
	}

	/**
	 * Builds a new adapter each call rather than updating the old one, then broadcasts the message
	 * count on the com.jalroria.music.broadcast action.
	 */
	public void refLeaveMsgList(ArrayList<LeaveMessageEntity> leaveMsgList) {

		adapter = new MsgListAdapter(Feedback.this, leaveMsgList);
		msg_list.setAdapter(adapter);
		int count = 0;
		for (LeaveMessageEntity entity : leaveMsgList) {
		}
		Intent mIntent = new Intent("com.jalroria.music.broadcast");
		mIntent.putExtra("com.jalroria.music.msgcount", count);
		// 发送广播
		sendBroadcast(mIntent);
		System.out.println("发送广播  :" + count);

	}

	/**
	 * True when there is an active network reported as available; it does not check that the
	 * server can be reached.
	 */
	private boolean checkNetwork() {

		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE);

		NetworkInfo info = connectivityManager.getActiveNetworkInfo();

		if (info != null && info.isAvailable())
			return true;

		return false;
	}

	/** 10秒后重新允许提交留言 */
	private class TimeThread extends Thread {
		@Override
		public void run() {
			try {
				// Sets canSubmit back after ten seconds; if the sleep is interrupted the flag
				// stays false.
				sleep(10000);
				canSubmit = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Posts the mobile number, a fixed feedback type and the trimmed text to the add-message
	 * endpoint.
	 */
	private void addLeaveMsg(String msgContent) {
		if (checkNetwork()) {
			FinalHttp http = new FinalHttp();
			AjaxParams params = new AjaxParams();
			params.put("mobile", MusicApplication.bindMobile);
			params.put("FeedbackType", "产品");
			params.put("cont", msgContent);
			http.post(Constant.ADD_LEAVE_MSG, params,
					new AjaxCallBack<String>() {

						@Override
						protected void onStart() {
						}

						@Override
						protected void onSuccess(String t) {
							System.out.println(t);
							Gson gson = new Gson();
							LeaveMsgBean msgBean = gson.fromJson(t,
									LeaveMsgBean.class);
							if (msgBean != null
									&& msgBean.getResult().isSuccess() == 1) {
								// On success the input is cleared, the keyboard hidden and the
								// empty text removed before the list is reloaded to show the new
								// message.
								leave_msg_edit.setText("");
								closeKeyboard(leave_msg_edit);
								CustomToast.makeToast(Feedback.this, "留言成功");
								txt_empty.setVisibility(View.GONE);
								loadData();
							} else {
								// A result flag other than 1 gets the same busy toast as a network
								// failure.
								CustomToast.makeToast(Feedback.this, "服务繁忙，稍后重试");
							}
						}

						@Override
						protected void onFailure(Throwable t, int errorNo,
								String strMsg) {
							t.printStackTrace();
							CustomToast.makeToast(Feedback.this, "服务繁忙，稍后重试");
						}

					});
		} else {
			CustomToast.showShortText(Feedback.this, "请检查网络");
		}
	}

	/**
	 * Does nothing for a null view; otherwise hides the soft keyboard attached to that view's
	 * window.
	 */
	public void closeKeyboard(EditText editText) {
		if (editText != null) {// 强制关闭输入键盘
			InputMethodManager im = (InputMethodManager) editText.getContext()
					.getSystemService(INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
	}
}
