/*
 * Pages through a list of photo entries, building one AlbumContentFragment per position from the
 * matching PhotoData and giving each page the same album action listener.
 */
package com.beldetia.purecam.playback

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager

import com.beldetia.p2p.parse.PhotoList

import java.util.ArrayList

import plugin.ui.FragmentPositionPagerAdapter

class AlbumContentAdapter(fm: FragmentManager, private val mDataList: ArrayList<PhotoList.PhotoData>,
                          private val onAlbumActionListener: AlbumContentFragment.OnAlbumActionListener): FragmentPositionPagerAdapter<Fragment>(fm) {

    override fun getItem(position: Int): Fragment {
        // Each call builds a new fragment, and a position outside mDataList throws from the list
        // index.
        return AlbumContentFragment.newInstance(mDataList[position], onAlbumActionListener)
    }

    override fun getCount(): Int {
        return mDataList.size
    }
}
