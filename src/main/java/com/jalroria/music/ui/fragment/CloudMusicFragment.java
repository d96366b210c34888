/*
 * Shows a set of online music services, each as an icon with a text label, and opens the chosen
 * service in the Webview activity. onCreateView inflates the layout, finds each icon and label,
 * and registers the fragment itself as their one click listener. onClick maps the clicked view's
 * id to a URL constant from Constant. It then starts Webview with that address in the extras. The
 * icon and label of a service share a case, so either one opens the same page.
 */
package com.jalroria.music.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalroria.music.R;
import com.jalroria.music.ui.Webview;
import com.jalroria.music.utils.Constant;

import java.io.File;
import java.util.ArrayList;

public class CloudMusicFragment  extends BaseFragment  implements View.OnClickListener {
	ImageView imageDuomi;
	ImageView imageBaiDu;
	ImageView imageQQ;
	ImageView imageXimalaya;
	ImageView imageKuwo;
	ImageView imageKugo;
	ImageView imageXiami;
	TextView tvDuomi;
	TextView tvBaiDu;
	TextView tvQQ;
	TextView tvXimalaya;
	TextView tvKuwo;
	TextView tvKugo;
	TextView tvXiami;



	ArrayList<File> listMusic = null;
	ArrayList<File> listMusicPath = null;
	String musicPathString = "";

	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container, Bundle savedInstanceState) {
		// Inflated with a null parent, so the view is not attached here; the fragment manager
		// attaches the returned view to the container itself.
		View view = inflater.inflate(R.layout.fragment_cloudmusic, null);
		imageDuomi = (ImageView) view.findViewById(R.id.imageDuomiMusic);
		imageBaiDu = (ImageView)view.findViewById(R.id.imageBaiduMusic);
		imageQQ= (ImageView)view.findViewById(R.id.imageQQMusic);
		imageXimalaya= (ImageView)view.findViewById(R.id.imageximalaya);
		imageKuwo= (ImageView)view.findViewById(R.id.imageKuwo);
		imageKugo= (ImageView)view.findViewById(R.id.imagekugo);
		imageXiami= (ImageView)view.findViewById(R.id.imageXiami);

		// These labels are held in local variables and are used only to register clicks inside
		// this method.
		TextView tvDuomi= (TextView) view.findViewById(R.id.tvDuomi);
		TextView tvBaiDu= (TextView) view.findViewById(R.id.tvMBaidu);
		TextView tvQQ= (TextView) view.findViewById(R.id.tvQQ);
		TextView tvXimalaya= (TextView) view.findViewById(R.id.tvXimalaya);
		TextView tvKuwo= (TextView) view.findViewById(R.id.tvKuwo);
		TextView tvKugo= (TextView) view.findViewById(R.id.tvKugo);
		TextView tvXiami= (TextView) view.findViewById(R.id.tvXiami);
		// Every icon and label routes to the same onClick below, which tells them apart by view
		// id.
		imageDuomi.setOnClickListener(this);
		imageBaiDu.setOnClickListener(this);
		imageQQ.setOnClickListener(this);
		imageXimalaya.setOnClickListener(this);
		imageKuwo.setOnClickListener(this);
		imageKugo.setOnClickListener(this);
		imageXiami.setOnClickListener(this);

		tvDuomi.setOnClickListener(this);
		tvBaiDu.setOnClickListener(this);
		tvQQ.setOnClickListener(this);
		tvXimalaya.setOnClickListener(this);
		tvKuwo.setOnClickListener(this);
		tvKugo.setOnClickListener(this);
		tvXiami.setOnClickListener(this);

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onClick(View v) {
		// url stays empty when the id matches no case, and the check below relies on that to skip
		// the launch.
		String url = "";
		switch (v.getId()) {
			case R.id.imageDuomiMusic:
			case R.id.tvDuomi:
				url = Constant.DuomiMusicURL;
				break;
			case R.id.tvMBaidu:
			case R.id.imageBaiduMusic:
				url = Constant.BaiduMusicURL;
				break;
			case R.id.tvQQ:
			case R.id.imageQQMusic:
				url=Constant.QQMusicURL;
				break;
			case  R.id.tvXimalaya:
			case  R.id.imageximalaya:
				url=Constant.XimalayaMusicURL;
				break;
			case R.id.tvKuwo:
			case R.id.imageKuwo:
				url=Constant.KuwoMusicURL;
				break;
			case R.id.tvKugo:
			case R.id.imagekugo:
				url=Constant.KugoMusicURL;
				break;
			case R.id.tvXiami:
			case R.id.imageXiami:
				url = Constant.XiamiMusicURL;
				break;


		}
		// An empty url means the click came from an unmapped view, so no activity is started.
		if (!url.equals("")) {
			Intent intent = new Intent();
			intent.setClass(getActivity(), Webview.class);
			Bundle bundle = new Bundle();
			// The address travels to the Webview activity under the "linkurl" key.
			bundle.putString("linkurl", url);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

}
