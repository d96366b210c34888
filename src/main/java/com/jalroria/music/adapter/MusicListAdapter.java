/*
 * Lists music file names as numbered rows, each with the playing animation reset to paused and
 * hidden.
 */
package com.jalroria.music.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalroria.music.R;
import com.jalroria.music.view.GifView;

import java.util.List;

/**
 * 音乐列表适配器
 * 
 * @ClassName: MusicListAdapter
 */
public class MusicListAdapter extends ArrayAdapter<String> {

    private int mResourceId;
    private List<String> mfileNames;
    private MusicListAdapter mAdapter;
    private List<String> mMusicLenth;

    public MusicListAdapter(Context context, int textViewResourceId,
	    List<String> fileNames) {
	// fileNames becomes the ArrayAdapter's backing list, so getItem reads from it directly.
	super(context, textViewResourceId, fileNames);
	mResourceId = textViewResourceId;
	mfileNames = fileNames;
	mAdapter = this;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
	// Rows show the name exactly as given, numbered position + 1, so row 0 reads "1".
	String fileName = getItem(position); // 获取当前文件名
	if (convertView == null) {
	    convertView = LayoutInflater.from(getContext()).inflate(
		    R.layout.music_item, null);
	}
	TextView textViewMusicIndex = (TextView) convertView
		.findViewById(R.id.musicindex);
	textViewMusicIndex.setText(Integer.toString(position + 1));
	TextView text = (TextView) convertView.findViewById(R.id.Name);
	text.setText(fileName);
	
	GifView bofangGif = (GifView) convertView.findViewById(R.id.bofanggif);
	bofangGif.setMovieResource(R.raw.bofanggif);
	// Resetting on each bind keeps a recycled row from showing the animation left over from a
	// previous item.
	bofangGif.setPaused(true);
	bofangGif.setVisibility(View.GONE);

	return convertView;
    }
}
