/*
 * Loads a picture chosen from a content URI on the work executor and gets it ready for correction.
 * It first checks the size the content provider reports, then decodes a downscaled preview for the
 * screen. Next it writes the full image, turned upright by its EXIF orientation, to origin.jpg in
 * the cache dir and hands off to the view model's correcting step. The preview and PREPARED state
 * are posted before the full-size save, so the screen can show the picture while saving goes on. A
 * zero size, a null path, an unusable preview or a failed save each end with ERROR_PREPARING.
 */
package jp.co.belbefen.imageprocessing.viewmodel;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

import jp.co.belbefen.cropper.util.FileUtils;
import jp.co.belbefen.cropper.util.ImageUtils;
import jp.co.belbefen.cropper.util.Logger;

class AlbumLoadTask implements Runnable {
    final ImageProcessingViewModel viewModel;
    /**
     * View size; only the smaller of width and height is used, as the preview's target size.
     */
    final int width;
    final int height;
    final Context context;
    final Uri uri;

    AlbumLoadTask(ImageProcessingViewModel viewModel, int width, int height, Context context, Uri uri) {
        this.viewModel = viewModel;
        this.width = width;
        this.height = height;
        this.context = context;
        this.uri = uri;
    }

    @Override
    public void run() {
        // The smaller side sets the preview decode target; for example, a 1080x1920 view gives
        // 1080.
        final int expected = width > height ? height : width;
        final String[] proj = {MediaStore.MediaColumns.SIZE};
        final ContentResolver resolver = context.getContentResolver();
        // Only the SIZE column is asked for. A null cursor or an empty result leaves size at 0,
        // which is treated as failure below.
        final Cursor cursor = resolver.query(uri, proj, null, null, null);
        long size = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                size = cursor.getLong(0/* _SIZEのカラムは1つだけの取得なので0で良い */);
            }
            cursor.close();
        }
        Logger.log("SIZE:" + size);
        boolean load = false;
        boolean save = false;
        if (size == 0) {
            Logger.log("ERROR:SIZE");
        } else {
            // Any earlier origin.jpg is removed first, so a picture from a previous run is not
            // left behind if the save below fails.
            final File file = new File(FileUtils.getCacheDir(context), "origin.jpg");
            if (file.exists()) {
                file.delete();
            }
            final String path = FileUtils.getPathFromUri(context, uri);
            if (path != null) {
                // The orientation is read once from the file path and used both for the preview
                // decode and for turning the full image upright.
                final int orientation = ImageUtils.getExifOrientation(path);
                Logger.log("IMAGE ORIENTATION:" + orientation);
                final Bitmap
                preview = ImageUtils.decodeSampledBitmap(context, uri, expected, orientation);
                if (preview != null && preview.getWidth() > 0 && preview.getHeight() > 0) {
                    load = true;
                    viewModel.preview.postValue(preview);
                    viewModel.state.postValue(ProcessState.PREPARED);
                }
                // The full-resolution decode is separate from the preview, so the saved file is
                // not limited to preview size.
                Bitmap frame = BitmapFactory.decodeFile(path);
                frame = ImageUtils.applyExifOrientation(frame, orientation);
                final boolean saving = ImageUtils.saveJpeg(frame, file);
                Logger.log("SAVING:" + saving);
                if (saving) {
                    // Correction starts only when both the preview and the save succeeded;
                    // otherwise save stays false and the error state is posted below.
                    if (load && preview != null && preview.getWidth() != 0 && preview.getHeight() != 0) {
                        save = true;
                        viewModel.startCorrecting(context);
                    }
                }
            }
        }
        if (!save) {
            viewModel.state.postValue(ProcessState.ERROR_PREPARING);
        }
    }
}
