/*
 * Shows a camera QR reader in a dialog and turns a scanned device code into a server registration,
 * whose outcome goes back to the target fragment through onActivityResult. When a code is read,
 * the camera stops and the text is decrypted with RichAES if BuildConfig.isEncrypt is set. The
 * text is then checked to be a JSON object and mapped to DeviceQRCode. A non-empty DID is posted
 * to PureCamPost on a background thread, along with the stored token and a default name chosen by
 * the ARGUMENT_DVR_NUMBER argument. Status code 0 yields RESULT_OK, the other failure paths yield
 * RESULT_CANCELED, and the dialog dismisses itself after reporting.
 */
package com.beldetia.purecam.mydvr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.google.gson.Gson;
import com.beldetia.api.PureCamPost;
import com.beldetia.api.parse.RegisterNewDevice;
import com.beldetia.p2p.parse.DeviceQRCode;
import com.beldetia.purecam.BuildConfig;
import com.beldetia.purecam.R;
import com.beldetia.storage.PureCamParameter;

import org.json.JSONException;
import org.json.JSONObject;

import plugin.base.BaseDialogFragment;
import plugin.encryption.RichAES;
import plugin.ui.method.TextViewMethod;

public class QRscanDialog extends BaseDialogFragment implements QRCodeReaderView.OnQRCodeReadListener {
  public static final String TAG = "QRscanFragment";

  public static final String ARGUMENT_DVR_NUMBER = "argument_dvr_number";

  /**
   * The dialog reports back by calling onActivityResult on targetFragment with requestCode;
   * DVRNumber indexes defaultName, so it must lie in 0 to 7.
   */
  public static QRscanDialog newInstance(Fragment targetFragment, int requestCode, int DVRNumber) {
    Bundle bundle = new Bundle();
    bundle.putInt(ARGUMENT_DVR_NUMBER, DVRNumber);

    QRscanDialog fragment = new QRscanDialog();
    fragment.setTargetFragment(targetFragment, requestCode);
    fragment.setArguments(bundle);

    return fragment;
  }

  /**
   * Set when a read's text parses to a JSON object with a DID; onDestroy sends RESULT_CANCELED
   * only while it is false.
   */
  private boolean isSuccess = false;
  private String[] defaultName = {"PureCam1", "PureCam2", "PureCam3", "PureCam4", "PureCam5", "PureCam6", "PureCam7", "PureCam8"};

  @Override
  protected void viewDidLoad() {
    pbProgress = getViewById(R.id.pbProgress);

    qrvReader = getViewById(R.id.qrvReader);

    setReaderSize();
    qrvReader.setOnQRCodeReadListener(this);
    qrvReader.setQRDecodingEnabled(true);
    qrvReader.setTorchEnabled(true);

    tvHint = getViewById(R.id.tvHint);
    // Posted so the justification uses the hint's width after layout rather than before the view
    // is measured.
    tvHint.post(new Runnable() {
      @Override
      public void run() {
        TextViewMethod.setTextToJustify(tvHint, tvHint.getWidth());
      }
    });

    // A dim amount of 0 leaves the screen behind the dialog undimmed.
    WindowManager.LayoutParams layoutParams = getDialog().getWindow().getAttributes();
    layoutParams.dimAmount = 0;
    getDialog().getWindow().setAttributes(layoutParams);
  }

  private void setReaderSize() {
    DisplayMetrics metrics = new DisplayMetrics();
    getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      Display display = getActivity().getWindowManager().getDefaultDisplay();
      android.graphics.Point realSize = new android.graphics.Point();
      display.getRealSize(realSize);
      metrics.heightPixels = realSize.y;
      metrics.widthPixels = realSize.x;
    } else {
      metrics.heightPixels = getActivity().getWindowManager().getDefaultDisplay().getHeight();
      metrics.widthPixels = getActivity().getWindowManager().getDefaultDisplay().getWidth();
    }

    // Fit the reader to a 4:3 frame inside the screen
    float ratioWidth = (float) metrics.widthPixels / 4;
    float ratioHeight = (float) metrics.heightPixels / 3;

    // Example: a 1080x1920 portrait screen gives 270 and 640, so the height becomes 810 and the
    // width is left to the layout; a 1920x1080 landscape screen gives 480 and 360, so the width
    // becomes 1440.
    if (ratioWidth > ratioHeight) {
      qrvReader.getLayoutParams().width = Math.round(ratioHeight * 4);
    } else {
      qrvReader.getLayoutParams().height = Math.round(ratioWidth * 3);
    }

    ((RelativeLayout.LayoutParams) qrvReader.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
  }

  @Override
  protected void baseViewDidAppear() {
    toast = Toast.makeText(getActivity(), "Success:", Toast.LENGTH_SHORT);
  }

  @Override
  protected void createListener() {

  }

  @Override
  public void onQRCodeRead(String text, PointF[] points) {
    // The camera stops first so that no further codes are delivered while this one is being
    // handled.
    qrvReader.stopCamera();
    pbProgress.setVisibility(View.VISIBLE);

    // isJsonObject decrypts its own copy, so the text is decrypted again below before Gson reads
    // it.
    isSuccess = isJsonObject(text);
    if (BuildConfig.isEncrypt) {
      String cryptKey = "1234567890ABCDEFGHIJKL0987654321";
      int numberOfKeyBit = 256;
      String initialVector = "1234567890ABCDEFGHIJKL0987654321";
      RichAES encryption = new RichAES(cryptKey, numberOfKeyBit, initialVector);
      text = encryption.decrypt(text);
    }

    if (isSuccess) {
      DeviceQRCode qrCode = new Gson().fromJson(text, DeviceQRCode.class);

      // A code without a DID cannot be registered and is treated like unreadable text.
      if (qrCode.DID == null || qrCode.DID.equals("")) {
        isSuccess = false;
      } else {
        // Returns at once; the result arrives later from the background thread, and isSuccess
        // stays true in the meantime.
        startRegisterDevice(qrCode.DID);
      }
    }

    if (!isSuccess) {
      getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
      dismiss();
    }
  }

  private void startRegisterDevice(final String DVRDID) {
    // The network post runs off the main thread, since Android refuses network access on it; each
    // outcome is wrapped in a Runnable and passed to sendHandle.
    new Thread(new Runnable() {
      @Override
      public void run() {
        Bundle argument = getArguments();
        String mDVRName = defaultName[argument.getInt(ARGUMENT_DVR_NUMBER)];

        String result = PureCamPost.postRegisterNewDeviceDVR(new PureCamParameter(getActivity().getApplicationContext()).getCurrentToken(), DVRDID, mDVRName);
        RegisterNewDevice newDevice = new Gson().fromJson(result, RegisterNewDevice.class);

        // Only status code 0 counts as registered; the OK intent carries an empty bundle, so the
        // target learns only the result code.
        if (newDevice.StatusCode == 0) {
          sendHandle(new Runnable() {
            @Override
            public void run() {
              Bundle bundle = new Bundle();
              Intent intent = new Intent();
              intent.putExtras(bundle);

              getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
              dismiss();
            }
          });
        } else {
          sendHandle(new Runnable() {
            @Override
            public void run() {
              getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
              dismiss();
            }
          });
        }
      }
    }).start();
  }

  @Override
  protected int getLayoutResource() {
    return R.layout.dialog_mydvr_scan_qr;
  }

  @Override
  protected void onClick(View view) {

  }

  /**
   * Returns false for null or for text the JSON parser rejects as an object, after first
   * decrypting it when BuildConfig.isEncrypt is set.
   */
  private static boolean isJsonObject(String jsonInString) {
    if (jsonInString == null)
      return false;
    try {
      if (BuildConfig.isEncrypt) {
        String cryptKey = "1234567890ABCDEFGHIJKL0987654321";
        int numberOfKeyBit = 256;
        String initialVector = "1234567890ABCDEFGHIJKL0987654321";
        RichAES encryption = new RichAES(cryptKey, numberOfKeyBit, initialVector);
        jsonInString = encryption.decrypt(jsonInString);
      }

      new JSONObject(jsonInString);
    } catch (JSONException ex) {
      // Only an object can be read as a DeviceQRCode; an array is refused like any other text.
      return false;
    }
    return true;
  }

  /**
   * The camera runs only while the dialog is resumed, paired with the stop in onPause.
   */
  @Override
  public void onResume() {
    super.onResume();
    qrvReader.startCamera();
  }

  @Override
  public void onPause() {
    super.onPause();
    qrvReader.stopCamera();
  }

  @Override
  public void onDestroy() {
    if (!isSuccess) {
      getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
    }
    super.onDestroy();
  }

  private ProgressBar pbProgress;
  private QRCodeReaderView qrvReader;
  private TextView tvHint;

  private Toast toast;
}
