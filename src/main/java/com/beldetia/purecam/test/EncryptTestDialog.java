/*
 * Test dialog that builds a JSON event payload from typed input, encrypts it with RichAES and logs
 * each stage. viewDidLoad binds the input fields and registers the execute button. onClick then
 * assembles the JSON text, logs it, encrypts it, logs the cipher text, and decrypts a fixed sample
 * string with the same RichAES instance to log that result. test5103 runs an emergency contact
 * lookup on a background thread and logs the response.
 */
package com.beldetia.purecam.test;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.beldetia.api.PureCamPost;
import com.beldetia.purecam.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import plugin.base.BaseDialogFragment;
import plugin.encryption.RichAES;

import util.IButton;

public class EncryptTestDialog extends BaseDialogFragment {
    public static final String TAG = "EncryptTestDialog";

    private EditText etDID, etFileName, etPartNo, etGUID;
    private IButton btnExecute;

    public static EncryptTestDialog newInstance() {
        Bundle bundle = new Bundle();
        EncryptTestDialog fragment = new EncryptTestDialog();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.test_dialog_encrypy_test;
    }

    @Override
    protected void baseViewDidAppear() {

    }

    @Override
    protected void viewDidLoad() {
        // Views are bound here because onClick later reads etDID and etFileName and compares the
        // clicked view against btnExecute.
        etDID = getViewById(R.id.etDID);
        etFileName = getViewById(R.id.etFileName);
        btnExecute = getViewById(R.id.btnExecute);
        etPartNo = getViewById(R.id.etPartNo);
        etGUID = getViewById(R.id.etGUID);
        addOnClickListener(btnExecute);
    }

    @Override
    protected void createListener() {

    }

    @Override
    protected void onClick(View v) {
        // Identity comparison picks out the execute button, and any other view passed in does
        // nothing.
        if (btnExecute == v) {
            // Formats the current time with millisecond precision, in the pattern year/month/day
            // hour:minute:second.millis, using the device's default locale and time zone.
            SimpleDateFormat dt1 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
            String currentTime = dt1.format(new Date());
            // {"ClientDID":"tid","FileName":"filename(must be in the folder)","Latitude":"","Longitude":"","EventTime":"current timestamp"}

            String data = "{\"ClientDID\":\"" + etDID.getText().toString() + "\"," +
                    "\"FileName\":\"" + etFileName.getText().toString() + "\"," +
                    "\"Latitude\":\"0\"," +
                    "\"Longitude\":\"0\"," +
                    "\"EventTime\":\"" + currentTime + "\"}";
            Log.w(TAG, "original:" + data);

            String encryptKey = "YOUR_ENCRYPT_KEY";
            String salt = "YOUR_ENCRYPT_SALT";

            // The 256 is passed as the key size argument together with the salt, and this one
            // instance serves both the encrypt and the decrypt steps below.
            RichAES richAES = new RichAES(encryptKey, 256, salt);
            String encrypted = richAES.encrypt(data);

            Log.w(TAG, encrypted);

            String testEncrypt = "sMKKu0D2Bn_R9CSm2y5Om_xzLGS2BLa6FujKBcgG_nRyHlsOg1NUVV_lp7ugD-ofTuq76QcSvSw8olRBldCe-zRJinHg_hfiSe6KP96VD1q1gTuBLFmuKfGBLcC949CInP3pxgJ0p-UK3945TF8Znw==";
            // Decrypts a fixed cipher string rather than the value just produced, so this checks
            // the decrypt path against the key and salt on its own, apart from encrypt.
            String decrypted = richAES.decrypt(testEncrypt);
            Log.w(TAG, "decrypt test2:" + decrypted);
        }
    }

    /**
     * Starts a new thread for the post call, whose String result comes back directly, which keeps
     * the blocking network request off the main thread; the result is only logged.
     */
    private void test5103(String data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String partNo = "ARPG-000003-FSWZC";
                String result = PureCamPost.postGetEmergencyContact(partNo);
                Log.w(TAG, result);
            }
        }).start();
    }
}
