/*
 * Sends playback commands to a connected music box and lists the tracks stored on it. The buttons
 * send command strings through MusicApplication.sendMessage, and previous, play and next do so
 * only when musicMode is 3. A receiver registered in onCreate gathers hex chunks of the track list
 * into MusicApplication.currentMusicStr until the list is complete; showMusicList then parses the
 * track names into the list. The same receiver parses status strings to mark the playing row and
 * switch the play icon. currentMusicIndex and playMode keep the last status so that rows can be
 * marked again while scrolling.
 */
package com.jalroria.music.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalroria.music.R;
import com.jalroria.music.adapter.MusicListAdapter;
import com.jalroria.music.app.MusicApplication;
import com.jalroria.music.utils.CommonUtils;
import com.jalroria.music.utils.Constant;
import com.jalroria.music.view.GifView;

import java.util.ArrayList;
import java.util.List;

public class TalkFragment extends BaseFragment implements View.OnClickListener {


	private ImageView  preButton = null;
	private ImageView  nextButton = null;
	private ImageView playButton = null;
	ListView listViewMusic = null;
	TextView localMusicTitle = null;
	TextView label_alertLoading = null;
	/**
	 * Stays -1 until the first status arrives, and while it is -1 onScroll marks nothing.
	 */
	int currentMusicIndex = -1;
	int playMode = 0;
	CountDownTimer timer = null;
	ImageView recycleImage = null;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_talk, null);
		
		TextView musicTitleLabel  = (TextView) view.findViewById(R.id.label_musictitle);
		label_alertLoading = (TextView) view.findViewById(R.id.label_alertLoading);
		recycleImage = (ImageView) view.findViewById(R.id.imagerecycle);
		
		preButton = (ImageView) view.findViewById(R.id.imgpre);
		playButton = (ImageView) view.findViewById(R.id.imgplay);
		nextButton = (ImageView) view.findViewById(R.id.imgnext);
		
		recycleImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				// Each tap steps recycleMode through 0, 1, 2 and back to 0; each step changes the
				// icon, sends the matching command and shows a toast.
				if(MusicApplication.recycleMode ==  0){
				
					recycleImage.setImageResource(R.drawable.repeat);
					MusicApplication.recycleMode = 1;
					MusicApplication.sendMessage(Constant.GattChacUUID1, Constant.ATLOAL);
					Toast.makeText(getActivity(), "顺序循环", Toast.LENGTH_SHORT).show();
					
				}
				
				else if(MusicApplication.recycleMode ==  1){
					recycleImage.setImageResource(R.drawable.random);
					MusicApplication.recycleMode = 2;
					MusicApplication.sendMessage(Constant.GattChacUUID1, Constant.ATLOSI);
					Toast.makeText(getActivity(), "单曲循环", Toast.LENGTH_SHORT).show();
				}
				
				else if(MusicApplication.recycleMode ==  2){
					recycleImage.setImageResource(R.drawable.recycle);
					MusicApplication.recycleMode = 0;
					MusicApplication.sendMessage(Constant.GattChacUUID1, Constant.ATLORA);
					Toast.makeText(getActivity(), "随机播放", Toast.LENGTH_SHORT).show();
				}
				
				
			}
		});

		preButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				// Previous, play and next send nothing unless musicMode is 3.
				if(MusicApplication.musicMode == 3)
				{
					MusicApplication.sendMessage(Constant.GattChacUUID1, Constant.ATPre);
				}
				
			}
		});

		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				if(MusicApplication.musicMode == 3)
				{
					MusicApplication.sendMessage(Constant.GattChacUUID1, Constant.ATPlay);
				}
			
			}
		});

		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				if(MusicApplication.musicMode == 3)
				{
					MusicApplication.sendMessage(Constant.GattChacUUID1, Constant.ATNext);
				}
			
			}
		});

		listViewMusic = (ListView) view.findViewById(R.id.lv_music);
		
		
		listViewMusic.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView arg0, int arg1) {
                  
            }

			@Override
			public void onScroll(AbsListView arg0, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Rows are reused as the list scrolls, so the playing mark is applied again to
				// whichever children are now visible.
				if (currentMusicIndex>=0){
					RefreshListView(currentMusicIndex,playMode);
				}
					
			}

           
		});
		
		
		return view;
	}

	/**
	 * The buffered text is split on a marker; piece 0 is whatever comes before the first marker
	 * and is skipped. Each later piece starts with two hex chars giving the name length in bytes,
	 * then two giving the charset mode, then the name hex. Example: "0501" followed by 14 hex
	 * chars gives length 5 and mode 1, and the name is cut to its first 10 hex chars.
	 */
	protected void showMusicList()
	{
		label_alertLoading.setVisibility(View.GONE);
		List<String> listMp3 = new ArrayList<String>();
		String[] arrMusicNameHex = MusicApplication.currentMusicStr.split("99995300");
		
		for (int i = 1; i < arrMusicNameHex.length; i++) {
			
			if (arrMusicNameHex[i].length() < 4){
				continue;
			}
			
			int nameLength;
			int charsetMode;
			try {
				String hexByte = arrMusicNameHex[i].substring(0,2);
				nameLength = Integer.parseInt(hexByte, 16);
				
				hexByte = arrMusicNameHex[i].substring(2,4);
				charsetMode = Integer.parseInt(hexByte, 16);
			} catch (NumberFormatException e) {
				continue;
			}
			// parseInt with radix 16 accepts a leading minus sign, so a header such as "-1" gives
			// a negative length, and that piece is skipped.
			if (nameLength < 0){
				continue;
			}
			
			// The header is read before these markers are removed, so the removal only affects the
			// name part.
			arrMusicNameHex[i] = arrMusicNameHex[i].replace("99995301", "");
	        arrMusicNameHex[i] = arrMusicNameHex[i].replace("99995302", "");
	        arrMusicNameHex[i] = arrMusicNameHex[i].replace("99995303", "");
	        arrMusicNameHex[i] = arrMusicNameHex[i].replace("99995304", "");
			
			if (arrMusicNameHex[i].length() < 4){
				continue;
			}
			String musicNameHex = arrMusicNameHex[i].substring(4);
			// Only names longer than the stated length are cut; shorter ones are kept whole.
			if (musicNameHex.length()>nameLength*2){
				musicNameHex = musicNameHex.substring(0,nameLength*2);
			}
			
			String musicName ;
			// Mode 1 goes through hexToString; any other mode is decoded as GBK.
			if (charsetMode ==1){
				musicName = CommonUtils.hexToString(musicNameHex, true);
			}else{
				musicName = CommonUtils.decodeHexStrToGBK(musicNameHex);
			}
			
			listMp3.add(musicName);
		}

		// A new adapter replaces the old one on every call, and the row order follows the order of
		// the pieces.
		listViewMusic.setAdapter(new MusicListAdapter(getActivity(), 0, listMp3));
		listViewMusic.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// List positions start at 0 and device indexes at 1. The index is sent as i/255
				// and i%255; for example, position 299 gives i = 300, which sends 1 and 45.
				int i = position+1;
				MusicApplication.sendMessage(Constant.GattChacUUID7, "",i/255,i%255);
			}
		});
	}
	
	/**
	 * Only the rows currently visible are checked. The matching row swaps its number for the
	 * animation; playStatus 1 resumes it, 0 pauses it, and any other value leaves it as it was.
	 */
	protected void RefreshListView(int fileIndex,int playStatus)
	{
		for (int i=0; i<listViewMusic.getChildCount(); i++) {
			
			View viewChild = listViewMusic.getChildAt(i);
			GifView bofanggif = (GifView) viewChild.findViewById(R.id.bofanggif);
			TextView tvMusicIndex = (TextView) viewChild.findViewById(R.id.musicindex);
			
			// The row's index text must hold a plain integer, or parseInt throws.
			int musicIndex = Integer.parseInt(tvMusicIndex.getText().toString());
			if (fileIndex ==musicIndex){
				bofanggif.setVisibility(View.VISIBLE);
				tvMusicIndex.setVisibility(View.GONE);
				
				if(playStatus == 1){
					bofanggif.setPaused(false);
				}else if(playStatus == 0){
					bofanggif.setPaused(true);
				}
			}else{
				bofanggif.setVisibility(View.GONE);
				tvMusicIndex.setVisibility(View.VISIBLE);
			}
		}
	}


	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			String musicList = intent.getStringExtra("com.jalroria.music.musiclist");
			
			if (musicList!=null){
				
				// A normal chunk is appended to the buffer. The list counts as complete when the
				// chunk ends in "0000" and the split gives sdMusicCount + 1 pieces; for example, 5
				// tracks need 6 pieces, one leading piece plus one per track.
				if (!musicList.startsWith("999900ff")){
					MusicApplication.currentMusicStr = MusicApplication.currentMusicStr + musicList;
					
					String[] arrMusicNameHex = MusicApplication.currentMusicStr.split("99995300");
					
					if (musicList.endsWith("0000") && arrMusicNameHex.length>0 && arrMusicNameHex.length == MusicApplication.sdMusicCount + 1){
						showMusicList();
						MusicApplication.currentMusicStr = "";
					}
				}
				
			
				// A chunk with this prefix is not appended; it shows whatever has been gathered so
				// far and empties the buffer.
				if (musicList.startsWith("999900ff")){
					showMusicList();
					MusicApplication.currentMusicStr = "";
				}
			}
			
			String csmu = intent.getStringExtra("com.jalroria.music.csmu");
			// A status needs at least 18 chars: chars 0 to 3 are the track index in hex and chars
			// 16 to 17 the play status; for example, a string starting "000a" gives index 10.
			if (csmu!=null && csmu.length() >= 18){
				int currentIndex;
				int iIsTFPlay;
				try {
					currentIndex = Integer.parseInt(csmu.substring(0, 4), 16);
					iIsTFPlay = Integer.parseInt(csmu.substring(16, 18), 16);
				} catch (NumberFormatException e) {
					// A status that does not parse as hex is dropped, and the list and icon stay
					// unchanged.
					return;
				}
				
				currentMusicIndex = currentIndex;
				playMode = iIsTFPlay;
				RefreshListView(currentIndex,iIsTFPlay);
				
				
				// Any positive status counts as playing, so the button shows the pause icon.
				if(iIsTFPlay>0)
				{
					MusicApplication.isTFPlay = true;
					playButton.setImageResource(R.drawable.tb_pause);
				}
				else
				{	
					MusicApplication.isTFPlay = false;
					playButton.setImageResource(R.drawable.tb_play);
				}
			}
		}
	};


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter intentFilter = new IntentFilter();
    	intentFilter.addAction("com.jalroria.music.broadcast");
		// Registered in onCreate and unregistered in onDestroy, so the receiver stays active for
		// the whole life of the fragment.
		getActivity().registerReceiver(mBroadcastReceiver, intentFilter);
	}
	
	@Override
	public void load() {

	}

	 @Override
	 public void onClick(View arg0) {
	 	
	 }
	 
	 @Override
	 public void onDestroy() {

		 // Unregistered before super.onDestroy, while getActivity() is still used for the call.
		 getActivity().unregisterReceiver(mBroadcastReceiver);
		 super.onDestroy();
	 }
}
