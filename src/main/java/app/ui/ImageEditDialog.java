/*
 * Shows one image file from a list in a non-cancelable dialog, with buttons to close, remove the
 * entry, or rotate the image. onCreate decodes the file at index into a bitmap, shows it and wires
 * the listeners. Each rotation passes the current bitmap and file to AppUtils.rotateAndSave and
 * spins a loading view until the callback answers. On success the returned bitmap replaces the
 * field and the view update is posted to the main looper. Delete removes the entry from the
 * caller's list object, so the caller sees the shorter list after dismissal.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import app.util2.AppUtils;

import com.siemens.configapp.R;

import java.io.File;
import java.util.ArrayList;

public class ImageEditDialog extends Dialog {
    private static final String TAG = "a";
    /**
     * The caller's list itself is stored, so removals made here show up in the caller's list;
     * entries are cast to File when read.
     */
    private ArrayList files;
    /**
     * Position in files of the shown image; it stays the same for the dialog's lifetime and is
     * used by both delete and rotate.
     */
    private int index;
    private ImageView imageView;
    private ImageView closeButton;
    private ImageView deleteButton;
    private ImageView rotateLeftButton;
    private ImageView rotateRightButton;
    /**
     * The image currently shown; each successful rotation replaces it, so the next rotation starts
     * from the already rotated image.
     */
    private Bitmap bitmap;
    private ImageView loadingView;

    public ImageEditDialog(Context context, ArrayList files, int index) {
        super(context);
        this.files = files;
        this.index = index;
    }

    /**
     * Hiding calls clearAnimation before GONE so the endlessly repeating rotation started by
     * startSpinning stops.
     */
    private void setLoading(boolean show) {
        if (show) {
            loadingView.setVisibility(View.VISIBLE);
            startSpinning(loadingView);
        } else {
            loadingView.clearAnimation();
            loadingView.setVisibility(View.GONE);
        }
    }

    private void startSpinning(View view) {
        // One full turn about the view's own centre (0.5 of its width and height) every 1000 ms,
        // repeated until setLoading(false) clears it.
        RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        rotate.setDuration(1000);
        rotate.setRepeatCount(Animation.INFINITE);
        view.startAnimation(rotate);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_edit_image);
        // Back presses don't dismiss the dialog, so it closes only through the close or delete
        // buttons.
        setCancelable(false);

        getWindow().setBackgroundDrawable(getContext().getDrawable(android.R.color.transparent));

        imageView = findViewById(R.id.image);
        closeButton = findViewById(R.id.imgClose);
        deleteButton = findViewById(R.id.ivDelete);
        rotateLeftButton = findViewById(R.id.ivRotateLeft);
        rotateRightButton = findViewById(R.id.ivRotateRight);
        loadingView = findViewById(R.id.imgLoading);

        // decodeFile returns null when the file can't be decoded; the rotate handlers check for
        // that null.
        bitmap = BitmapFactory.decodeFile(((File) files.get(index)).getAbsolutePath());
        imageView.setImageBitmap(bitmap);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An int argument selects ArrayList.remove(int), so this removes by position, not
                // by value.
                files.remove(index);
                dismiss();
            }
        });

        rotateLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing to rotate when decoding failed.
                if (bitmap == null) {
                    return;
                }
                setLoading(true);
                // 270 degrees is three quarter turns in the same sense as the 90 used by the right
                // button.
                AppUtils.rotateAndSave(bitmap, 90 * 3, (File) files.get(index),
                        new AppUtils.BitmapCallback() {
                            @Override
                            public void onFailure() {
                                setLoading(false);
                            }

                            @Override
                            public void onSuccess(final Bitmap bitmap) {
                                // The field is set before posting, so a rotation started
                                // afterwards uses the new image.
                                ImageEditDialog.this.bitmap = bitmap;
                                // Posting to the main looper runs the view changes on the UI
                                // thread, whatever thread delivers the callback.
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        imageView.setImageBitmap(ImageEditDialog.this.bitmap);
                                        setLoading(false);
                                    }
                                });
                            }
                        });
            }
        });

        rotateRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bitmap == null) {
                    return;
                }
                setLoading(true);
                // A single quarter turn, the counterpart of the 270 used by the left button.
                AppUtils.rotateAndSave(bitmap, 90, (File) files.get(index),
                        new AppUtils.BitmapCallback() {
                            @Override
                            public void onFailure() {
                                setLoading(false);
                            }

                            @Override
                            public void onSuccess(final Bitmap bitmap) {
                                ImageEditDialog.this.bitmap = bitmap;
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        imageView.setImageBitmap(ImageEditDialog.this.bitmap);
                                        setLoading(false);
                                    }
                                });
                            }
                        });
            }
        });
    }
}
