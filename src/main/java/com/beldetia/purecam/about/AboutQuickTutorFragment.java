/*
 * Shows the tutorial images in an inline pager and opens them in AboutQuickTutorDialog when a page
 * is tapped. The dialog opens on the page currently shown. When it is dismissed, its last page
 * comes back through onActivityResult, so the inline pager follows along.
 */
package com.beldetia.purecam.about;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.beldetia.purecam.R;

import me.relex.circleindicator.CircleIndicator;

import util.base.BaseFragment;

public class AboutQuickTutorFragment extends BaseFragment {

    public static final String TAG = "SettingQuickTutorFragment";
    private ViewPager vpTutor;
    private CircleIndicator ciIndicator;
    private TutorAdapter.OnTutorClickListener onTutorClickListener;
    /**
     * Request code that marks results coming from the tutorial dialog.
     */
    private int REQUEST_CODE_DIALOG = 18;

    public static AboutQuickTutorFragment newInstance(){
        Bundle args = new Bundle();
        AboutQuickTutorFragment fragment = new AboutQuickTutorFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onClick(View v){

    }

    @Override
    protected void onBackPress() {

    }

    @Override
    protected void viewDidLoad() {
        ciIndicator = getViewById(R.id.ciIndicator);
        vpTutor = getViewById(R.id.vpTutor);

        // Receives the listener built in setListener, so that method must have run first.
        vpTutor.setAdapter(new TutorAdapter(getChildFragmentManager(),onTutorClickListener));
        ciIndicator.setViewPager(vpTutor);
    }

    @Override
    protected void setListener() {
        onTutorClickListener = new TutorAdapter.OnTutorClickListener() {
            @Override
            public void onItemClick(int position) {
                // The dialog opens on the pager's current item; the reported position is not used.
                int index = vpTutor.getCurrentItem();
                AboutQuickTutorDialog.newInstance(index,AboutQuickTutorFragment.this,REQUEST_CODE_DIALOG).show(getFragmentManager(),AboutQuickTutorDialog.TAG);
            }
        };
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_CODE_DIALOG && resultCode == Activity.RESULT_OK){
            // For example, opening the dialog on page 1 and swiping to page 4 before closing moves
            // this pager to page 4; a missing extra gives page 0.
            vpTutor.setCurrentItem(data.getIntExtra(AboutQuickTutorDialog.BUNDLE_INDEX,0));
        } else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fg_about_quick_tutor;
    }

    @Override
    protected void baseViewDidAppear() {

    }

}
