/*
 * Shows leave-message entries as a grouped list, where each row's background depends on its place
 * in the list and each row's tag caches a holder. Tapping a row opens the reply screen for that
 * entry through startActivityForResult on the hosting Activity.
 */
package com.jalroria.music.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalroria.music.R;
import com.jalroria.music.bean.LeaveMessageEntity;
import com.jalroria.music.ui.ShowMsgReplyActivity;
import com.jalroria.music.utils.Constant;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 留言消息列表Adapter
 */
public class MsgListAdapter extends BaseAdapter {

	private Context context;

	/**
	 * Must be non-null, since getCount, getItem and getView read it directly.
	 */
	private ArrayList<LeaveMessageEntity> leaveMsgList;

	/**
	 * Caches a row's views so a recycled row skips findViewById.
	 */
	static class ViewHolder {
		public ImageView attach_image;
		RelativeLayout msg_item_layout;
		TextView text_content;
		ImageView msg_tip_img;
	}

	public MsgListAdapter(Context context, ArrayList<LeaveMessageEntity> leaveMsgList) {
		this.leaveMsgList = leaveMsgList;
		this.context = context;
	}

	/**
	 * Swaps the backing list without redrawing, so the caller must call notifyDataSetChanged for
	 * the list view to show the new list.
	 */
	public void setLeaveMsgList(ArrayList<LeaveMessageEntity> leaveMsgList) {
		this.leaveMsgList = leaveMsgList;
	}

	@Override
	public int getCount() {
		return leaveMsgList.size();
	}

	@Override
	public Object getItem(int position) {
		return leaveMsgList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they are not stable across list changes.
		return position;
	}

	@Override
	public View getView(final int position, View v, ViewGroup parent) {

		ViewHolder holder;

		if (v == null) {
			v = LayoutInflater.from(context).inflate(R.layout.msg_list_item, null);
			holder = new ViewHolder();
			holder.msg_item_layout = (RelativeLayout) v.findViewById(R.id.msg_item_layout);
			holder.text_content = (TextView) v.findViewById(R.id.text_content);
			holder.msg_tip_img = (ImageView) v.findViewById(R.id.msg_tip_img);

			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		// Picks the background by count and position: a single item gets the rounded single style,
		// and with 4 items row 0 is top, rows 1 and 2 are mid, and row 3 is bottom.
		if (leaveMsgList.size() == 1) {// 单条
			holder.msg_item_layout.setBackgroundResource(R.drawable.corner_sear_bg_selector);
		} else if (leaveMsgList.size() == 2) {// 两条
			if (position == 0) { // 第一项位置
				holder.msg_item_layout.setBackgroundResource(R.drawable.top_bg_selector);
			} else {// 底部
				holder.msg_item_layout.setBackgroundResource(R.drawable.bottom_bg_selector);
			}
		} else {// 多条
			if (position == 0) { // 第一项位置
				holder.msg_item_layout.setBackgroundResource(R.drawable.top_bg_selector);
			} else if (position == leaveMsgList.size() - 1) {// 底部
				holder.msg_item_layout.setBackgroundResource(R.drawable.bottom_bg_selector);
			} else {// 中部
				holder.msg_item_layout.setBackgroundResource(R.drawable.mid_bg_selector);
			}
		}

		LeaveMessageEntity messageEntity = leaveMsgList.get(position);

		holder.text_content.setText(messageEntity.getCont());

		// A new listener is set on each bind, so a recycled row opens the entry for its current
		// position.
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(context, ShowMsgReplyActivity.class);
				// Entities must be Serializable or the cast throws. The context must be an
				// Activity, which gets the result with request code LEAVEMSG_REPLY (102).
				intent.putExtra("entity", (Serializable) leaveMsgList.get(position));

				((Activity) context).startActivityForResult(intent, Constant.LEAVEMSG_REPLY);
			}
		});
		return v;
	}
}
