package com.jalroria.music.ui.fragment;

import android.support.v4.app.Fragment;

/**
 * load() is reached only through onHiddenChanged, so a fragment added already visible gets none
 * until hidden and shown again.
 */
public class BaseFragment extends Fragment implements FragmentLoad {

    public int showCount = 0;

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // load() runs only the first time the fragment becomes visible
            if (showCount == 0) {
                load();
            }
            showCount++;


        }
    }

    @Override
    public void load() {

    }
}
