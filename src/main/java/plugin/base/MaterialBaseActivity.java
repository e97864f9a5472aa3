/*
 * Base activity that applies a stored language to its context on Android O and later. It also
 * swaps fragments into a container with optional slide transitions. addStackFragmentSlide does the
 * work, and replaceFragmentSlide is the same call without a back-stack entry.
 */
package plugin.base;

import android.content.Context;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.transition.ChangeBounds;
import android.transition.Slide;
import android.view.Gravity;

import com.beldetia.storage.PureCamParameter;

import plugin.app.LocaleHelper;

import util.base.BaseActivity;

public class MaterialBaseActivity extends BaseActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // Below O the base context is used unchanged. From O on, the language string from
        // PureCamParameter is passed with the context to LocaleHelper.onAttach.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String languageString = new PureCamParameter(newBase).getLanguageString();
            super.attachBaseContext(LocaleHelper.onAttach(newBase, languageString));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    public void addStackFragmentSlide(int frameId,
                                      int gravity,
                                      Fragment remove,
                                      Fragment replace,
                                      String tag) {
        // Transitions need API 21 or later, and a gravity of 0 means a plain replace with no
        // animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && gravity != 0) {
            // On API 21 exactly, START and END are mapped to TOP and BOTTOM before the Slide is
            // built; other gravity values pass through unchanged.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
                if (gravity == (Gravity.START)) {
                    gravity = Gravity.TOP;
                } else if (gravity == (Gravity.END)) {
                    gravity = Gravity.BOTTOM;
                }
            }
            // Both the Slide and the ChangeBounds last 400 ms; ChangeBounds animates the shared
            // elements.
            Slide slide = new Slide(gravity);
            slide.setDuration(400L);
            ChangeBounds changeBounds = new ChangeBounds();
            changeBounds.setDuration(400L);
            replace.setEnterTransition(slide);
            replace.setAllowEnterTransitionOverlap(true);
            replace.setAllowReturnTransitionOverlap(true);
            replace.setSharedElementEnterTransition(changeBounds);
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // When a fragment to remove is given, the transaction goes on the back stack under that
        // fragment's tag; without one, nothing is pushed.
        if (remove != null) {
            fragmentTransaction.replace(frameId, replace, tag)
                    .addToBackStack(remove.getTag());
        } else {
            fragmentTransaction.replace(frameId, replace, tag);
        }
        fragmentTransaction.commit();
    }

    public void replaceFragmentSlide(int frameId, int gravity, Fragment replace, String tag) {
        addStackFragmentSlide(frameId, gravity, null, replace, tag);
    }
}
