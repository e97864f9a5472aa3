/*
 * Feeds a pager with one VideoContentFragment for each VideoItemClass in the given list, all
 * sharing the same DID; the page count is the list size, and the list is kept by reference rather
 * than copied.
 */
package com.beldetia.purecam.mydvr;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.beldetia.purecam.mydvr.MyVideoVideoDisplayClass.VideoItemClass;

import java.util.ArrayList;

import plugin.ui.FragmentPositionPagerAdapter;

public class VideoContentAdapter extends FragmentPositionPagerAdapter {
  private ArrayList<VideoItemClass> mVideoList;
  private String mDVRDID;

  public VideoContentAdapter(FragmentManager fragmentManager, String DVRDID, ArrayList<VideoItemClass> mVideoList) {
    super(fragmentManager);
    this.mVideoList = mVideoList;
    this.mDVRDID = DVRDID;
  }

  @Override
  public Fragment getItem(int position) {
    return VideoContentFragment.newInstance(mDVRDID, mVideoList.get(position));
  }

  @Override
  public int getCount() {
    return mVideoList.size();
  }
}
