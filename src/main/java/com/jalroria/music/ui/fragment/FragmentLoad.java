/*
 * Declares a single load hook for fragments to implement.
 */
package com.jalroria.music.ui.fragment;

public interface FragmentLoad {

    /**
     * 保证只调用一次
     */
    void load();
}
