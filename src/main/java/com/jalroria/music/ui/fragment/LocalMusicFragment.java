/*
 * Lists the local music files held by MusicApplication and drives playback through that class's
 * static player state and methods. onCreateView fills the list through a FileListAdapter and wires
 * up row taps, the repeat-mode button, and the completion and prepared listeners of the shared
 * MediaPlayer. The prepared listener broadcasts the track duration with a playing flag. The
 * receiver registered in onCreate and removed in onDestroy picks up that broadcast and redraws the
 * row markers. The same receiver handles a "btorder" extra for previous, play/pause and next.
 * RefreshListView finds the current file's row by matching each visible row's displayed number
 * against the file's index in the list.
 */
package com.jalroria.music.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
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
import com.jalroria.music.adapter.FileListAdapter;
import com.jalroria.music.app.MusicApplication;
import com.jalroria.music.view.GifView;

import java.io.File;
import java.util.ArrayList;

public class LocalMusicFragment extends BaseFragment implements View.OnClickListener{
    ArrayList<File> listMusic = null;
    ArrayList<File> listMusicPath = null;
    String musicPathString = "";
    ImageView recycleImage = null;
    ListView list=null;

    int currentFilePosition = 0;
    int iMp3Play = 0;


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.fragment_localmusic, null);
        // The fragment keeps a reference to the application's list rather than a copy, so get and
        // indexOf below see the same File objects as MusicApplication.
        if (MusicApplication.listMusic != null) {
            listMusic = (ArrayList<File>) MusicApplication.listMusic;
        }
        TextView label_localmusictitle=(TextView)view.findViewById(R.id.label_localmusictitle);
        // musicSize stays 0 when no list is available, so the title then shows a count of zero.
        int musicSize=0;
        if (null!=listMusic){
            musicSize=listMusic.size();
        }
        label_localmusictitle.setText("播放列表("+musicSize+")");
        list = (ListView) view.findViewById(R.id.lv_localmusic);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // List rows are recycled as they scroll, so the current-row marker is re-applied
                // on every scroll callback, using the last play flag received by broadcast.
                RefreshListView(iMp3Play);
            }
        });

        list.setAdapter(new FileListAdapter(getActivity(),
                0, listMusic));

        list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The file comparison uses ==, so a tap pauses only when the row's File is the
                // exact object held as the current file and the player is marked as playing.
                if(MusicApplication.isMPPlay&&MusicApplication.mCurrentFile==listMusic.get(position)){
                    MusicApplication.Pause();
                }else{
                    // fileIndex stays -1 when nothing is current, and -1 never equals a row
                    // position, so that tap always goes on to load the file.
                    int fileIndex=-1;
                    if (MusicApplication.mCurrentFile!=null){
                        fileIndex=  listMusic.indexOf(MusicApplication.mCurrentFile);
                    }


                    // If this is the current file but paused, it resumes without reloading. Any
                    // other row loads its file first and plays only if it loaded.
                    if (fileIndex==position) {
                        MusicApplication.StartPlay();
                    }else if (MusicApplication.play(listMusic.get(position))) {
                        MusicApplication.StartPlay();
                    }
                    // The flag is set after either branch, so a second tap on the same row takes
                    // the pause path.
                    MusicApplication.isMPPlay=true;
                    // The host activity must be a MainFragment for this cast to succeed.
                    if (MusicApplication.mCurrentFile!=null){
                        ((MainFragment)getActivity()).setTitle(MusicApplication.mCurrentFile.getName());
                    }

                }
            }
        });
        recycleImage = (ImageView)view.findViewById(R.id.imagerecycle);
        recycleImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Each tap advances recycleMode 0 → 1 → 2 → 0, swapping the icon and toasting the
                // new mode's name. For example, from 2 the recycle icon is shown and the mode
                // resets to 0.
                if (MusicApplication.recycleMode == 0) {
                    recycleImage.setImageResource(R.drawable.repeat);
                    MusicApplication.recycleMode = 1;
                    Toast.makeText(getActivity(), "顺序循环", Toast.LENGTH_SHORT).show();
                } else if (MusicApplication.recycleMode == 1) {
                    recycleImage.setImageResource(R.drawable.random);
                    MusicApplication.recycleMode = 2;
                    Toast.makeText(getActivity(), "单曲循环", Toast.LENGTH_SHORT).show();
                } else if (MusicApplication.recycleMode == 2) {
                    recycleImage.setImageResource(R.drawable.recycle);
                    MusicApplication.recycleMode = 0;
                    Toast.makeText(getActivity(), "随机播放", Toast.LENGTH_SHORT).show();
                }
                // Changing the mode also moves playback straight on to the next track, and the
                // title follows the new current file.
                MusicApplication.PlayNext();
                if (MusicApplication.mCurrentFile!=null){
                    ((MainFragment)getActivity()).setTitle(MusicApplication.mCurrentFile.getName());
                }

            }
        });

        // These listeners are set on the single shared MediaPlayer, so each call to onCreateView
        // replaces the ones set before.
        MusicApplication.mp
                .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        MusicApplication.PlayNext();
                        // Completion can fire after the fragment has left its activity, when
                        // getActivity() returns null. Playback still advances, but the title
                        // update is skipped.
                        if (MusicApplication.mCurrentFile!=null && getActivity()!=null){
                            ((MainFragment)getActivity()).setTitle(MusicApplication.mCurrentFile.getName());
                        }

                    }
                });
        MusicApplication.mp
                .setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // getDuration reports milliseconds. A flag of 1 tells this fragment's own
                        // receiver to animate the current row as playing.
                        int duration = mp.getDuration();
                        Intent mIntent = new Intent(
                                "com.jalroria.music.broadcast.mp3");
                        mIntent.putExtra("com.jalroria.music.mp3size", duration);
                        mIntent.putExtra("com.jalroria.music.ismp3play", 1);
                        // The broadcast is sent through the application context, so it does not
                        // depend on this fragment's activity being present.
                        MusicApplication.mContext.sendBroadcast(mIntent);
                    }
                });
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView blebutton= (ImageView) getActivity().findViewById(R.id.blebutton);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.jalroria.music.broadcast.mp3");
        filter.addAction("com.jalroria.music.broadcast");

        // Registered on the activity, so it must be unregistered on that same activity, which
        // onDestroy does.
        getActivity().registerReceiver(mBroadcastReceiver, filter);
    }

    private BroadcastReceiver mBroadcastReceiver =new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.jalroria.music.broadcast.mp3")) {
                // If the extra is missing, iMp3Play becomes -1. It is still stored, but no
                // refresh happens.
                iMp3Play = intent.getIntExtra("com.jalroria.music.ismp3play", -1);

                if (iMp3Play >= 0) {
                    RefreshListView(iMp3Play);
                }
            }
            if (intent.getAction().equals("com.jalroria.music.broadcast")) {

            }
            // 1 = previous, 2 = play/pause toggle, 3 = next
            int btorder=intent.getIntExtra("com.jalroria.music.btorder",-1);
            if (btorder == 1) {
                MusicApplication.PlayPre();
            }
            if (btorder == 3) {
                MusicApplication.PlayNext();
            }
            if (btorder == 2) {
                // The toggle chooses pause or start from the application's playing flag.
                if (MusicApplication.isMPPlay) {
                    MusicApplication.Pause();
                } else {
                    MusicApplication.StartPlay();
                }

            }

        }
    };

    /**
     * Only the list's child views currently on screen are updated; rows that scroll into view are
     * handled by the next onScroll call.
     */
    protected  void RefreshListView(int iMp3Play){
        if(MusicApplication.mCurrentFile!=null) {
            int fileIndex = listMusic.indexOf(MusicApplication.mCurrentFile);
            // If the current file is not in this list, indexOf gives -1, which is clamped to 0 so
            // the first row is marked.
            fileIndex = fileIndex < 0 ? 0 : fileIndex;

            // show the animation on the row of the current file, the index number on all others
            for (int i = 0; i < list.getChildCount(); i++) {
                View viewChild = list.getChildAt(i);
                GifView bofanggif = (GifView)viewChild.findViewById( R.id.bofanggif);
                TextView tvMusicIndex=(TextView)viewChild.findViewById( R.id.musicindex);
                // The displayed numbers are 1-based. A row showing "3" gives nIndex 3 and matches
                // fileIndex 2. The text must parse as an integer.
                int nIndex=Integer.parseInt(tvMusicIndex.getText().toString());
                if (fileIndex == nIndex-1) {
                    bofanggif.setVisibility(View.VISIBLE);
                    tvMusicIndex.setVisibility(View.GONE);
                    // A flag of 1 animates the marker and 0 freezes it. Any other value leaves the
                    // animation as it was.
                    if (iMp3Play == 1)
                        bofanggif.setPaused(false);
                    else if (iMp3Play == 0)
                        bofanggif.setPaused(true);
                }else{
                    bofanggif.setVisibility(View.GONE);
                    tvMusicIndex.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void load() {
        ImageView blebutton= (ImageView) getActivity().findViewById(R.id.blebutton);

    }

    @Override
    public void onDestroy() {
        // Unregistering happens before super.onDestroy, while getActivity() still returns the
        // activity that registered the receiver.
        getActivity().unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }
}
