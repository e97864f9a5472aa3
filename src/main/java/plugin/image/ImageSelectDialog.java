/*
 * Lets the user pick an image from the gallery or take one with the camera, optionally crops it
 * with UCrop, and reports the resulting file path through OnSelectedListener. Builder collects the
 * texts, crop limits and FileProvider authority, and newInstance stores them in the fragment
 * arguments, while the listener is kept only in a field. A list tap calls onGalleryClick or
 * onCameraClick, and each launches an activity. onActivityResult picks up the result by request
 * code and either finishes or starts a crop, whose result comes back through onActivityResult
 * again. The listener hears onSelected first, then onCrop and onFinish on success, or onFail on
 * error or cancel.
 */
package plugin.image;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.AttrRes;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Toast;

import com.hermitlinadk.R;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;

import plugin.storage.FileManager;

public class ImageSelectDialog extends ImageSelectUiDialog {
    public static final String TAG = "ImageSelectDialog";

    /**
     * Distinct request codes that let onActivityResult tell which launched activity is returning.
     */
    private final int REQUEST_IMAGE_GALLERY = 65312;
    private final int REQUEST_IMAGE_CAPTURE = 65313;
    private final int REQUEST_IMAGE_CROP = 65314;
    /**
     * Camera output file, created before the capture intent is sent; onActivityResult treats the
     * shot as usable only if this file is set and exists.
     */
    private File mPhotoFile = null;
    /**
     * Path read from the gallery's DATA column; set to null when a camera photo is used instead.
     */
    private String mGalleryPath = null;
    /**
     * Empty temporary file that UCrop writes the cropped image into.
     */
    private File mCropFile = null;

    private static final String BUNDLE_TITLE = "bundle_title";
    private static final String BUNDLE_GALLERY = "bundle_gallery";
    private static final String BUNDLE_CAMERA = "bundle_camera";
    private static final String BUNDLE_STYLE = "bundle_style";
    private static final String BUNDLE_CROP = "bundle_crop";
    private static final String BUNDLE_CROP_WIDTH = "bundle_crop_width";
    private static final String BUNDLE_CROP_HEIGHT = "bundle_crop_height";
    private static final String BUNDLE_CROP_WIDTH_RATIO = "bundle_crop_width_ratio";
    private static final String BUNDLE_CROP_HEIGHT_RATIO = "bundle_crop_height_ratio";
    private static final String BUNDLE_FILE_PROVIDER_AUTHORITIES = "bundle_file_provider_authorities";

    private OnSelectedListener onSelectedListener;

    public ImageSelectDialog() {

    }

    /**
     * Copies every Builder setting except the listener into the arguments bundle, which Android
     * keeps when it recreates the fragment; crop sizes and ratios left at 0 mean no limit, because
     * startCrop skips them.
     */
    public static ImageSelectDialog newInstance(Builder builder) {
        Bundle args = new Bundle();
        args.putString(BUNDLE_TITLE, builder.title);
        args.putString(BUNDLE_GALLERY, builder.gallery);
        args.putString(BUNDLE_CAMERA, builder.camera);
        args.putString(BUNDLE_FILE_PROVIDER_AUTHORITIES, builder.fileProviderAuthorities);
        args.putInt(BUNDLE_STYLE, builder.styleRes);
        args.putBoolean(BUNDLE_CROP, builder.needCrop);
        args.putInt(BUNDLE_CROP_WIDTH, builder.maxWidth);
        args.putInt(BUNDLE_CROP_HEIGHT, builder.maxHeight);
        args.putInt(BUNDLE_CROP_WIDTH_RATIO, builder.widthRatio);
        args.putInt(BUNDLE_CROP_HEIGHT_RATIO, builder.heightRatio);
        ImageSelectDialog dialog = new ImageSelectDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this same instance across configuration changes such as rotation, so mPhotoFile,
        // mCropFile and the listener field are still set when the camera or crop result arrives.
        setRetainInstance(true);
    }

    @Override
    protected void viewDidLoad() {
        // A no-op listener replaces a missing one, so the many onSelectedListener calls in this
        // class need no null checks.
        if (onSelectedListener == null) {
            onSelectedListener = new OnSelectedListener() {
                @Override public void onSelected(String filePath) {}
                @Override public void onCrop(String filePath) {}
                @Override public void onFinish(String filePath) {}
                @Override public void onFail(String msg) {}
            };
        }
    }

    @Override
    void onGalleryClick() {
        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_IMAGE_GALLERY);
    }

    @Override
    void onCameraClick() {
        // Nothing happens when no installed app can handle the capture intent.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            try {
                // The file is created now so that its URI can be handed to the camera app as
                // EXTRA_OUTPUT; the camera writes the full-size photo there.
                mPhotoFile = createImageFile();
            } catch (IOException ex) {
                Log.w(TAG, "btnCamera:IOException");
                return;
            }
            if (mPhotoFile != null) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, getUriFromDifferentVersion(mPhotoFile));
                startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
            } else {
                Toast.makeText(getActivity(), "Permission denied.", Toast.LENGTH_SHORT).show();
                dismiss();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Gallery branch: the picked content URI is resolved to a file path through MediaStore's
        // DATA column.
        if (requestCode == REQUEST_IMAGE_GALLERY && resultCode == Activity.RESULT_OK && data != null) {
            final Uri uri = data.getData();
            String[] columns = {MediaStore.Images.Media.DATA};
            Cursor cursor = getActivity().getContentResolver().query(uri, columns, null, null, null);
            // An unresolvable or empty query ends the flow with onFail; the cursor is closed first
            // when it exists.
            if(cursor == null || !cursor.moveToFirst()) {
                if(cursor != null)  cursor.close();
                onSelectedListener.onFail("Gallery: cursor is null or empty.");
                dismiss();
                return;
            }
            mGalleryPath = cursor.getString(cursor.getColumnIndex(columns[0]));
            // Clearing mPhotoFile marks the gallery as the current source.
            mPhotoFile = null;
            cursor.close();
            if (getArguments().getBoolean(BUNDLE_CROP)) {
                onSelectedListener.onSelected(mGalleryPath);
                try {
                    mCropFile = createImageFile();
                } catch (IOException ex) {
                    onSelectedListener.onFail("Gallery: IOException.");
                    dismiss();
                    return;
                }
                // The crop reads from the original content URI, not from mGalleryPath, and writes
                // into the fresh temp file.
                startCrop(uri, mCropFile);
            } else {
                onSelectedListener.onSelected(mGalleryPath);
                onSelectedListener.onFinish(mGalleryPath);
                dismiss();
            }
        } else if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            // mPhotoFile was set in onCameraClick and is the only record of where the camera saved
            // the image.
            if (mPhotoFile != null && mPhotoFile.exists()) {
                mGalleryPath = null;
                if (getArguments().getBoolean(BUNDLE_CROP)) {
                    onSelectedListener.onSelected(mPhotoFile.getAbsolutePath());
                    try {
                        mCropFile = createImageFile();
                    } catch (IOException ex) {
                        onSelectedListener.onFail("Camera: IOException.");
                        dismiss();
                        return;
                    }
                    // Unlike the camera intent, the crop is given a plain file URI of the photo.
                    startCrop(Uri.fromFile(mPhotoFile), mCropFile);
                } else {
                    onSelectedListener.onSelected(mPhotoFile.getAbsolutePath());
                    onSelectedListener.onFinish(mPhotoFile.getAbsolutePath());
                    dismiss();
                }
            }
        } else if (requestCode == REQUEST_IMAGE_CROP && resultCode == Activity.RESULT_OK) {
            // UCrop returns the destination URI given in startCrop, so the reported path is that
            // of mCropFile.
            final Uri resultUri = UCrop.getOutput(data);
            onSelectedListener.onCrop(resultUri.getPath());
            onSelectedListener.onFinish(resultUri.getPath());
            dismiss();
        } else {
            onSelectedListener.onFail("cancel");
            dismiss();
        }
    }

    /**
     * Builds a UCrop request from the stored arguments. An aspect ratio or a maximum size is
     * applied only when both of its values are above 0: ratio 16 and 9 locks the crop box to 16:9,
     * while 16 and 0 leaves it free. A non-zero style only switches the toolbar and status bar to
     * the activity theme's colorPrimary and colorPrimaryDark.
     */
    private void startCrop(Uri source, File destination) {
        if (destination.exists()) {
            UCrop ucrop = UCrop.of(source, Uri.fromFile(destination));
            if (getArguments().getInt(BUNDLE_CROP_WIDTH_RATIO) > 0 && getArguments().getInt(BUNDLE_CROP_HEIGHT_RATIO) > 0) {
                ucrop.withAspectRatio(getArguments().getInt(BUNDLE_CROP_WIDTH_RATIO), getArguments().getInt(BUNDLE_CROP_HEIGHT_RATIO));
            }
            if (getArguments().getInt(BUNDLE_CROP_WIDTH, 0) > 0 && getArguments().getInt(BUNDLE_CROP_HEIGHT, 0) > 0) {
                ucrop.withMaxResultSize(getArguments().getInt(BUNDLE_CROP_WIDTH), getArguments().getInt(BUNDLE_CROP_HEIGHT));
            }
            UCrop.Options options = new UCrop.Options();
            if (getArguments().getInt(BUNDLE_STYLE) != 0) {
                options.setToolbarColor(getThemeColor(getActivity(), R.attr.colorPrimary));
                options.setStatusBarColor(getThemeColor(getActivity(), R.attr.colorPrimaryDark));
            }
            options.setHideBottomControls(true);
            ucrop.withOptions(options);
            // Passing this fragment makes the crop result arrive in this fragment's
            // onActivityResult under REQUEST_IMAGE_CROP.
            ucrop.start(getContext(), this, REQUEST_IMAGE_CROP);
        } else {
            onSelectedListener.onFail("Crop: File does not exist.");
        }
    }

    @ColorInt
    public int getThemeColor(@NonNull Context context, @AttrRes int id) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(id, typedValue, true);
        return typedValue.data;
    }

    private Uri getUriFromDifferentVersion(File file) {
        Uri fileUri;
        String authorities = getArguments().getString(BUNDLE_FILE_PROVIDER_AUTHORITIES);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fileUri = FileProvider.getUriForFile(getActivity().getApplicationContext(), authorities, file);
        } else {
            fileUri = Uri.fromFile(file);
        }
        return fileUri;
    }

    /**
     * Creates an empty, uniquely named .jpg in the picture directory. createTempFile inserts
     * random characters after the name prefix and only returns a file that did not exist before.
     * The file already existing on disk is what startCrop checks.
     */
    private File createImageFile() throws IOException {
        String fileName = FileManager.createFileName(getString(R.string.app_name));
        File dir = FileManager.getPictureFile(getActivity().getApplicationContext());
        return File.createTempFile(fileName, ".jpg", dir);
    }

    @Override
    String getDialogTitle() {
        return getArguments().getString(BUNDLE_TITLE);
    }

    @Override
    String getGalleryTitle() {
        return getArguments().getString(BUNDLE_GALLERY);
    }

    @Override
    String getCameraTitle() {
        return getArguments().getString(BUNDLE_CAMERA);
    }

    /**
     * The listener lives only in this field; it is not part of the arguments bundle.
     */
    public void setResultListener(OnSelectedListener listener) {
        this.onSelectedListener = listener;
    }

    public static class Builder {
        private String title;
        private String gallery;
        private String camera;
        private String fileProviderAuthorities;
        private boolean needCrop = false;
        private int styleRes;
        private int maxWidth;
        private int maxHeight;
        private int widthRatio;
        private int heightRatio;
        private OnSelectedListener onSelectedListener;

        /**
         * The authority must match a FileProvider declared for the app; camera capture needs it on
         * Android N and later. The texts default to English labels until setText replaces them.
         */
        public Builder(String fileProviderAuthorities) {
            this.fileProviderAuthorities = fileProviderAuthorities;
            this.title = "Select Image Source";
            this.gallery = "Gallery";
            this.camera = "Camera";
        }

        public Builder setText(String title, String galleryTitle, String cameraTitle) {
            this.title = title;
            this.gallery = galleryTitle;
            this.camera = cameraTitle;
            return this;
        }

        /**
         * Turns cropping on or off without touching previously set sizes and ratios.
         */
        public Builder setCrop(boolean needCrop) {
            this.needCrop = needCrop;
            return this;
        }

        /**
         * Leaves both ratios at 0, so the crop box aspect stays free.
         */
        public Builder setCrop(boolean needCrop, int maxWidth, int maxHeight) {
            return setCrop(needCrop, maxWidth, maxHeight, 0, 0);
        }

        public Builder setCrop(boolean needCrop, int maxWidth, int maxHeight, int widthRatio, int heightRatio) {
            this.needCrop = needCrop;
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
            this.widthRatio = widthRatio;
            this.heightRatio = heightRatio;
            return this;
        }

        public Builder setCropStyle(@StyleRes int styleRes) {
            this.styleRes = styleRes;
            return this;
        }

        public Builder setResultListener(OnSelectedListener onSelectedListener) {
            this.onSelectedListener = onSelectedListener;
            return this;
        }

        /**
         * The listener is attached after newInstance because the arguments bundle carries only the
         * plain settings.
         */
        public ImageSelectDialog build() {
            ImageSelectDialog dialog = ImageSelectDialog.newInstance(this);
            dialog.setResultListener(onSelectedListener);
            return dialog;
        }

    }

    /**
     * Callbacks for one pick: onSelected gets the source image path, onCrop the cropped path,
     * onFinish the final path whether cropped or not, and onFail a message.
     */
    public interface OnSelectedListener{
        void onSelected(String filePath);
        void onCrop(String filePath);
        void onFinish(String filePath);
        void onFail(String msg);
    }

}
