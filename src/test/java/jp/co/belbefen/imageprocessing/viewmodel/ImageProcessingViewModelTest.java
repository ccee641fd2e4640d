/*
 * Tests the image-processing view model under Robolectric. It checks three things: correction of
 * origin.jpg in the cache directory into corrected_3.jpg and current.jpg, the ending of both
 * executors when the model's store is cleared, and the fallback to the last live detection when
 * origin.jpg itself shows no sheet. Each correcting test idles the main looper and then polls the
 * state until it leaves CORRECTING.
 */
package jp.co.belbefen.imageprocessing.viewmodel;

import static jp.co.belbefen.mx_01.activity.CameraActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.arch.lifecycle.ViewModelProvider;
import android.arch.lifecycle.ViewModelStore;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.belbefen.mx_01.BaseApplication;
import jp.co.belbefen.mx_01.CvImgLib.DetectionResult;
import jp.co.belbefen.mx_01.TestPictures;

@RunWith(RobolectricTestRunner.class)
public class ImageProcessingViewModelTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void correctsOriginJpgIntoCorrected3AndCurrent() throws Exception {
        File cache = context.getCacheDir();
        TestPictures.jpeg(TestPictures.sheet(), new File(cache, "origin.jpg"));
        ImageProcessingViewModel viewModel = new ImageProcessingViewModel();
        viewModel.startCorrecting(context);
        // Runs what startCorrecting posted to the main looper before polling; waitFor then keeps
        // idling while the work threads finish.
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> viewModel.getStateLiveData().getValue() != ProcessState.CORRECTING);
        assertEquals(ProcessState.SUCCESS, viewModel.getStateLiveData().getValue());
        BitmapFactory.Options corrected = new BitmapFactory.Options();
        BitmapFactory.decodeFile(new File(cache, "corrected_3.jpg").getPath(), corrected);
        // The sheet's top edge in TestPictures.sheet() runs 250 across and 20 down, about 251
        // long, and its left edge 200 down and 20 across, about 201; the corrected picture must
        // match within 3 pixels.
        assertEquals(251, corrected.outWidth, 3);
        assertEquals(201, corrected.outHeight, 3);
        assertTrue(new File(cache, "current.jpg").exists());
    }

    /** A screen that finishes clears its store, as this one is cleared, and the threads end. */
    @Test
    public void clearedViewModelLetsItsThreadsEnd() throws Exception {
        ViewModelStore store = new ViewModelStore();
        // Getting the model through a provider ties it to the store, so clearing the store calls
        // its onCleared; the test then expects both executors to terminate within a second.
        ImageProcessingViewModel viewModel = new ViewModelProvider(store, new ViewModelProvider.NewInstanceFactory()).get(ImageProcessingViewModel.class);
        store.clear();
        assertTrue(viewModel.workExecutor.awaitTermination(1, TimeUnit.SECONDS));
        assertTrue(viewModel.detectExecutor.awaitTermination(1, TimeUnit.SECONDS));
    }

    @Test
    public void fallsBackToTheLastLiveDetectionScaledToOrigin() throws Exception {
        ImageProcessingViewModel viewModel = new ImageProcessingViewModel();
        // Puts the model into DETECTING first, as during the live preview, so that this detection
        // on the 400x300 frame counts as the last live one.
        viewModel.state.setValue(ProcessState.DETECTING);
        assertTrue(viewModel.detectCorners(context, TestPictures.sheet(), 1.0f));
        // origin.jpg is twice the frame's size and shows no sheet.
        TestPictures.jpeg(TestPictures.grey(800, 600), new File(context.getCacheDir(), "origin.jpg"));
        viewModel.startCorrecting(context);
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> viewModel.getStateLiveData().getValue() != ProcessState.CORRECTING);
        // The correction still succeeds although detection on origin.jpg itself finds nothing.
        assertEquals(ProcessState.SUCCESS, viewModel.getStateLiveData().getValue());
        DetectionResult used = BaseApplication.getDetectionResult();
        // The frame's top-left corner (80,40) doubled gives (160,80), and its bottom-right corner
        // (310,260) gives (620,520); the test checks the x of one and the y of the other, within 8
        // pixels.
        assertEquals(160, used.corners.topLeft.x, 8);
        assertEquals(520, used.corners.bottomRight.y, 8);
    }
}
