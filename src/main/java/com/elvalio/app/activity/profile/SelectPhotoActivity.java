/*
 * Lets the user replace or rotate their profile picture. Add photo checks the camera and storage
 * permissions on API 23 and above, then offers a dialog to pick an existing image or take one with
 * the camera. Both result callbacks re-encode the bitmap as JPEG into one fixed file in the
 * external cache, then upload it as a multipart request together with the device id. Upload and
 * rotate share the same response handling: a returned image_filename is stored in
 * SharedPreferences, and the picture is reloaded from a URL built from the account id and that
 * name, cropped by CircleTransform.
 */
package com.elvalio.app.activity.profile;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.app.api.Weblocker;
import com.elvalio.app.api.WeblockerResponse;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.app.model.livetracking.LiveTrackingCount;
import com.elvalio.app.util.CircleTransform;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.util.AlertUtil;
import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SelectPhotoActivity extends BaseActivity {

    private static final String TAG = "SelectPhotoActivity";
    /**
     * Assigned in the no-argument findViewById and used by the click handlers and loadImage.
     */
    ImageView myProfilePicture;
    ImageView myRotate;
    TextView myAddPhoto;
    /**
     * A private preferences file that saveToPreference writes the latest image name into.
     */
    private SharedPreferences sp;
    /**
     * Must match the case checked in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_CAMERA_EXTERNAL_STORAGE = 1201;
    /**
     * Both launchers are registered during onCreate, because AndroidX only accepts
     * registerForActivityResult before the activity is started.
     */
    private ActivityResultLauncher<Intent> imagePickerResultLauncher;
    private ActivityResultLauncher<Intent> cameraPickerResultLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_photo);

        sp = getSharedPreferences("digifit_profile_file", Context.MODE_PRIVATE);

        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return false;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The views must be looked up before listeners are attached and before loadImage targets
     * myProfilePicture. The launchers are registered here so that registration happens inside
     * onCreate.
     */
    private void initViews() {
        setToolbar();
        findViewById();
        clickListener();
        setUpActivityResultLauncher();

        // Shows the existing profile picture before any upload or rotation.
        loadImage(Profile.getProfileImageUrl());
    }

    private void setToolbar() {
        getSupportActionBar().setTitle(getString(R.string.select_photo));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * A no-argument overload; the calls inside it resolve to Activity.findViewById(int).
     */
    private void findViewById() {
        myProfilePicture = findViewById(R.id.my_profile_picture);
        myRotate = findViewById(R.id.my_rotate);
        myAddPhoto = findViewById(R.id.my_add_photo);
    }

    private void clickListener() {
        myAddPhoto.setOnClickListener(v -> uploadWorkoutPhoto());
        myRotate.setOnClickListener(v -> rotateProfileImagesApiCall());
    }

    /**
     * Both permissions are requested together if either one is missing, and the picker then opens
     * only from onRequestPermissionsResult. Below API 23 the picker opens directly, because
     * permissions are granted at install time.
     */
    private void uploadWorkoutPhoto() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if ((checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) ||
                    (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                        PERMISSION_REQUEST_CAMERA_EXTERNAL_STORAGE);
            } else {
                openImagePicker();
            }
        } else {
            openImagePicker();
        }
    }

    /**
     * A three-button dialog offers gallery, camera and cancel. The first two hand their intent to
     * the matching launcher registered in setUpActivityResultLauncher.
     */
    private void openImagePicker() {
        AlertUtil.showWithCancelNeutral
                (this,
                        getString(R.string.add_photo),
                        getString(R.string.choose_a_photo_to_upload),
                        getString(R.string.choose_a_photo),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent();
                                intent.setType("image/*");
                                intent.setAction(Intent.ACTION_GET_CONTENT);
                                imagePickerResultLauncher.launch(Intent.createChooser(intent, "Select Image"));
                            }
                        },
                        getString(R.string.take_a_photo),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // No output Uri is supplied, so the camera app returns only a
                                // small thumbnail bitmap in the "data" extra.
                                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                cameraPickerResultLauncher.launch(takePictureIntent);
                            }
                        },
                        getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }
                );
    }

    /**
     * Both callbacks act only on RESULT_OK; a cancelled picker or camera leaves the picture
     * unchanged.
     */
    private void setUpActivityResultLauncher() {
        imagePickerResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            Uri selectedImage = result.getData().getData();
                            Bitmap bitmap = null;
                            try {
                                InputStream is = SelectPhotoActivity.this.getContentResolver().openInputStream(selectedImage);
                                // decodeStream returns null when the content is not a decodable
                                // image. The check below then returns before any file is written
                                // or uploaded.
                                bitmap = BitmapFactory.decodeStream(is);
                                if (is != null) {
                                    try {
                                        is.close();
                                    } catch (IOException e) {
                                        DebugLog.e(TAG, "IOException: " + e);
                                    }
                                }
                                if (bitmap == null) {
                                    DebugLog.e(TAG, "Selected image could not be decoded");
                                    return;
                                }
                                // Both callbacks use the same fixed name in the external cache, so
                                // each new photo overwrites the previous file.
                                File file = new File(getExternalCacheDir(), "IMG_0667.JPG");
                                FileOutputStream fos = null;
                                try {
                                    // Writing the bitmap to the output stream
                                    fos = new FileOutputStream(file);
                                    // A buffer of 1024 * 4 = 4096 bytes wraps the file stream.
                                    final int BUFFER_SIZE = 1024 * 4;
                                    final BufferedOutputStream bos = new BufferedOutputStream(fos, BUFFER_SIZE);
                                    // Re-encodes as JPEG at quality 90, whatever the source format
                                    // was.
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);

                                    if (null != bitmap) {
                                        // Recycling right after compress frees the pixel memory;
                                        // the bitmap cannot be drawn after this.
                                        bitmap.recycle();
                                    }
                                    // Flush and close each catch their own IOException, so close
                                    // is still attempted after a failed flush, and the upload
                                    // below runs either way.
                                    try {
                                        bos.flush();
                                    } catch (IOException e) {
                                        DebugLog.e(TAG, "IOException: " + e);
                                    }
                                    try {
                                        bos.close();
                                    } catch (IOException e) {
                                        DebugLog.e(TAG, "IOException: " + e);
                                    }
                                    // Called only after the stream is closed, so the request reads
                                    // the finished file.
                                    profileUploadImageApiCall(file);
                                } catch (FileNotFoundException e) {
                                    DebugLog.e(TAG, "FileNotFoundException: " + e);
                                }
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });

        cameraPickerResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            Bundle extras = result.getData().getExtras();
                            // The camera thumbnail is taken from the "data" extra described at the
                            // capture intent.
                            Bitmap bitmap = (Bitmap) extras.get("data");
                            File file = new File(getExternalCacheDir(), "IMG_0667.JPG");
                            FileOutputStream fos = null;
                            try {
                                // Writing the bitmap to the output stream
                                fos = new FileOutputStream(file);
                                final int BUFFER_SIZE = 1024 * 4;
                                final BufferedOutputStream bos = new BufferedOutputStream(fos, BUFFER_SIZE);
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);

                                if (null != bitmap) {
                                    bitmap.recycle();
                                }
                                try {
                                    bos.flush();
                                } catch (IOException e) {
                                    DebugLog.e(TAG, "IOException: " + e);
                                }
                                try {
                                    bos.close();
                                } catch (IOException e) {
                                    DebugLog.e(TAG, "IOException: " + e);
                                }
                                // Same upload path as the gallery callback, using the same cache
                                // file.
                                profileUploadImageApiCall(file);
                            } catch (FileNotFoundException e) {
                                DebugLog.e(TAG, "FileNotFoundException: " + e);
                            }
                        }
                    }
                });
    }

    /**
     * Shows a progress dialog, then sends a multipart request: the file part is named "file" and
     * typed image/jpeg, and deviceId goes as a text/plain part. Retrofit's enqueue returns
     * immediately, and the progress dialog is dismissed in every branch of both callbacks.
     */
    private void profileUploadImageApiCall(File file) {
        AlertUtil.showProgress(this, getString(R.string.please_wait_), getString(R.string.adding_picture));
        String deviceId = ElvalioAccount.getInstance(getApplicationContext()).getDeviceId();
        RequestBody requestBody = RequestBody.create(file, MediaType.parse("image/jpeg"));
        MultipartBody.Part multiPartBodyPart = MultipartBody.Part.createFormData("file", file.getName(), requestBody);
        HashMap<String, RequestBody> map = new HashMap<>();
        map.put("deviceId", RequestBody.create(deviceId, MediaType.parse("text/plain")));
        Weblocker.api().profileUploadImage(map, multiPartBodyPart)
                .enqueue(new Callback<WeblockerResponse<JsonObject>>() {
                    @Override
                    public void onResponse(Call<WeblockerResponse<JsonObject>> call, Response<WeblockerResponse<JsonObject>> response) {
                        if (response.isSuccessful()) {
                            DebugLog.e(TAG, "uploadProfileImagesApiCall: success: " + response.body());
                            JsonObject jsonObject = response.body().extract();
                            // The preference is updated and the image reloaded only when the
                            // response holds an image_filename. A successful response without one
                            // changes nothing.
                            if (jsonObject != null && jsonObject.has("image_filename") && jsonObject.get("image_filename") != null) {
                                String imageFileName = jsonObject.get("image_filename").getAsString();
                                saveToPreference(imageFileName);
                            }
                        } else {
                            DebugLog.e(TAG, "uploadProfileImagesApiCall: failed: " + response.errorBody());
                        }
                        AlertUtil.dismissProgress();
                    }

                    @Override
                    public void onFailure(Call<WeblockerResponse<JsonObject>> call, Throwable t) {
                        DebugLog.e(TAG, "uploadProfileImagesApiCall: onFailure: " + call);
                        AlertUtil.dismissProgress();
                    }
                });
    }

    /**
     * Sends a default-constructed LiveTrackingCountRequest as the body. The response is handled
     * the same way as an upload: a returned image_filename is saved, and the picture is reloaded.
     */
    private void rotateProfileImagesApiCall() {
        AlertUtil.showProgress(this, getString(R.string.please_wait_), getString(R.string.rotating_picture));
        LiveTrackingCount.LiveTrackingCountRequest request = new LiveTrackingCount.LiveTrackingCountRequest();
        Weblocker.api().rotateImage(request).enqueue(new Callback<WeblockerResponse<JsonObject>>() {
            @Override
            public void onResponse(Call<WeblockerResponse<JsonObject>> call, Response<WeblockerResponse<JsonObject>> response) {
                if (response.isSuccessful()) {
                    DebugLog.e(TAG, "rotateProfileImagesApiCall: success: " + response.body());
                    JsonObject jsonObject = response.body().extract();
                    if (jsonObject != null && jsonObject.has("image_filename") && jsonObject.get("image_filename") != null) {
                        String imageFileName = jsonObject.get("image_filename").getAsString();
                        saveToPreference(imageFileName);
                    }
                } else {
                    DebugLog.e(TAG, "rotateProfileImagesApiCall: failed: " + response.errorBody());
                }
                AlertUtil.dismissProgress();
            }

            @Override
            public void onFailure(Call<WeblockerResponse<JsonObject>> call, Throwable t) {
                DebugLog.e(TAG, "rotateProfileImagesApiCall: onFailure: " + call);
                AlertUtil.dismissProgress();
            }
        });
    }

    /**
     * commit writes synchronously and returns whether the write succeeded; the result is only
     * logged, and the image is reloaded either way. The storage URL template takes the account id
     * first and the file name second; for example, account 42 and "a.jpg" give a path ending in
     * "/profile_image/42/a.jpg".
     */
    private void saveToPreference(String imageFileName) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("firebaseImageName", imageFileName);
        if (editor.commit()) {
            DebugLog.i(TAG, "putStringValueForKey: key = firebaseImageName: value = " + imageFileName + " was successful");
        } else {
            DebugLog.i(TAG, "putStringValueForKey: key = firebaseImageName: value = " + imageFileName + " was unsuccessful");
        }
        loadImage(String.format("https://storage.googleapis.com/image_manager/profile_image/%s/%s", ElvalioAccount.getInstance(ElvalioApplication.get()).getAccountId(), imageFileName));
    }

    /**
     * Picasso loads asynchronously and applies CircleTransform before display.
     */
    private void loadImage(String url) {
        Picasso.get()
                .load(url)
                .transform(new CircleTransform())
                .into(myProfilePicture, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(Exception e) {
                        // Resource 0 clears the ImageView, so a failed load shows an empty picture
                        // rather than the previous one.
                        myProfilePicture.setImageResource(0);
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_REQUEST_CAMERA_EXTERNAL_STORAGE: {
                // The results are empty when the request was interrupted
                if (grantResults.length > 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    DebugLog.d(TAG, "camera permission granted");
                    openImagePicker();
                } else {
                    Toast.makeText(SelectPhotoActivity.this, "Required permissions denied for image selection.", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

}
