package com.jalroria.music.images;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalroria.music.R;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Picks background images from the phone's pictures (MediaStore): first the folders that hold
 * pictures, then the pictures of the tapped folder, where a tap ticks or unticks one. Ticks are
 * kept across folders. Confirm broadcasts the ticked paths as the string list "files" in a Bundle
 * under com.jalroria.music.selectpics (EditHomeInfoActivity's receiver) and closes.
 */
public class ImgFileListActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private ListView listView;
	private GridView gridView;
	private Util util;
	/** Folder path to its pictures' paths, in the order MediaStore gives them. */
	private LinkedHashMap<String, ArrayList<String>> folders = new LinkedHashMap<String, ArrayList<String>>();
	private ArrayList<String> folderPaths;
	private ArrayList<String> currentPics = new ArrayList<String>();
	private ArrayList<String> selectedPaths = new ArrayList<String>();
	private BaseAdapter picAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imgfilelist);
		util = new Util(this);
		listView = (ListView) findViewById(R.id.listView1);
		gridView = (GridView) findViewById(R.id.gridView1);
		findViewById(R.id.button1).setOnClickListener(this);
		loadFolders();
		folderPaths = new ArrayList<String>(folders.keySet());
		listView.setAdapter(new FolderAdapter());
		listView.setOnItemClickListener(this);
		picAdapter = new PicAdapter();
		gridView.setAdapter(picAdapter);
		gridView.setOnItemClickListener(this);
	}

	/**
	 * Groups every picture MediaStore knows by the folder it is in.
	 */
	private void loadFolders() {
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor == null) {
			return;
		}
		while (cursor.moveToNext()) {
			String path = cursor.getString(0);
			if (path == null) {
				continue;
			}
			String folder = new File(path).getParent();
			if (!folders.containsKey(folder)) {
				folders.put(folder, new ArrayList<String>());
			}
			folders.get(folder).add(path);
		}
		cursor.close();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent == listView) {
			currentPics = folders.get(folderPaths.get(position));
			picAdapter.notifyDataSetChanged();
			listView.setVisibility(View.GONE);
			gridView.setVisibility(View.VISIBLE);
		} else {
			String path = currentPics.get(position);
			if (!selectedPaths.remove(path)) {
				selectedPaths.add(path);
			}
			((CheckBox) view.findViewById(R.id.checkBox1)).setChecked(selectedPaths.contains(path));
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.button1) {
			Bundle bundle = new Bundle();
			bundle.putStringArrayList("files", selectedPaths);
			Intent intent = new Intent("com.jalroria.music.broadcast");
			intent.putExtra("com.jalroria.music.selectpics", bundle);
			sendBroadcast(intent);
			finish();
		}
	}

	/**
	 * Back from a folder's pictures returns to the folders.
	 */
	@Override
	public void onBackPressed() {
		if (gridView.getVisibility() == View.VISIBLE) {
			gridView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Shows the thumbnail of path in the view, unless the view has moved on to another picture
	 * by the time it is decoded. A view already on path keeps what it has.
	 */
	private void showThumbnail(ImageView imageView, final String path) {
		if (path.equals(imageView.getTag())) {
			return;
		}
		imageView.setTag(path);
		imageView.setImageBitmap(null);
		util.imgExcute(imageView, new ImgCallBack() {
			@Override
			public void resultImgCall(ImageView imageView, Bitmap bitmap) {
				if (path.equals(imageView.getTag())) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}, path);
	}

	private class FolderAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return folderPaths.size();
		}

		@Override
		public Object getItem(int position) {
			return folderPaths.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.imgfileadapter, parent, false);
			}
			ArrayList<String> pics = folders.get(folderPaths.get(position));
			((TextView) convertView.findViewById(R.id.filename_textview)).setText(new File(folderPaths.get(position)).getName());
			((TextView) convertView.findViewById(R.id.filecount_textview)).setText(pics.size() + "张");
			showThumbnail((ImageView) convertView.findViewById(R.id.filephoto_imgview), pics.get(0));
			return convertView;
		}
	}

	private class PicAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return currentPics.size();
		}

		@Override
		public Object getItem(int position) {
			return currentPics.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.imgsitem, parent, false);
			}
			String path = currentPics.get(position);
			((CheckBox) convertView.findViewById(R.id.checkBox1)).setChecked(selectedPaths.contains(path));
			showThumbnail((ImageView) convertView.findViewById(R.id.imageView1), path);
			return convertView;
		}
	}
}
