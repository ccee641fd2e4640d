/*
 * Tests the drawing screen under Robolectric. setUp writes a test sheet as origin.jpg into the
 * app's cache and runs a real ImageProcessingViewModel correction until it leaves CORRECTING. It
 * then builds the activity, so every test starts from the cached current.jpg and the fit scale
 * derived from it. Helpers build multi-pointer MotionEvents with ever-later times, click buttons
 * and drain the main looper, and wait for the activity's view model to settle at INIT. Many
 * assertions read image sizes from cache files, so any step that starts a correction must be
 * followed by awaitCorrection before those sizes are read.
 */
package jp.co.belbefen.mx_01.activity;

import static jp.co.belbefen.mx_01.activity.CameraActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import jp.co.belbefen.cropper.util.ViewUtils;
import jp.co.belbefen.imageprocessing.viewmodel.ImageProcessingViewModel;
import jp.co.belbefen.imageprocessing.viewmodel.ProcessState;
import jp.co.belbefen.mx_01.BaseApplication;
import jp.co.belbefen.mx_01.R;
import jp.co.belbefen.mx_01.TestPictures;
import jp.co.belbefen.mx_01.host.MediaStoreStandIn;

// At a phone's density the trimming frame's handle marks are drawn the right way round.
@Config(qualifiers = "xhdpi")
@RunWith(RobolectricTestRunner.class)
public class DrawingActivityTest {
    private DrawingActivity activity;
    /**
     * The app's cache folder, where the tests read origin.jpg, current.jpg and the corrected_N.jpg
     * files, and where openFiles looks for leaked handles.
     */
    private File cache;
    /**
     * Scale at which current.jpg fits inside the view: the smaller of the two side ratios. For a
     * 720x1200 view and a 1000x1500 picture that is min(0.72, 0.8) = 0.72, so the width limits it.
     */
    private float fit;

    /** Leaves things as the camera screen does: the view model's own correction of a picture. */
    @Before
    public void setUp() throws Exception {
        // Granted up front because the share tests save to external storage;
        // shareWithoutStoragePermissionAsksForIt denies it again to see the other path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        cache = RuntimeEnvironment.getApplication().getCacheDir();
        TestPictures.jpeg(TestPictures.sheet(), new File(cache, "origin.jpg"));
        ImageProcessingViewModel correction = new ImageProcessingViewModel();
        correction.startCorrecting(RuntimeEnvironment.getApplication());
        // Idling first lets the view model's posted work run on the main looper. waitFor then
        // polls until the state leaves CORRECTING, and asserting SUCCESS makes a failed correction
        // stop setUp instead of every test.
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> correction.getStateLiveData().getValue() != ProcessState.CORRECTING);
        assertEquals(ProcessState.SUCCESS, correction.getStateLiveData().getValue());
        activity = Robolectric.buildActivity(DrawingActivity.class).setup().get();
        // Lets messages the activity posts up to 300 ms ahead run before viewWidth and viewHeight
        // are read for fit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        fit = Math.min((float) activity.viewWidth / size("current.jpg")[0], (float) activity.viewHeight / size("current.jpg")[1]);
    }

    @After
    public void tearDown() {
        // Runs whatever the test left posted up to 300 ms ahead, so it does not run half-finished
        // into the next test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /**
     * Returns {width, height} of a cache file as BitmapFactory reports them in the options'
     * outWidth and outHeight.
     */
    private int[] size(String name) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        BitmapFactory.decodeFile(new File(cache, name).getPath(), options);
        return new int[] {options.outWidth, options.outHeight};
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling after the click delivers what the click handler posted, so assertions see its
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void awaitCorrection() throws InterruptedException {
        // INIT is the state these tests treat as a finished correction. waitFor polls for it, then
        // the idle delivers the LiveData observers and posts that react to it.
        waitFor(() -> activity.viewModel.getStateLiveData().getValue() == ProcessState.INIT);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Time of the last synthetic event, shared by all touches. Under Robolectric the clock only
     * moves when the looper is idled forward, so without the 100 ms step consecutive events could
     * carry the same time.
     */
    private static long time = 0;

    /**
     * xy holds one x,y pair per pointer, with pointer ids 0..n-1, and an odd trailing value is
     * ignored. The down time equals the event time, and meta state, buttons, device, edge flags,
     * source and flags are all 0, with precision 1.
     */
    private static void touch(View view, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Each event is at least 100 ms after the previous one and never behind the clock. A
        // double tap of DOWN, UP, DOWN, UP therefore has its second DOWN 200 ms after the first.
        time = Math.max(time + 100, SystemClock.uptimeMillis());
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * A press, two moves (halfway, then all the way) and a release at the end point, so a listener
     * acting on move deltas sees the motion in two steps.
     */
    private static void drag(View view, float x, float y, float dx, float dy) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2);
        touch(view, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(view, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    private void stroke() throws Exception {
        // clipArea is private to the canvas view, so it is read by reflection. The stroke is only
        // sent once the canvas view has set it.
        Field clip = activity.canvasView.getClass().getDeclaredField("clipArea");
        clip.setAccessible(true);
        waitFor(() -> {
            try {
                return clip.get(activity.canvasView) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        // A 40 by 20 pixel stroke from the view's center.
        drag(activity.canvasView, activity.viewWidth / 2f, activity.viewHeight / 2f, 40, 20);
    }

    /** How many files in the folder this process holds open. */
    private static int openFiles(File folder) throws Exception {
        int count = 0;
        // Each entry of /proc/self/fd is a symbolic link to what that descriptor has open. Targets
        // under the folder's canonical path are counted, so a folder reached through a link still
        // matches. This works only where /proc/self/fd exists.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                // A descriptor closed between the listing and the read throws IOException and is
                // not counted.
                count += Files.readSymbolicLink(fd.toPath()).startsWith(folder.getCanonicalPath()) ? 1 : 0;
            } catch (IOException closedMeanwhile) {
            }
        }
        return count;
    }

    private float scale() {
        // The uniform zoom factor of the activity's image matrix, as ViewUtils reads it.
        return ViewUtils.getMatrixScale(activity.imageMatrix);
    }

    @Test
    public void pictureIsFittedDraggedZoomedAndTappedWithinItsLimits() {
        assertEquals(fit, scale(), 0.001);
        View touchView = activity.touchableView;
        float x = ViewUtils.getTranslateX(activity.imageMatrix);
        // At the fit scale the picture fills the view along one side, and the assertion expects no
        // pan at all.
        drag(touchView, 100, 200, 40, 0);
        assertEquals("no drag at the fit scale", x, ViewUtils.getTranslateX(activity.imageMatrix), 0.01);

        // A pinch about the top left corner spreading the fingers from 100 to 200 and then 800
        // pixels: 2x, then capped at 5x.
        touch(touchView, MotionEvent.ACTION_DOWN, -50, 0);
        // The second finger's pointer index, 1, goes into the action's index bits. With fingers at
        // -50 and 50 the starting span is 100.
        touch(touchView, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), -50, 0, 50, 0);
        touch(touchView, MotionEvent.ACTION_MOVE, -100, 0, 100, 0);
        assertEquals(2 * fit, scale(), 0.01);
        // A span of 800 would be 8x the starting span, but the zoom stops at 5x the fit.
        touch(touchView, MotionEvent.ACTION_MOVE, -400, 0, 400, 0);
        assertEquals(5 * fit, scale(), 0.01);
        // The picture's margin grew past the view's edge. The activity's own touch listener pulls it
        // back inside as soon as the second finger lifts, and the image view shows it there.
        touch(touchView, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), -400, 0, 400, 0);
        float translateX = ViewUtils.getTranslateX(activity.imageMatrix);
        float translateY = ViewUtils.getTranslateY(activity.imageMatrix);
        // After the clamp each offset lies between the view size minus the scaled picture size and
        // 0, so no margin shows inside the view.
        assertTrue(translateX <= 0 && translateX >= activity.viewWidth - size("current.jpg")[0] * scale());
        assertTrue(translateY <= 0 && translateY >= activity.viewHeight - size("current.jpg")[1] * scale());
        assertEquals(translateX, ViewUtils.getTranslateX(activity.imageView.getImageMatrix()), 0.01);
        assertEquals(translateY, ViewUtils.getTranslateY(activity.imageView.getImageMatrix()), 0.01);
        // With the last finger up the gesture ends. At 5x there is room to pan, so the next drag
        // of -30 moves the offset by exactly -30.
        touch(touchView, MotionEvent.ACTION_UP, -400, 0);
        drag(touchView, 160, 200, -30, -30);
        assertEquals(translateX - 30, ViewUtils.getTranslateX(activity.imageMatrix), 0.01);

        // From the fit a double tap zooms 2x, from there another goes back to the fit.
        activity.resetMatrix();
        for (float expected : new float[] {2 * fit, fit}) {
            touch(touchView, MotionEvent.ACTION_DOWN, 160, 200);
            touch(touchView, MotionEvent.ACTION_UP, 160, 200);
            touch(touchView, MotionEvent.ACTION_DOWN, 160, 200);
            touch(touchView, MotionEvent.ACTION_UP, 160, 200);
            // Waiting 400 ms lets the tap detection settle before the scale is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            assertEquals(expected, scale(), 0.01);
        }

        // A single tap hides the bars, another shows them.
        for (int visibility : new int[] {View.GONE, View.VISIBLE}) {
            touch(touchView, MotionEvent.ACTION_DOWN, 160, 200);
            touch(touchView, MotionEvent.ACTION_UP, 160, 200);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            // The back button and the toolbar change together.
            assertEquals(visibility, activity.btBack.getVisibility());
            assertEquals(visibility, activity.toolBar.getVisibility());
        }
    }

    @Test
    public void pensAndEraserAreChosenAndAStrokeIsRecordedOnce() throws Exception {
        // Opens the annotation panel, where the pen and eraser buttons sit.
        click(R.id.bt_annotation);
        assertEquals(View.VISIBLE, activity.frAnnotation.getVisibility());
        View[] tools = {activity.btRed, activity.btBlue, activity.btYellow, activity.btPink, activity.btEraser};
        // Each tool is clicked in turn, and exactly one of the five is selected afterwards. The
        // loop ends on red, so the stroke below is drawn with the red pen.
        for (View tool : new View[] {activity.btBlue, activity.btYellow, activity.btPink, activity.btEraser, activity.btRed}) {
            tool.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            for (View other : tools) {
                assertEquals(other == tool, other.isSelected());
            }
        }
        int history = activity.operations.size();
        stroke();
        // The history pointer is 2 after a single stroke; the undo test shows 1 once that stroke
        // is undone.
        assertEquals(2, activity.canvasView.getHistoryPointer());
        assertEquals(history + 1, activity.operations.size());
        CameraActivityTest.assertOneDrawThreadAfterTheSurfaceIsRecreated(activity.canvasView);
    }

    /** Taps the trimming button and gives the frame it lays over the picture. */
    private jp.co.belbefen.mx_01.view.TrimmingSurfaceView openTrimming() {
        click(R.id.bt_trimming);
        // The trimming view is taken as the frame's last child, the one the trimming button added.
        View frame = activity.frame.getChildAt(activity.frame.getChildCount() - 1);
        assertTrue(frame instanceof jp.co.belbefen.mx_01.view.TrimmingSurfaceView);
        return (jp.co.belbefen.mx_01.view.TrimmingSurfaceView) frame;
    }

    /** Drags the trimming frame's left edge right by the given view pixels, then taps Done. */
    private void trimLeft(int pixels) {
        jp.co.belbefen.mx_01.view.TrimmingSurfaceView frame = openTrimming();
        // The frame's rectangle is in view pixels, not picture pixels.
        android.graphics.Rect rect = frame.getTrimmingRect();
        // Grabs the left edge at its vertical middle, so only that edge moves.
        drag(frame, rect.left, rect.centerY(), pixels, 0);
        click(R.id.bt_done);
    }

    @Test
    public void undoAndRedoWalkStrokeRotationContrastTrimmingAndPhotoMode() throws Exception {
        click(R.id.bt_annotation);
        stroke();
        click(R.id.bt_rotate);
        click(R.id.bt_contrast);
        click(R.id.bt_contrast5);
        awaitCorrection();
        trimLeft(40);
        // Copied because activity.imageRect may be changed in place by later steps.
        android.graphics.Rect trimmed = new android.graphics.Rect(activity.imageRect);
        click(R.id.bt_photomode);
        awaitCorrection();
        // Five actions on top of the entry already there when the screen opens make six.
        assertEquals(6, activity.operations.size());

        // Undo walks back in reverse order: photo mode, trimming, contrast, rotation and the
        // stroke.
        click(R.id.bt_undo);
        awaitCorrection();
        assertFalse(activity.photoMode);
        click(R.id.bt_undo);
        // With trimming undone, the width is that of the uncropped level-5 correction again.
        assertEquals(size("corrected_5.jpg")[0], activity.imageRect.width());
        click(R.id.bt_undo);
        awaitCorrection();
        // Undoing level 5 restores level 3, the level in place before it, and selects its button.
        assertEquals(3, activity.contrastLevel);
        assertTrue(activity.btContrast3.isSelected());
        click(R.id.bt_undo);
        assertEquals(0, activity.rotation, 0);
        click(R.id.bt_undo);
        assertEquals(1, activity.canvasView.getHistoryPointer());
        // A further undo at the first entry leaves the pointer at 1.
        click(R.id.bt_undo);
        assertEquals(1, activity.canvasView.getHistoryPointer());

        // Redo reapplies the steps in their original order without adding entries.
        click(R.id.bt_redo);
        assertEquals(2, activity.canvasView.getHistoryPointer());
        click(R.id.bt_redo);
        assertEquals(-90, activity.rotation, 0);
        click(R.id.bt_redo);
        awaitCorrection();
        assertEquals(5, activity.contrastLevel);
        click(R.id.bt_redo);
        assertEquals(trimmed, activity.imageRect);
        click(R.id.bt_redo);
        awaitCorrection();
        assertTrue(activity.photoMode);
        assertEquals(6, activity.operations.size());
    }

    @Test
    public void trimmingCropsToTheFrameInImageCoordinatesAlsoRotatedAndCancelLeavesIt() throws Exception {
        int[] full = size("current.jpg");
        // Dragging at x 0 and then cancelling must leave current.jpg at its full width and close
        // trimming.
        drag(openTrimming(), 0, 200, 40, 0);
        click(R.id.bt_cancel);
        assertEquals(full[0], size("current.jpg")[0]);
        assertFalse(activity.trimmingOpen);

        // Dragged from inside, the whole frame moves and keeps its size at the crop area's edge.
        jp.co.belbefen.mx_01.view.TrimmingSurfaceView trimming = openTrimming();
        android.graphics.Rect area = trimming.getTrimmingRect();
        // The left edge moves 200 right, shrinking the frame. A drag from the center then tries to
        // move it 300 left, but it stops at the original left edge and keeps its new width, which
        // leaves right 200 short of where it began.
        drag(trimming, area.left, area.centerY(), 200, 0);
        drag(trimming, area.centerX(), area.centerY(), -300, 0);
        assertEquals(new android.graphics.Rect(area.left, area.top, area.right - 200, area.bottom), trimming.getTrimmingRect());
        CameraActivityTest.assertOneDrawThreadAfterTheSurfaceIsRecreated(trimming);
        click(R.id.bt_cancel);

        trimLeft(40);
        int[] cropped = size("current.jpg");
        // 40 view pixels are 40 / fit picture pixels; at a fit of 0.5 that crops 80 pixels. A
        // tolerance of 1 covers the rounding.
        assertEquals(full[0] - Math.round(40 / fit), cropped[0], 1);
        // The crop must leave no file in the cache open.
        assertEquals(0, openFiles(cache));
        assertEquals(full[1], cropped[1]);
        assertEquals(cropped[0], activity.imageRect.width());

        // Turned a quarter, the frame's left edge is the picture's top.
        click(R.id.bt_rotate);
        // After a quarter turn the picture's sides swap, so its height is fitted to the view's
        // width.
        float turned = Math.min((float) activity.viewWidth / cropped[1], (float) activity.viewHeight / cropped[0]);
        trimLeft(40);
        assertEquals(cropped[0], size("current.jpg")[0], 1);
        // Trimming the frame's left edge now removes 40 / turned rows from the top of the picture,
        // and its width stays the same.
        assertEquals(cropped[1] - Math.round(40 / turned), size("current.jpg")[1], 1);
    }

    @Test
    public void eachRotateTapTurnsAQuarter() {
        int[] picture = size("current.jpg");
        // Each tap subtracts 90 degrees, and after -270 the angle comes back to 0 rather than
        // -360.
        for (float expected : new float[] {-90, -180, -270, 0}) {
            click(R.id.bt_rotate);
            assertEquals(expected, activity.rotation, 0);
            boolean sideways = expected == -90 || expected == -270;
            float width = sideways ? picture[1] : picture[0];
            float height = sideways ? picture[0] : picture[1];
            // Every turn refits the picture, with its sides swapped when it lies sideways.
            assertEquals(Math.min(activity.viewWidth / width, activity.viewHeight / height), scale(), 0.001);
        }
    }

    @Test
    public void contrastLevelCorrectsAgainKeepsTheCropAndEntersTheHistoryAfterSuccess() throws Exception {
        trimLeft(40);
        int[] cropped = size("current.jpg");
        int history = activity.operations.size();
        click(R.id.bt_contrast);
        assertEquals(View.VISIBLE, activity.frContrast.getVisibility());
        // The level-0 file must not exist yet, so the one checked below is the one this correction
        // makes.
        assertFalse(new File(cache, "corrected_0.jpg").exists());
        activity.btContrast0.performClick();
        // The operation is recorded only once the correction succeeds, not on the click.
        assertEquals(history, activity.operations.size());
        awaitCorrection();
        assertEquals(history + 1, activity.operations.size());
        assertTrue(activity.btContrast0.isSelected());
        // Corrections keep the width of the level-3 correction, while current.jpg keeps the
        // cropped width.
        assertEquals(size("corrected_3.jpg")[0], size("corrected_0.jpg")[0]);
        assertEquals(cropped[0], size("current.jpg")[0]);
    }

    @Test
    public void photoModeAndUnderlineModeUseTheirOwnCorrections() throws Exception {
        click(R.id.bt_photomode);
        awaitCorrection();
        // Photo mode makes its own corrected file, and underlining is shown as disabled.
        assertTrue(new File(cache, "corrected_10.jpg").exists());
        assertEquals(View.VISIBLE, activity.btPhotoModeOn.getVisibility());
        assertEquals(View.VISIBLE, activity.btUnderlineDisable.getVisibility());
        // A tap on underline in photo mode produces no underline correction.
        click(R.id.bt_underline);
        assertEquals(View.VISIBLE, activity.btUnderlineDisable.getVisibility());
        assertFalse(new File(cache, "corrected_17.jpg").exists());

        // Leaving photo mode lets the same tap run the underline correction.
        click(R.id.bt_photomode);
        awaitCorrection();
        click(R.id.bt_underline);
        awaitCorrection();
        assertTrue(new File(cache, "corrected_17.jpg").exists());
        assertEquals(View.VISIBLE, activity.btUnderlineOn.getVisibility());
        assertEquals(View.GONE, activity.btUnderlineDisable.getVisibility());
    }

    @Test
    public void backAsksFirstThenOpensTheCameraScreen() {
        click(R.id.bt_back);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button keeps the screen open and hides the blocking view.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertEquals(View.GONE, activity.blockingView.getVisibility());

        // Lets 300 ms pass before the second back tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        click(R.id.bt_back);
        dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button starts CameraActivity and finishes this screen.
        assertEquals(CameraActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    private void share(int item) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Share opens a list dialog; item 0 saves the file and item 1 sends it, as the share test
        // uses them.
        click(R.id.bt_share);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(choice).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File saved(String extension) throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.app_name));
        // The save is done once the app-named folder in external storage holds a file and the
        // saving dialog has closed. Exactly one file with the given extension must be there.
        waitFor(() -> folder.list() != null && folder.list().length > 0 && !activity.savingDialog.isShowing());
        File[] files = folder.listFiles((dir, name) -> name.endsWith(extension));
        assertEquals(1, files.length);
        return files[0];
    }

    @Test
    public void shareSavesJpegOrPdfToTheGalleryOrSendsItToAnotherApp() throws Exception {
        // Inserts into the media store go to MediaStoreStandIn, whose rows and tables the
        // assertions read.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        click(R.id.bt_rotate);
        int[] picture = size("current.jpg");
        share(0);
        assertTrue(activity.savingDialog.isShowing());
        File jpeg = saved(".jpg");
        BitmapFactory.Options options = new BitmapFactory.Options();
        BitmapFactory.decodeFile(jpeg.getPath(), options);
        // current.jpg stays unturned, while the saved JPEG carries the quarter turn, so its width
        // is the picture's height.
        assertEquals(picture[1], options.outWidth);
        assertEquals(picture[0], options.outHeight);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStoreStandIn.tables.get(0));
        assertEquals(jpeg.getPath(), MediaStoreStandIn.rows.get(0).getAsString("_data"));
        assertEquals("image/jpeg", MediaStoreStandIn.rows.get(0).getAsString("mime_type"));
        assertEquals(0, openFiles(cache));

        // Format 2 makes share write a PDF. Deleting the JPEG keeps the folder empty until the PDF
        // appears, so saved() waits for it.
        BaseApplication.getEditor().putInt("SP_KEY_FORMAT", 2).commit();
        jpeg.delete();
        share(0);
        File pdf = saved(".pdf");
        try (PDDocument document = PDDocument.load(pdf)) {
            assertEquals(1, document.getNumberOfPages());
            // The page's width in points equals the turned picture's width in pixels.
            assertEquals(picture[1], document.getPage(0).getMediaBox().getWidth(), 0.5);
        }
        // Saving the PDF adds no row to the media store; only the JPEG's row is there.
        assertEquals(1, MediaStoreStandIn.rows.size());

        share(1);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1003, chooser.requestCode);
        // The chooser wraps the send intent in EXTRA_INTENT, and the file goes out as a URI under
        // the app's file provider authority.
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("jp.co.belbefen.mx_01.fileprovider", stream.getAuthority());
    }

    @Test
    public void shareWithoutStoragePermissionAsksForIt() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(R.id.bt_share);
        assertEquals(1002, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Without the permission share requests it and shows no choice dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
