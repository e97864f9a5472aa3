/*
 * Lets the user pick the app language from a wheel and apply it right away. The wheel's rows come
 * from the language_list resource, and the row first selected is the index stored in
 * PureCamParameter. When OK is pressed, onClick turns the index into a locale code, applies it,
 * saves the index, refreshes the hint, button and side-status texts, and on Android 8.0+ recreates
 * the activity. viewDidLoad must have bound the views before onClick can run, because onClick
 * reads btnOk, npSelect and tvHint.
 */
package com.beldetia.purecam.language;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.beldetia.purecam.MainActivity;
import com.beldetia.purecam.P2PApplication;
import com.beldetia.purecam.R;
import com.beldetia.storage.PureCamParameter;

import plugin.app.AppLayerMethod;
import plugin.ui.method.TextViewMethod;

import util.IButton;
import util.base.BaseFragment;

public class LanguageMainFragment extends BaseFragment {

    public static final String TAG = "LanguageMainFragment";

    private NumberPicker npSelect;
    private IButton btnOk;
    private TextView tvHint;

    public LanguageMainFragment() {}

    public static LanguageMainFragment newInstance() {
        Bundle args = new Bundle();
        LanguageMainFragment fragment = new LanguageMainFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fg_language_main;
    }

    @Override
    protected void viewDidLoad() {
        btnOk = getViewById(R.id.btnOk);
        npSelect = getViewById(R.id.npSelect);
        // The view with id tvTitle is kept as the hint field; it is justified once here and its
        // text is replaced after a language change.
        tvHint = getViewById(R.id.tvTitle);

        // post delays the justify step until the view has been laid out, so getWidth returns the
        // measured width instead of 0.
        tvHint.post(new Runnable() {
            @Override
            public void run() {
                TextViewMethod.setTextToJustify(tvHint, tvHint.getWidth());
            }
        });

        setNumberPicker(npSelect);
        addOnClickListener(btnOk);
    }

    @Override
    protected void setListener() {
    }

    private void setNumberPicker(NumberPicker numberPicker) {
        String[] languageList = getResources().getStringArray(R.array.language_list);
        
        numberPicker.setDisplayedValues(languageList);
        // The range 0..length-1 matches the array one row per entry, so with three languages the
        // picker values are 0, 1 and 2.
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(languageList.length - 1);
        // The stored index picks the first row shown, so the saved value, the array order and
        // switchLanguage's case numbers must all use the same numbering.
        numberPicker.setValue(new PureCamParameter(getActivity().getApplicationContext()).getLanguage());
        // Blocking descendant focus stops the picker's inner text field from taking focus, so the
        // value can only be changed by scrolling.
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
    }

    @Override
    protected void baseViewDidAppear() {
    }

    @Override
    protected void onBackPress() {

    }

    @Override
    protected void onClick(View v) {
        // Reference comparison: only the OK button starts a language change.
        if(btnOk == v){
            //切換語言
            switchLanguage(npSelect.getValue());
            //儲存設定
            new PureCamParameter(getActivity().getApplicationContext()).setLanguage(npSelect.getValue());
            //設定更換語系後的提示文字
            tvHint.setText(getActivity().getApplicationContext().getString(R.string.language_hint));
            //更換Side Text為更換語言
            ((P2PApplication)getActivity().getApplication()).sendSideStatus(R.string.menu_language);
            //更換btnOk的文字
            btnOk.setText(getActivity().getApplicationContext().getString(R.string.ok));

            // setIntent makes the recreated activity see this extra, and with
            // BUNDLE_MENU_VALUE_LANGUAGE MainActivity opens the menu on the language screen again.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                //當前切換語言後會再次執行oncreat
                Bundle bundle = new Bundle();
                bundle.putInt(MainActivity.BUNDLE_MENU_INDEX,MainActivity.BUNDLE_MENU_VALUE_LANGUAGE);
                // A new Intent with only this bundle replaces the activity's launch intent, so any
                // earlier extras are dropped before recreate.
                Intent intent = new Intent();
                intent.putExtras(bundle);
                getActivity().setIntent(intent);
                getActivity().recreate();
            }
        }
    }

    /**
     * Turns a picker index into a locale code: 0 gives "en", 1 "fr" and 2 "es", and any other
     * value keeps the default "en". For example, value 2 goes to case 2 and applies "es".
     */
    private void switchLanguage(int value){
        String localLanguage = "en";
        switch (value){
            case 0:
                localLanguage = "en";
                break;
            case 1:
                localLanguage = "fr";
                break;
            case 2:
                localLanguage = "es";
                break;
        }

        AppLayerMethod.switchLanguage(getActivity().getApplicationContext(),localLanguage);
    }
}
