/*
 * Bridges an Android activity to the native game core: it wires a text field, an accelerometer
 * shake detector and a GL surface view, and forwards text, key, shake, referrer and image events
 * to Native calls. Each forward goes through mGLView.queueEvent, so the native side runs on the GL
 * render thread, not on the UI thread that raised the event. The static Instance and mGLView are
 * shared with the renderer and other callers, and pauseGLView keeps pause and resume paired.
 * Avatar pictures flow from showCameraOrGallery through a camera or gallery activity, then the
 * crop activity, and back through activityResult, which sends JPEG bytes to the profile.
 */
package com.kb.common;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kb.mob.R;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Backgammon {

    private final static String TAG = "Backgammon";
    private Activity main;

    /**
     * Static so the renderer and other classes can queue work on the GL thread; null until the
     * constructor builds the view, and cleared on the GL thread by Destroy.
     */
    public static BackgammonSurfaceView mGLView = null;
    /**
     * Set by the constructor and cleared by Destroy; the permission and chooser callbacks reach
     * the current object through it.
     */
    public static Backgammon Instance = null;
    /**
     * True between a queued pause and the next queued resume; onSaveInstanceState and onPause both
     * check and set it, so the core is paused only once when both run.
     */
    public boolean pauseGLView = false;
    private EditTextBackEvent editText;
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private ShakeListener mShakeDetector;

    /**
     * These request codes let activityResult tell gallery and camera results apart from the crop
     * library's own request code.
     */
    private final static int RESULT_PICTURE_FROM_GALLERY_CROP = 102;
    private final static int RESULT_PICTURE_FROM_CAMERA_CROP = 101;
    /**
     * Set by choiceAvatarFromCamera and read when the camera result arrives, since the camera
     * writes there and returns no data URI.
     */
    private Uri cameraFileUri = null;

    /**
     * Expects the activity layout to hold editText1 and parentLayout. Listeners are attached
     * before the surface view exists, and each one checks mGLView for null, so an event with no
     * view is dropped.
     */
    @SuppressLint("CutPasteId")
    public Backgammon(Activity parent) {
        Instance = this;
        main = parent;

        editText = main.findViewById(R.id.editText1);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mGLView != null) {
                    mGLView.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            // Sends the whole current text on every change, not only the edited
                            // range.
                            Native.TextEntered(NativeManager.Instance, editText.getText().toString());
                        }
                    });
                }
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Short-circuiting means the event is read only when actionId is IME_NULL; a Done
                // action can arrive with a null event.
                if ((actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN)
                        || actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) Utils.context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    if (mGLView != null) {
                        mGLView.queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                Native.KeyEntered(NativeManager.Instance);
                            }
                        });
                    }
                    // Returning true consumes the action so the editor skips its default handling.
                    return true;
                }
                return false;
            }
        });
        // A hardware Enter or D-pad center press does the same as the IME Done action, so both
        // reach KeyEntered.
        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                        || keyCode == KeyEvent.KEYCODE_ENTER)) {
                    InputMethodManager imm = (InputMethodManager) Utils.context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    if (mGLView != null) {
                        mGLView.queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                Native.KeyEntered(NativeManager.Instance);
                            }
                        });
                    }
                    return true;
                }
                return false;
            }

        });
        // Closing the keyboard with Back sends KeyClosed instead of KeyEntered, so the core can
        // tell a dismissal from a confirmation.
        editText.setOnEditTextImeBackListener(new EditTextBackEvent.EditTextImeBackListener() {
            @Override
            public void onImeBack(EditTextBackEvent ctrl, String text) {
                if (mGLView != null) {
                    mGLView.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            Native.KeyClosed(NativeManager.Instance);
                        }
                    });
                }
            }
        });
        // Stops the keyboard from opening a full-screen editor in landscape, keeping the game view
        // visible.
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        // ShakeListener
        mSensorManager = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
        // The shake listener is built here but not registered; onResume registers it and onPause
        // removes it.
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mShakeDetector = new ShakeListener(new ShakeListener.OnShakeListener() {
            @Override
            public void onShake() {
                if (mGLView != null) {
                    mGLView.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            Native.MotionShake(NativeManager.Instance);
                        }
                    });
                }
            }
        });

        // The view's renderer starts the native core once its surface is created.
        mGLView = new BackgammonSurfaceView(main);
        RelativeLayout parentLayout = main.findViewById(R.id.parentLayout);
        parentLayout.addView(mGLView);

        // Referrer
        if (InstallReferrer.ReffererUrl != null) {
            final String url = InstallReferrer.ReffererUrl;
            mGLView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    Native.Referrer(NativeManager.Instance, url);
                }
            });
            InstallReferrer.ReffererUrl = null;
        }
    }

    /**
     * Only pauses; the matching resume is queued by onResume, which checks the same flag.
     */
    public void onSaveInstanceState() {
        if (mGLView != null && pauseGLView == false) {
            pauseGLView = true;
            mGLView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    mGLView.PauseApplication();
                }
            });
        }
    }

    public void onPause() {
        // Removing the sensor listener first means no shake events arrive while the app is in the
        // background.
        mSensorManager.unregisterListener(mShakeDetector);
        if (mGLView != null && pauseGLView == false) {
            pauseGLView = true;

            mGLView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    mGLView.PauseApplication();
                }
            });
            Log.i(TAG, "GLView pause");
        }
    }

    public void onResume() {
        mSensorManager.registerListener(mShakeDetector, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
        // The flag starts false, so the first onResume after construction registers the sensor but
        // queues no resume.
        if (mGLView != null && pauseGLView == true) {
            pauseGLView = false;
            mGLView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    mGLView.ResumeApplication();
                }
            });
            Log.i(TAG, "GLView resume");
        }
    }

    /**
     * QuitApplication and clearing mGLView run later on the GL thread while Instance is cleared at
     * once, so code testing mGLView may still see the view until that task runs.
     */
    public void Destroy() {
        if (mGLView != null) {
            mGLView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    mGLView.QuitApplication();
                    mGLView = null;
                }
            });
        }
        Instance = null;
        Log.i(TAG, "Backgammon Destroy");
    }

    /**
     * Sets a length filter and input type before the text, so text passed in is also held to
     * maxTextLength. The cursor is placed rollback characters before the end of the shown text.
     */
    public void showKeyboard(int maxTextLength, String text, int rollback, int keyboardType) {
        InputMethodManager imm = (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);

        editText.requestFocus();
        imm.showSoftInput(editText, 0);

        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(maxTextLength);
        editText.setFilters(filters);
        editText.setInputType(keyboardType);

        // Null or empty text leaves the field's content as it was. Example: maxTextLength 10, a
        // 12-character text and rollback 2 show the first 10 characters with the cursor at 8; a
        // 5-character text with rollback 0 puts the cursor at 5.
        if (text != null && text.length() > 0) {
            if (text.length() > maxTextLength) {
                editText.setText(text.substring(0, maxTextLength));
                editText.setSelection(maxTextLength - rollback);
            } else {
                editText.setText(text);
                editText.setSelection(text.length() - rollback);
            }
        }
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Setting the text fires onTextChanged, so the core is also sent the empty text.
     */
    public void cleanKeyboard() {
        editText.setText("");
    }

    //region CameraOrGallery

    public void showCameraOrGallery() {
        // Runs on the UI thread whatever thread calls it, since it shows a dialog and starts
        // activities.
        Utils.context.runOnUiThread(new Runnable() {
            public void run() {
                // On Android 10 exactly, it skips the permission check and chooser and opens the
                // crop library's own picker, whose result comes back under
                // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                    CropImage.activity()
                            .setGuidelines(CropImageView.Guidelines.ON)
                            .setAspectRatio(1, 1)
                            .setRequestedSize(512, 512, CropImageView.RequestSizeOptions.RESIZE_FIT)
                            .setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
                            .start(Utils.context);
                } else {
                    // Other versions need camera and read access; below Android 10, write access
                    // is requested too.
                    String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    }
                    // The chooser is shown only when checkPermissions returns true; the listener
                    // calls this method again from onSuccess.
                    if (Permissions.Instance.checkPermissions(permissions,
                            new Permissions.PermissionListener() {
                                @Override
                                public void onSuccess() {
                                    Instance.showCameraOrGallery();
                                }
                            })) {
                        // The item order sets the index checked below: 0 is camera, 1 is gallery.
                        CharSequence[] items = {Utils.context.getString(R.string.take_photo), Utils.context.getString(R.string.choose_photo)};
                        AlertDialog.Builder builder = new AlertDialog.Builder(Utils.context);
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    // Replaces the process VM policy with one built with no checks
                                    // set before the picker starts.
                                    StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                                    StrictMode.setVmPolicy(builder.build());
                                }

                                if (which == 0) {
                                    Instance.choiceAvatarFromCamera();
                                } else {
                                    Instance.choiceAvatarFromGallery();
                                }
                            }
                        });
                        builder.show();
                    }
                }
            }
        });
    }

    /**
     * Inserts an empty JPEG entry into MediaStore and asks the camera to write into that URI. The
     * read and write grants let the camera app open it, and the URI is kept for activityResult.
     */
    public void choiceAvatarFromCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        ContentValues values = new ContentValues(1);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        cameraFileUri = main.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraFileUri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        main.startActivityForResult(intent, RESULT_PICTURE_FROM_CAMERA_CROP);
    }

    /**
     * The chosen image comes back as the result intent's data URI.
     */
    public void choiceAvatarFromGallery() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");
        main.startActivityForResult(i, RESULT_PICTURE_FROM_GALLERY_CROP);
    }

    /**
     * Crops to a square and fits it within 512 by 512 as JPEG; the library returns the result
     * under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private void cropImage(Uri imageUri) {
        CropImage.activity(imageUri)
                .setAspectRatio(1, 1)
                .setRequestedSize(512, 512, CropImageView.RequestSizeOptions.RESIZE_FIT)
                .setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
                .start(main);
    }

    /**
     * Returns true when it consumed a result, that is an OK result for one of the three request
     * codes. Cancelled results, other codes and crop errors return false so the caller can handle
     * them.
     */
    public boolean activityResult(int requestCode, int resultCode, Intent intent) {
        Log.e(TAG, "activityResult " + requestCode);

        // image
        if (requestCode == RESULT_PICTURE_FROM_GALLERY_CROP) {
            if (resultCode == Activity.RESULT_OK) {
                Uri imageUri = intent.getData();
                cropImage(imageUri);
                return true;
            }
        } else if (requestCode == RESULT_PICTURE_FROM_CAMERA_CROP) {
            if (resultCode == Activity.RESULT_OK) {
                cropImage(cameraFileUri);
                return true;
            }
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // The result is read before the code check so the error branch can also use it.
            CropImage.ActivityResult result = CropImage.getActivityResult(intent);

            if (resultCode == Activity.RESULT_OK) {
                Uri resultUri = result.getUri();
                Bitmap bitmap = null;
                if (resultUri != null) {
                    try {
                        // If loading fails, bitmap stays null, nothing is sent, and the method
                        // still returns true.
                        bitmap = MediaStore.Images.Media.getBitmap(main.getContentResolver(), resultUri);
                    } catch (Exception e) {
                        Log.e(TAG, "Bitmap " + resultUri.getPath() + " not found");
                    }
                }

                if (bitmap != null) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // Re-encodes at quality 100 in memory; the bytes go into a final array so the
                    // queued GL task can use them.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    final byte[] photoData = stream.toByteArray();

                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (mGLView != null) {
                        mGLView.queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                Native.SetImageDataToProfile(NativeManager.Instance, photoData, photoData.length);
                            }
                        });
                    }
                }
                return true;
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
                Log.e(TAG, "Exception in " + error.getLocalizedMessage());
            }
        }
        return false;
    }

    //endregion

}
