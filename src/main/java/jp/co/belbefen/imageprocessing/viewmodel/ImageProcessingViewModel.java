/*
 * Drives the flow from a captured or chosen picture to a corrected one. Camera bytes or an album
 * URI go through a preview decode and a save of origin.jpg in the cache dir, then CvImgLib
 * corrects the picture into corrected_N.jpg and current.jpg. Live frames go through corner
 * detection separately. A normal-priority single thread does loading, saving and correcting, and a
 * minimum-priority single thread does detection. The state LiveData is the shared signal: tasks
 * post to it, and the is... checks read it to decide whether a result still applies. Detection
 * keeps the last accepted corners and frame size, used to reject jumpy detections and to recover
 * corners when correction cannot find them.
 */
package jp.co.belbefen.imageprocessing.viewmodel;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifSubIFDDirectory;

import com.otaliastudios.cameraview.CameraUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import jp.co.belbefen.mx_01.BaseApplication;
import jp.co.belbefen.mx_01.CvImgLib.CvImgLib;
import jp.co.belbefen.mx_01.CvImgLib.DetectParams;
import jp.co.belbefen.mx_01.CvImgLib.DetectionResult;
import jp.co.belbefen.cropper.util.FileUtils;
import jp.co.belbefen.cropper.util.ImageUtils;
import jp.co.belbefen.cropper.util.Logger;

public class ImageProcessingViewModel extends ViewModel {

    public static final String TAG = "ImageProcessingViewModel";

    /**
     * A single thread runs tasks in submission order, so a CorrectTask queued from inside
     * SaveOriginTask or AlbumLoadTask always runs after origin.jpg is written.
     */
    final ExecutorService workExecutor;
    final ExecutorService detectExecutor;
    /**
     * Written with setValue by the public start methods and with postValue by callbacks and tasks
     * on other threads.
     */
    MutableLiveData<ProcessState> state;
    private MutableLiveData<DetectionState> result;
    MutableLiveData<Bitmap> preview;

    /**
     * The last accepted corners, with the size of the frame they were found in; a width and height
     * of 0 mean no accepted corners.
     */
    private DetectionResult prevDetection = null;
    private int prevWidth = 0;
    private int prevHeight = 0;

    public ImageProcessingViewModel() {
        super();
        this.workExecutor = Executors.newSingleThreadExecutor(createThreadFactory(Thread.NORM_PRIORITY));
        this.detectExecutor = Executors.newSingleThreadExecutor(createThreadFactory(Thread.MIN_PRIORITY));
        this.state = new MutableLiveData<>();
        this.result = new MutableLiveData<>();
        this.preview = new MutableLiveData<>();
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        Logger.log("onCleared");
        // Tasks already queued still run; their threads end afterwards.
        workExecutor.shutdown();
        detectExecutor.shutdown();
    }

    public LiveData<ProcessState> getStateLiveData() {
        if (state == null) {
            state.setValue(ProcessState.INIT);
        }
        return state;
    }

    public LiveData<Bitmap> getPreviewLiveData() {
        return preview;
    }

    public LiveData<DetectionState> getResultLiveData() {
        return result;
    }

    public void startPreparingForPreview(final Context context, final byte[] bytes, final int rotation, final int width, final int height, final int sensorOrientation) {
        Logger.log(TAG + ":startPreparingForPreview:" + width + "," + height);
        state.setValue(ProcessState.PREPARING);
        // The decode is bounded to width x height. PreviewCallback gets the sensor orientation as
        // source and the display rotation as target, and keeps the bytes for the full-size step.
        CameraUtils.decodeBitmap(bytes, width, height, new PreviewCallback(this, sensorOrientation, rotation, context, bytes, rotation));
    }

    public void startPreparingForCorrecting(final Context context, final byte[] bytes, final int rotation, final int sensorOrientation) {
        Logger.log(TAG + ":startPreparingForCorrecting");
        // This decode has no size bound, so the full picture is saved as origin.jpg.
        CameraUtils.decodeBitmap(bytes, new PrepareCallback(this, context, bytes, sensorOrientation, rotation));
    }

    public void startDetecting(final Context context, final int width, final int height, final byte[] bytes, final int rotation, final int sensorOrientation) {
        Logger.log(TAG + ":startDetecting");
        state.setValue(ProcessState.DETECTING);
        // Half the larger view side bounds both decode dimensions; for example, a 1080x1920 view
        // gives 960.
        int maxSize = height / 2;
        if (width > height) {
            maxSize = width / 2;
        }
        CameraUtils.decodeBitmap(bytes, maxSize, maxSize, new DetectCallback(this, sensorOrientation, rotation, width, height, context));
    }

    boolean detectCorners(Context context, Bitmap source, float outputScale) {
        if (source == null) {
            return false;
        }
        Logger.log("detectCorners:" + source.getWidth() + ", " + source.getHeight());
        long timeStart = System.currentTimeMillis();
        // The posted instance is reused, so observers receive the same object each time.
        DetectionState detectionState = this.result.getValue();
        if (detectionState == null) {
            detectionState = new DetectionState();
        }
        final DetectParams params = new DetectParams();
        // The focal length is passed as the detection threshold, with mode 4.
        params.threshold = getFocalLength(context);
        params.mode = 4;
        final DetectionResult corners = CvImgLib.detectCorners(source, params);
        if (corners != null) {
            params.offsetY = corners.rotation;
            Logger.log("BOARD:" + corners.rotation);
            Logger.log("CORNER:" + corners.corners.topLeft + ", " + corners.corners.topRight + ", " + corners.corners.bottomRight + ", " + corners.corners.bottomLeft);
            timeStart = System.currentTimeMillis() - timeStart;
            Logger.log("detectCorners:" + timeStart + "ms");
            // If the state left DETECTING during the native call, the corners are dropped through
            // the failure path at the end, but the previous corners are kept.
            if (isDetecting()) {
                // The first detection is accepted as is; later ones must stay near the previous
                // corners. A jump clears the history, so the frame after a jump is accepted fresh.
                if (prevDetection == null || isNearSameCorners(prevDetection, corners)) {
                    detectionState.update(true, corners, outputScale);
                    this.result.postValue(detectionState);
                    this.prevDetection = corners;
                    // The frame size sets the tolerance in isNearSameCorners and the rescale
                    // factors in correctImage.
                    this.prevWidth = source.getWidth();
                    this.prevHeight = source.getHeight();
                    return true;
                } else {
                    detectionState.update(false, new DetectionResult(), 1.0f);
                    this.result.postValue(detectionState);
                    this.prevDetection = null;
                    this.prevWidth = 0;
                    this.prevHeight = 0;
                    return false;
                }
            }
        } else {
            Logger.log("NOT DETECT");
            this.prevDetection = null;
            this.prevWidth = 0;
            this.prevHeight = 0;
        }
        // Reached when no corners were found or when detection is no longer wanted; either way a
        // not-detected state is posted.
        detectionState.update(false, new DetectionResult(), 1.0f);
        this.result.postValue(detectionState);
        return false;
    }

    /**
     * Compares all four corners; each x and y must differ by less than the tolerance.
     */
    private boolean isNearSameCorners(DetectionResult prev, DetectionResult next) {
        if (prev == null || next == null) return false;
        Logger.log("isNearPoints");
        Logger.log("CORNER(PREV):" + prev.corners.topLeft + ", " + prev.corners.topRight + ", " + prev.corners.bottomRight + ", " + prev.corners.bottomLeft);
        Logger.log("CORNER(CURR):" + next.corners.topLeft + ", " + next.corners.topRight + ", " + next.corners.bottomRight + ", " + next.corners.bottomLeft);
        // The tolerance is 5% of the previous frame size, with integer division first: 540 gives
        // 25, but 199 gives 1*5=5. With no stored size it is 10 px.
        final int epsX = prevWidth != 0 ? prevWidth / 100 * 5 : 10;
        final int epsY = prevHeight != 0 ? prevHeight / 100 * 5 : 10;
        return Math.abs(prev.corners.topLeft.x - next.corners.topLeft.x) < epsX &&
                Math.abs(prev.corners.topLeft.y - next.corners.topLeft.y) < epsY &&
                Math.abs(prev.corners.topRight.x - next.corners.topRight.x) < epsX &&
                Math.abs(prev.corners.topRight.y - next.corners.topRight.y) < epsY &&
                Math.abs(prev.corners.bottomRight.x - next.corners.bottomRight.x) < epsX &&
                Math.abs(prev.corners.bottomRight.y - next.corners.bottomRight.y) < epsY &&
                Math.abs(prev.corners.bottomLeft.x - next.corners.bottomLeft.x) < epsX &&
                Math.abs(prev.corners.bottomLeft.y - next.corners.bottomLeft.y) < epsY;
    }

    public void startCorrectingAt(final Context context, final int blurSize, final boolean photoMode, final boolean underlineMode) {
        // Uses setValue, so it must be called on the main thread. photoMode and underlineMode
        // become CorrectCheckTask's shifted and flagged flags.
        state.setValue(ProcessState.CORRECTING);
        workExecutor.submit(new CorrectCheckTask(this, blurSize, photoMode, underlineMode, context));
    }

    public void startCorrecting(final Context context) {
        Logger.log(TAG + ":startCorrecting");
        // Uses postValue because it is called from worker threads by AlbumLoadTask and
        // SaveOriginTask.
        state.postValue(ProcessState.CORRECTING);
        workExecutor.submit(new CorrectTask(this, context));
    }

    final void clearCorrectedFiles(Context context) {
        // Indices 0 to 20 cover blurSize 0 to 6 under each of the three mode offsets 0, 7 and 14.
        for (int i = 0; i < 21; i++) {
            File corrected = new File(FileUtils.getCacheDir(context), String.format("corrected_%d.jpg", i));
            if (corrected.exists()) {
                corrected.delete();
            }
        }
    }

    final boolean correctImage(Context context, int blurSize, boolean photoMode, boolean underlineMode) {
        final File origin = new File(FileUtils.getCacheDir(context), "origin.jpg");
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The decode also fills options.outWidth and outHeight, which the recovery step below uses
        // to rescale the stored corners.
        final Bitmap image = BitmapFactory.decodeFile(origin.getAbsolutePath(), options);

        Logger.log("correctImage:" + options.outWidth + ", " + options.outHeight + ", " + blurSize);
        final DetectParams params = new DetectParams();
        boolean saved = false;
        DetectionResult result;
        // A blurSize of 0 or more re-corrects with the corners stored from the last correction and
        // skips detection. A negative blurSize detects corners on the full image.
        if (blurSize >= 0) {
            params.blurSize = blurSize;
            params.offsetX = photoMode ? 2 : 0;
            params.flags = underlineMode ? 1 : 0;
            result = BaseApplication.getDetectionResult();
        } else {
            params.threshold = getFocalLength(context);
            result = CvImgLib.detectCorners(image, params);
            if (result == null) {
                Logger.log("correctImage:corner detect fail");
                if (prevDetection != null) {
                    Logger.log("correctImage:recover by using prev detection");
                    // Stored corners are scaled from the detection frame to the full image; for
                    // example, 540x960 to 2160x3840 gives a factor of 4 on both axes.
                    final DetectionResult recover = prevDetection.scale((float) options.outWidth / prevWidth, (float) options.outHeight / prevHeight);
                    Logger.log("CORNER(RECOVERED):" + recover.corners.topLeft + ", " + recover.corners.topRight + ", " + recover.corners.bottomRight + ", " + recover.corners.bottomLeft);
                    result = recover;
                }
            }
        }
        if (result != null) {
            params.offsetY = result.rotation;
            final Bitmap corrected = CvImgLib.correctImage(image, params, result.corners);
            // photoMode takes priority over underlineMode. blurSize 3 with underlineMode gives
            // corrected_17.jpg. CorrectCheckTask builds the same name.
            final File destination = new File(FileUtils.getCacheDir(context), "corrected_" + (params.blurSize + (photoMode ? 7 : (underlineMode ? 14 : 0))) + ".jpg");
            final File current = new File(FileUtils.getCacheDir(context), "current.jpg");
            // saved is true only if the corrected bitmap exists and both files are written. If the
            // first write fails, current.jpg is not written.
            if (corrected != null && ImageUtils.saveJpeg(corrected, destination) && ImageUtils.saveJpeg(corrected, current))
                saved = true;
            // Stored for later CorrectCheckTask runs, which read it back through
            // BaseApplication.getDetectionResult; it is set to null when no corners were found.
            BaseApplication.setDetectionResult(result);
        } else {
            BaseApplication.setDetectionResult(null);
        }
        return saved;
    }

    public void startPreparingAlbum(final Context context, final int width, final int height, final Uri uri) {
        Logger.log(TAG + ":startPreparing Album");
        state.setValue(ProcessState.PREPARING);
        workExecutor.submit(new AlbumLoadTask(this, width, height, context, uri));
    }

    /**
     * The cached preference wins. Without it, origin.jpg is read, and 26 is returned if the file
     * is missing, the lookup throws or the 35 mm equivalent focal length tag (41989) is absent.
     */
    private int getFocalLength(Context context) {
        Logger.log("getFocalLength");
        SharedPreferences common = BaseApplication.getPreferences();
        // -1 means nothing is cached yet, so origin.jpg is read next.
        int saved = common.getInt("SP_KEY_FOCAL_LENGTH", -1);
        if (saved != -1) {
            Logger.log("focalLength1:" + saved);
            return saved;
        }
        File file = new File(FileUtils.getCacheDir(context), "origin.jpg");
        if (!file.exists()) return 26;
        int result = 26;
        try {
            Metadata metaData = ImageMetadataReader.readMetadata(file);
            if (metaData.containsDirectoryOfType(ExifSubIFDDirectory.class)) {
                Directory data = metaData.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
                if (data.containsTag(ExifSubIFDDirectory.TAG_35MM_FILM_EQUIV_FOCAL_LENGTH)) {
                    int focalLength = data.getInt(ExifSubIFDDirectory.TAG_35MM_FILM_EQUIV_FOCAL_LENGTH);
                    result = focalLength;
                    Logger.log("focalLength2:" + focalLength);
                    SharedPreferences.Editor editor = BaseApplication.getEditor();
                    editor.putInt("SP_KEY_FOCAL_LENGTH", focalLength);
                    editor.commit();
                    if (result == -1) {
                        result = 26;
                    }
                }
            }
        } catch (Exception e) {
            Logger.log(e.toString());
        }
        return result;
    }

    /**
     * Reads the focal length from the in-memory JPEG bytes and caches it in preferences.
     * getFocalLength then returns the cached value without reading origin.jpg. The result is 26
     * when the tag is absent or reading throws.
     */
    int readFocalLength(Context context, byte[] bytes) {
        int result = 26;
        try {
            final Metadata metaData = ImageMetadataReader.readMetadata(new BufferedInputStream(new ByteArrayInputStream(bytes)), bytes.length);
            if (metaData.containsDirectoryOfType(ExifSubIFDDirectory.class)) {
                final Directory data = metaData.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
                if (data.containsTag(ExifSubIFDDirectory.TAG_35MM_FILM_EQUIV_FOCAL_LENGTH)) {
                    final int focalLength = data.getInt(ExifSubIFDDirectory.TAG_35MM_FILM_EQUIV_FOCAL_LENGTH);
                    result = focalLength;
                    Logger.log("focalLength0:" + focalLength);
                    //キャッシュ
                    SharedPreferences.Editor editor = BaseApplication.getEditor();
                    editor.putInt("SP_KEY_FOCAL_LENGTH", focalLength);
                    editor.commit();
                    if (result == -1) {
                        result = 26;
                    }
                }
            }
        } catch (Exception e) {
            Logger.log(e.toString());
        }
        return result;
    }

    /**
     * squeezed means the sensor is mounted sideways. For rotation 90 or 270 a portrait bitmap is
     * expected, otherwise a landscape one. When squeezed differs from that expectation, the sensor
     * angle is added. For example, sensor 90, rotation 0 and a 1080x1920 bitmap give 90, while a
     * 1920x1080 bitmap gives 0. The sum is not reduced modulo 360: rotation 270 with sensor 90 and
     * a landscape bitmap gives 360.
     */
    int computeRotation(Bitmap source, int sensor, int rotation) {
        boolean squeezed = sensor == 90 || sensor == 270;
        boolean horizontal = source.getWidth() > source.getHeight();
        if (squeezed != (rotation == 90 || rotation == 270 ? !horizontal : horizontal)) {
            rotation += sensor;
        }
        return rotation;
    }

    /**
     * Each executor gets its own priority from this factory.
     */
    private ThreadFactory createThreadFactory(final int priority) {
        return new ThreadFactory() {

            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r);
                thread.setPriority(priority);
                return thread;
            }
        };
    }

    public boolean isReadyToCorrect() {
        // PREPARED counts as ready because correction is queued right after the preview appears.
        return state.getValue() == ProcessState.CORRECTING || state.getValue() == ProcessState.PREPARED;
    }

    public boolean isBusy() {
        // SUCCESS also counts as busy here.
        return state.getValue() == ProcessState.CORRECTING ||
                state.getValue() == ProcessState.PREPARING ||
                state.getValue() == ProcessState.PREPARED ||
                state.getValue() == ProcessState.SUCCESS;
    }

    public boolean isError() {
        return state.getValue() == ProcessState.ERROR_PREPARING ||
                state.getValue() == ProcessState.ERROR_CORRECTING;
    }

    public boolean isDetecting() {
        return state.getValue() == ProcessState.DETECTING;
    }

    public boolean isPreparing() {
        return state.getValue() == ProcessState.PREPARING || state.getValue() == ProcessState.PREPARED;
    }

    public boolean isCorrecting() {
        return state.getValue() == ProcessState.CORRECTING;
    }

    public void reset() {
        // setValue requires the main thread. The stored previous corners are not cleared here;
        // clearPrevDetection does that.
        preview.setValue(null);
        state.setValue(ProcessState.INIT);
    }

    public void clearPrevDetection() {
        prevDetection = null;
    }
}
