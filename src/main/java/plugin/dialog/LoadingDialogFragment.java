/*
 * Spinner dialog created through newInstance, which stores a hint text in the fragment's
 * arguments. Once the base class reports the view has appeared, that hint is passed to
 * setLoadingDialog, and setHint can replace it later while the dialog is visible. The static
 * dismiss helpers look the dialog up by TAG in an activity's support fragment manager or in a
 * fragment's child fragment manager. They dismiss it only if what they find is a
 * LoadingDialogFragment.
 */
package plugin.dialog;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import plugin.base.BaseDialogFragment;

/**
 * 進度圈對話框
 * 靜態調用newInstance取得對話框物件
 */
public class LoadingDialogFragment extends BaseDialogFragment {
    /*== VARIABLE SCOPE ==========================================================================*/
    public static final String TAG = "LoadingDialogFragment";
    /**
     * The arguments key under which newInstance stores the hint and baseViewDidAppear reads it
     * back.
     */
    private static final String BUNDLE_HINT = "bundle_hint";

    /*== CONSTRUCTOR SCOPE =======================================================================*/

    /*== SINGLETON SCOPE =========================================================================*/

    /**
     * @param activity 指定的Activity
     * @apiNote 關閉指定的Activity正在顯示的進度圈
     */
    public static void dismissAllowingStateLoss(AppCompatActivity activity) {
        // Finds the dialog only if it was shown with TAG through this same activity's support
        // fragment manager.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(TAG);
        if(fragment != null&& fragment instanceof  LoadingDialogFragment)
            ((LoadingDialogFragment)fragment).dismissAllowingStateLoss();
    }

    /**
     * @param activity 指定的Activity
     * @apiNote 關閉指定的Activity正在顯示的進度圈
     */
    public static void dismiss(AppCompatActivity activity){
        Fragment fragment =activity.getSupportFragmentManager().findFragmentByTag(TAG);
        if(fragment!=null&&fragment instanceof  LoadingDialogFragment){
            LoadingDialogFragment loadingDialogFragment = (LoadingDialogFragment)fragment;
            loadingDialogFragment.dismiss();
        }
    }

    /**
     * @param fragment 指定的Fragment
     * @apiNote 關閉指定的Fragment正在顯示的進度圈
     */
    public static void dismiss(Fragment fragment){
        // Searches the fragment's child manager, so it finds only a dialog that was shown from
        // inside that fragment.
        Fragment _fragment = fragment.getChildFragmentManager().findFragmentByTag(TAG);
        if(_fragment!=null&&_fragment instanceof  LoadingDialogFragment){
            LoadingDialogFragment loadingDialogFragment = (LoadingDialogFragment)_fragment;
            loadingDialogFragment.dismiss();
        }
    }
    /**
     * @param hint 提示文字
     * @return LoadingDialogFragment物件
     * @apiNote 新建立LoadingDialogFragment物件
     */
    public static LoadingDialogFragment newInstance(String hint){
        // The hint goes into the arguments Bundle, which Android restores when it recreates the
        // fragment.
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_HINT, hint);
        LoadingDialogFragment instance = new LoadingDialogFragment();
        instance.setArguments(bundle);
        return instance;
    }

    /*== LIFE CYCLE SCOPE ========================================================================*/


    /**
     * @apiNote DONE  View完成載入後
     */
    @Override
    protected void baseViewDidAppear() {
        // A null hint passed to newInstance arrives here as null.
        setLoadingDialog(true,getArguments().getString(BUNDLE_HINT));
    }

    /**
     * @apiNote DONE　View完成後
     */
    @Override
    protected void viewDidLoad() {
    }

    /*== METHOD SCOPE ============================================================================*/


    /**
     * @param title 提示文字的字串資源ID
     * @apiNote DONE　設定提示文字，僅在對話框顯示中時生效
     */
    public void setHint(int title) {
        // The resource ID is resolved to text through the application context; the call does
        // nothing while the dialog is not visible.
        if(isVisible())
            setLoadingDialog(true, getActivity().getApplicationContext().getString(title));

    }

    /**
     * @param title 提示文字
     * @apiNote DONE　設定提示文字，僅在對話框顯示中時生效
     */
    public void setHint(String title) {
        if(isVisible()){
            setLoadingDialog(true, title);
        }
    }

    /**
     * @apiNote DONE　建立listener
     * 請設定被按下後的動作是甚麼
     */
    @Override
    protected void createListener() {
    }

    /**
     * @param view View
     * @apiNote DONE　按鈕動作
     * 請設定被按下後的動作是甚麼
     */
    @Override
    protected void onClick(View view) {
    }

    /**
     * @return 自訂layout
     * @see LoadingDialogFragment#getLayoutResource
     */
    @Override
    protected View getCustomView() {
        // Returns an empty View with no content of its own.
        return new View(getActivity().getApplicationContext());
    }

    /**
     * @return 0，不使用資源檔
     * @see LoadingDialogFragment#getCustomView
     */
    @Override
    protected int getLayoutResource() {
        return 0;
    }

}
