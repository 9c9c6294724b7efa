/*
 * Receives the result of saving a gallery photo. Success hides the progress indicator and posts
 * AddUploadedFileRunnable to append the file on the UI thread. Failure posts a restore of the
 * loading state, the add button and the image section. Load and resize events are only logged.
 */
package app.wizard2;

import android.util.Log;

import java.io.File;

import app.util2.AppUtils;

class UploadListener implements AppUtils.PhotoCallback {
    final AssetInfoFragment fragment;

    UploadListener( AssetInfoFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void onLoaded() {
        Log.d(fragment.tag, "loaded");
    }

    @Override
    public void onResized() {
        Log.d(fragment.tag, "resized");
    }

    @Override
    public void onSuccess(File file) {
        Log.d(fragment.tag, "written");
        fragment.hideProgress();
        // The file is appended on the UI thread because the save callback is not assumed to run
        // there.
        fragment.getActivity().runOnUiThread(new AddUploadedFileRunnable( this, file));
    }

    @Override
    public void onFailure() {
        Log.d(fragment.tag, "loading photo failed");
        fragment.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fragment.imageAdapter.setLoading(false);
                fragment.addImageButton.setEnabled(true);
                fragment.updateImageSection();
                fragment.hideProgress();
            }
        });
    }
}
