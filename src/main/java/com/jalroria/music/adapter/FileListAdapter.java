/*
 * Lists audio files; each row shows a 1-based number, the URL-decoded name, a hidden paused
 * animation and a delete icon that removes the file from storage and from the list.
 */
package com.jalroria.music.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalroria.music.R;
import com.jalroria.music.view.GifView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

public class FileListAdapter extends ArrayAdapter<File> {

	private int mResourceId;
	private List<File> mfiles;
	private FileListAdapter mAdapter;

	public FileListAdapter(Context context, int textViewResourceId,
		List<File> objects) {
		super(context, textViewResourceId, objects);
		mResourceId = textViewResourceId;
		mfiles = objects;
		// Kept so the anonymous click listener in getView can refresh this adapter.
		mAdapter = this;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final File file = getItem(position); // 获取当前file实例
		if (convertView == null) {
		convertView = LayoutInflater.from(getContext()).inflate(
			R.layout.music_list_item, null);
		}
		TextView textViewMusicIndex = (TextView) convertView
		.findViewById(R.id.musicindex);
		textViewMusicIndex.setText(Integer.toString(position + 1));
		TextView text = (TextView) convertView.findViewById(R.id.Name);
		try {
			// Decodes %XX escapes and "+" as UTF-8, so "a%20b+c.mp3" shows as "a b c.mp3".
			text.setText(URLDecoder.decode(file.getName(), "utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			// A "%" not followed by two hex digits: the name shows as it is.
			text.setText(file.getName());
		}
		// The animation is reset to paused and hidden on every bind, so a recycled row never shows
		// a stale playing indicator.
		GifView bofangGif = (GifView) convertView.findViewById(R.id.bofanggif);
		bofangGif.setMovieResource(R.raw.bofanggif);

		bofangGif.setPaused(true);
		bofangGif.setVisibility(View.GONE);

		ImageView imageDel = (ImageView) convertView
		.findViewById(R.id.imgdelete);
		imageDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Only an existing regular file is deleted; otherwise the tap leaves both the file
				// and the row untouched.
				if (file.exists() && file.isFile()) {
					file.delete();
					// mfiles is the same list given to super, so removing from it changes what
					// ArrayAdapter shows once it is notified.
					mfiles.remove(file);
					mAdapter.notifyDataSetChanged();
				}
			}
		});
		return convertView;
	}
}
