/*
 * Supplies a ViewPager with one page per drawable in its array, currently a single QR code
 * locating image. Each page is an ImageFragment that keeps its drawable id and position in its
 * arguments. It reports taps on the image to the listener the adapter was built with.
 */
package com.beldetia.purecam.about;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.beldetia.purecam.R;

public class QRAdapter extends FragmentPagerAdapter {

    /**
     * The page count follows this array's length, so adding an id adds a page.
     */
    private int[] tutorial = new int[]{
            R.mipmap.locate_qr_code
    };
    private OnTutorClickListener mOnTutorClickListener;

    public QRAdapter(FragmentManager fm, OnTutorClickListener onTutorClickListener) {
        super(fm);
        mOnTutorClickListener = onTutorClickListener;
    }

    @Override
    public int getCount() {
        return tutorial.length;
    }

    @Override
    public Fragment getItem(int position) {
        // The pager calls this only when no fragment exists for the position yet, so the listener
        // is attached only to newly created pages.
        ImageFragment fragment = ImageFragment.newInstance(position,tutorial[position]);
        fragment.setOnTutorClickListener(mOnTutorClickListener);
        return fragment;
    }


    public interface OnTutorClickListener {
        void onItemClick(int index);
    }

    public static class ImageFragment extends Fragment {
        /**
         * Argument keys; keeping the values in arguments rather than fields lets them survive when
         * the system recreates the fragment.
         */
        private static String BUNDLE_RESOURCE = "bundle_resource";
        private static String BUNDLE_INDEX = "bundle_index";
        private OnTutorClickListener mOnTutorClickListener;

        public static ImageFragment newInstance(int index, int resourceId){
            Bundle args = new Bundle();
            args.putInt(BUNDLE_RESOURCE, resourceId);
            args.putInt(BUNDLE_INDEX, index);
            ImageFragment fragment = new ImageFragment();
            fragment.setArguments(args);
            return fragment;
        }

        public void setOnTutorClickListener(OnTutorClickListener onTutorClickListener){
            mOnTutorClickListener = onTutorClickListener;
        }

        /**
         * Falls back to a listener that does nothing, so a page without a listener ignores taps
         * instead of calling through null.
         */
        public OnTutorClickListener getOnTutorClickListener(){
            if(mOnTutorClickListener != null){
                return mOnTutorClickListener;
            }else {
                return new OnTutorClickListener() {
                    @Override
                    public void onItemClick(int index) {

                    }
                };
            }
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            // The page is a bare ImageView built in code, so no layout resource is needed; a tap
            // reports the index saved at creation.
            ImageView imageView = new ImageView(getContext());
            imageView.setImageResource(getArguments().getInt(BUNDLE_RESOURCE));
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getOnTutorClickListener().onItemClick(getArguments().getInt(BUNDLE_INDEX));
                }
            });
            return imageView;
        }
    }
}
