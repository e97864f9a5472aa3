/*
 * Backs a fragment pager with one page per entry of a video list held by reference, building each
 * page as a VideoContentFragment bound to that entry and to the single action listener given at
 * construction.
 */
package com.beldetia.purecam.playback;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.beldetia.p2p.parse.VideoList;

import java.util.ArrayList;

import plugin.ui.FragmentPositionPagerAdapter;

public class VideoContentAdapter extends FragmentPositionPagerAdapter<Fragment>
{
	private VideoContentFragment.OnVideoActionListener mOnVideoActionListener;
	private ArrayList<VideoList.VideoData> mVideoList;

	public VideoContentAdapter(FragmentManager fm, ArrayList<VideoList.VideoData> videoList, VideoContentFragment.OnVideoActionListener onVideoActionListener)
	{
		super(fm);
		mVideoList = videoList;
		mOnVideoActionListener = onVideoActionListener;
	}

	@Override
	public int getCount()
	{
		return mVideoList.size();
	}

	@Override
	public Fragment getItem(int position)
	{
		// A fresh fragment is built on each call, and every page shares the same listener.
		return VideoContentFragment.newInstance(mVideoList.get(position), mOnVideoActionListener);
	}
}
