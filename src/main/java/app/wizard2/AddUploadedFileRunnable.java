/*
 * Runs on the UI thread once UploadListener reports a saved gallery photo. It ends the loading
 * state, re-enables adding, appends the file to the fragment's image list, notifies the adapter
 * and rechecks the image section.
 */
package app.wizard2;

import java.io.File;

class AddUploadedFileRunnable implements Runnable {
    final UploadListener listener;
    final File file;
    public AddUploadedFileRunnable(UploadListener listener, File file) {
        this.listener = listener;
        this.file = file;
    }

    @Override
    public void run() {
        listener.fragment.imageAdapter.setLoading(false);
        listener.fragment.addImageButton.setEnabled(true);
        listener.fragment.imageFiles.add(file);
        listener.fragment.imageAdapter.notifyItemInserted(listener.fragment.imageFiles.size()-1);
        listener.fragment.updateImageSection();
    }
}
