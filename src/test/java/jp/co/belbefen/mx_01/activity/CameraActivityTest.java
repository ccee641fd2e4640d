/*
 * Drives CameraActivity under Robolectric, with the system property cameraview.picture naming the
 * picture the camera gives: a sheet or a plain grey one. The tests cover live detection drawn on
 * FrameSurfaceView, auto and manual shutter, the mode and torch buttons, album picks through
 * AlbumProvider, and permission requests. Private fields are read by reflection, and waitFor idles
 * the main looper while work threads answer. State shared across tests, such as the property and
 * AlbumProvider.tellsPaths, is reset in tearDown.
 */
package jp.co.belbefen.mx_01.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.otaliastudios.cameraview.Flash;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import jp.co.belbefen.mx_01.AlbumProvider;
import jp.co.belbefen.mx_01.BaseApplication;
import jp.co.belbefen.mx_01.TestPictures;
import jp.co.belbefen.mx_01.dialog.MessageDialog;
import jp.co.belbefen.mx_01.view.FrameSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    private File sheet;
    private File grey;

    @Before
    public void setUp() throws Exception {
        // Both pictures are written fresh for each test; the sheet is the default, and a test
        // switches to grey by resetting the property.
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        sheet = TestPictures.jpeg(TestPictures.sheet(), new File(dir, "sheet.jpg"));
        grey = TestPictures.jpeg(TestPictures.grey(400, 300), new File(dir, "grey.jpg"));
        System.setProperty("cameraview.picture", sheet.getPath());
    }

    @After
    public void tearDown() {
        // Clearing the property and the provider flag keeps one test's setup out of the next; the
        // last idle lets work still posted to the main looper run.
        System.clearProperty("cameraview.picture");
        AlbumProvider.tellsPaths = true;
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    private static void setManualMode() {
        // false selects manual mode, so the activity waits for the shutter; commit writes the
        // value before the activity reads it.
        BaseApplication.getEditor().putBoolean("SP_KEY_MODE", false).commit();
    }

    /** Runs the main looper, letting the work threads answer, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 1000 rounds of a 5 ms sleep plus 10 ms of looper time, about 5 s of real
        // time, before the final assert fails.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /**
     * Destroys the view's surface and at once creates it again, as a quick pause and resume does,
     * and asserts that the first draw loop has ended and a new one runs.
     */
    public static void assertOneDrawThreadAfterTheSurfaceIsRecreated(View view) throws Exception {
        // Reads the private drawThread field by name, so renaming it in the view breaks this
        // helper.
        Field field = view.getClass().getDeclaredField("drawThread");
        field.setAccessible(true);
        Thread first = (Thread) field.get(view);
        ViewGroup parent = (ViewGroup) view.getParent();
        int index = parent.indexOfChild(view);
        parent.removeView(view);
        parent.addView(view, index);
        // The first loop must already be dead when addView returns, so the view has to end its old
        // thread while the surface is destroyed.
        assertFalse(first.isAlive());
        assertTrue(((Thread) field.get(view)).isAlive());
    }

    private static CameraActivity start() {
        return Robolectric.buildActivity(CameraActivity.class).setup().get();
    }

    /**
     * Reads a private FrameSurfaceView field of the activity's frameView by reflection.
     */
    private static Object frameField(CameraActivity activity, String name) throws Exception {
        Field field = FrameSurfaceView.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(activity.frameView);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertOpensDrawingWithCurrentJpg(CameraActivity activity) throws Exception {
        // The picture is processed off the main thread, so this polls until an activity is started
        // rather than checking at once.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(DrawingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The camera screen must finish itself when it hands over.
        assertTrue(activity.isFinishing());
        BitmapFactory.Options current = new BitmapFactory.Options();
        BitmapFactory.decodeFile(new File(activity.getCacheDir(), "current.jpg").getPath(), current);
        // 251 by 201 are the lengths of the sheet's top and left edges in TestPictures.sheet(),
        // within 3 pixels.
        assertEquals(251, current.outWidth, 3);
        assertEquals(201, current.outHeight, 3);
    }

    private static AlertDialog messageDialog() {
        // Takes the latest dialog shown in the test, so it must be called only after the dialog
        // under test has appeared.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return (AlertDialog) dialog;
    }

    @Test
    public void liveDetectionDrawsTheQuadrangleInViewPixelsAndClearsItWithoutASheet() throws Exception {
        grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        setManualMode();
        CameraActivity activity = start();
        waitFor(() -> {
            try {
                // showShape turns true once a detected quadrangle is drawn; a reflection failure
                // ends the test as an assertion error.
                return (Boolean) frameField(activity, "showShape");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The 400x300 picture is decoded at 200x150 and shown 320 pixels wide: 1.6 view pixels
        // for each frame pixel, so the sheet's bottom-right corner (155,130) is near (248,208)
        // and its top-left one (40,20) near (64,32).
        Point a = (Point) frameField(activity, "pointA");
        assertEquals(248, a.x, 8);
        assertEquals(208, a.y, 8);
        // The outline runs A-B-C-D round the sheet: bottom-right, bottom-left, top-left, top-right.
        Point c = (Point) frameField(activity, "pointC");
        assertEquals(64, c.x, 8);
        assertEquals(32, c.y, 8);
        // D is the top-right corner (330,60), halved to (165,30) and scaled by 1.6 to (264,48).
        Point d = (Point) frameField(activity, "pointD");
        assertEquals(264, d.x, 8);
        assertEquals(48, d.y, 8);

        // From now on the camera gives the grey picture, and the test waits for the drawn shape to
        // be cleared.
        System.setProperty("cameraview.picture", grey.getPath());
        waitFor(() -> {
            try {
                return !(Boolean) frameField(activity, "showShape");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertOneDrawThreadAfterTheSurfaceIsRecreated(activity.frameView);
    }

    @Test
    public void autoModeTakesThePictureAfterFiveDetections() throws Exception {
        grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CameraActivity activity = start();
        // No click: in the default auto mode the activity takes the picture by itself once it has
        // detected the sheet enough times.
        assertOpensDrawingWithCurrentJpg(activity);
    }

    @Test
    public void shutterInManualModeOpensTheDrawingScreen() throws Exception {
        grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        setManualMode();
        CameraActivity activity = start();
        // Waits for cameraStarted so that the click reaches a running camera.
        waitFor(() -> activity.cameraStarted);
        click(activity, jp.co.belbefen.mx_01.R.id.bt_shutter);
        assertOpensDrawingWithCurrentJpg(activity);
    }

    @Test
    public void shutterWithoutASheetShowsTheErrorAndOkBringsThePreviewBack() throws Exception {
        grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        setManualMode();
        System.setProperty("cameraview.picture", grey.getPath());
        CameraActivity activity = start();
        waitFor(() -> activity.cameraStarted);
        click(activity, jp.co.belbefen.mx_01.R.id.bt_shutter);
        // The error is shown through the same permissionDialog field as the permission message, so
        // its being set marks the dialog as shown.
        waitFor(() -> activity.permissionDialog != null);
        // While the dialog is up, the blocking view covers the screen and no activity has been
        // started.
        assertEquals(View.VISIBLE, activity.blockingView.getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());

        messageDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing OK hides the blocking view, shows the live camera view again in place of the
        // image view, and restarts detection with the camera running.
        assertEquals(View.GONE, activity.blockingView.getVisibility());
        assertEquals(View.VISIBLE, activity.cameraView.getVisibility());
        assertEquals(View.GONE, activity.imageView.getVisibility());
        waitFor(() -> activity.viewModel.isDetecting());
        assertTrue(activity.cameraView.isStarted());
    }

    @Test
    public void modeButtonSwapsAutoAndManualAndIsKeptForTheNextStart() {
        grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CameraActivity activity = start();
        assertEquals(View.VISIBLE, activity.tvAuto.getVisibility());
        click(activity, jp.co.belbefen.mx_01.R.id.bt_mode);
        assertEquals(View.GONE, activity.tvAuto.getVisibility());
        assertEquals(View.VISIBLE, activity.tvManual.getVisibility());
        // The preference stores false for manual mode, and the second start reads it and opens in
        // manual mode.
        assertFalse(BaseApplication.getPreferences().getBoolean("SP_KEY_MODE", true));

        CameraActivity next = start();
        assertEquals(View.VISIBLE, next.tvManual.getVisibility());
        assertEquals(View.GONE, next.tvAuto.getVisibility());
    }

    @Test
    public void lightButtonTogglesTheTorchWhichIsOffAfterStopAndBackFromSavedState() {
        grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        setManualMode();
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class).setup();
        CameraActivity activity = controller.get();
        // Clicks go off, torch, off, torch; the third click leaves the torch on when the state is
        // saved.
        click(activity, jp.co.belbefen.mx_01.R.id.bt_light);
        assertEquals(Flash.TORCH, activity.cameraView.getFlash());
        assertEquals(View.VISIBLE, activity.bt_light_on.getVisibility());
        click(activity, jp.co.belbefen.mx_01.R.id.bt_light);
        assertEquals(Flash.OFF, activity.cameraView.getFlash());
        assertEquals(View.VISIBLE, activity.bt_light_off.getVisibility());
        click(activity, jp.co.belbefen.mx_01.R.id.bt_light);
        Bundle saved = new Bundle();
        // Stopping turns the flash off, but the saved state keeps the torch, so the activity
        // restored from it lights the torch again.
        controller.saveInstanceState(saved).pause().stop();
        assertEquals(Flash.OFF, activity.cameraView.getFlash());

        CameraActivity restored = Robolectric.buildActivity(CameraActivity.class).setup(saved).get();
        assertEquals(Flash.TORCH, restored.cameraView.getFlash());
    }

    /**
     * Picks the picture in the album as a user does: after the camera has opened and re-applied
     * the state, 250 ms on. Gives the picker's intent.
     */
    private static ShadowActivity.IntentForResult pick(CameraActivity activity, Uri picture) {
        // 300 ms leaves 50 ms of margin past the point at which the camera has re-applied its
        // state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        click(activity, jp.co.belbefen.mx_01.R.id.bt_album);
        // The picker is recorded both as a result request and as a plain start; draining the plain
        // queue keeps later checks for the next started activity from seeing the picker.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).getNextStartedActivity();
        // Answers the picker with the picture's URI as an OK result, as the album would.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picture));
        return picker;
    }

    @Test
    public void albumPickGoesThroughToTheDrawingScreenAndAnEmptyPickToTheErrorDialog() throws Exception {
        grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        setManualMode();
        Robolectric.setupContentProvider(AlbumProvider.class, "test.album");
        AlbumProvider.file = sheet;
        AlbumProvider.size = sheet.length();
        CameraActivity activity = start();
        ShadowActivity.IntentForResult picker = pick(activity, AlbumProvider.PICTURE);
        // The test expects request code 1004 and a picker that wraps an ACTION_OPEN_DOCUMENT
        // intent for JPEG pictures in EXTRA_INTENT.
        assertEquals(1004, picker.requestCode);
        Intent open = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        assertEquals("image/jpeg", open.getType());
        assertOpensDrawingWithCurrentJpg(activity);
        // Every cursor the provider handed out must have been closed by the activity.
        for (Cursor cursor : AlbumProvider.cursors) {
            assertTrue(cursor.isClosed());
        }

        // A size of 0 makes the same file read as empty, which must end in the error dialog and no
        // hand-over.
        AlbumProvider.size = 0;
        CameraActivity empty = start();
        pick(empty, AlbumProvider.PICTURE);
        waitFor(() -> empty.permissionDialog != null);
        assertEquals(View.VISIBLE, empty.blockingView.getVisibility());
        assertNull(shadowOf(empty).getNextStartedActivity());
    }

    @Test
    public void albumPickFromDownloadsFindsTheFileByNameAndAPickWithoutAPathEndsInTheErrorDialog() throws Exception {
        grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        setManualMode();
        String downloads = "com.android.providers.downloads.documents";
        // Registering the provider under the downloads authority, and resolving that authority as
        // a documents provider, makes the URI built below a downloads document.
        Robolectric.setupContentProvider(AlbumProvider.class, downloads);
        ResolveInfo documents = new ResolveInfo();
        documents.providerInfo = new ProviderInfo();
        documents.providerInfo.authority = downloads;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), documents);
        // The file is put under Download with the same name the provider reports, so the activity
        // can find it by its display name.
        File download = new File(Environment.getExternalStorageDirectory(), "Download/sheet.jpg");
        download.getParentFile().mkdirs();
        Files.copy(sheet.toPath(), download.toPath());
        AlbumProvider.file = download;
        AlbumProvider.size = download.length();
        // Newer systems give downloads ids that are not numbers.
        CameraActivity activity = start();
        pick(activity, DocumentsContract.buildDocumentUri(downloads, "msf:12"));
        assertOpensDrawingWithCurrentJpg(activity);

        Robolectric.setupContentProvider(AlbumProvider.class, "test.album");
        // With tellsPaths false every _data query returns no cursor, so the activity gets no path
        // and must show the error instead of handing over.
        AlbumProvider.tellsPaths = false;
        CameraActivity pathless = start();
        pick(pathless, AlbumProvider.PICTURE);
        waitFor(() -> pathless.permissionDialog != null);
        assertNull(shadowOf(pathless).getNextStartedActivity());
    }

    @Test
    public void missingPermissionsAreAskedForAndARefusalNamesWhatIsMissing() {
        CameraActivity asking = start();
        // Without grants the activity asks for permissions under request code 1001 and leaves the
        // camera stopped.
        assertEquals(1001, shadowOf(asking).getLastRequestedPermission().requestCode);
        assertFalse(asking.cameraView.isStarted());

        // Once the rationale flag is set, the activity treats the permissions as refused and shows
        // its dialog instead of asking.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        CameraActivity refused = start();
        MessageDialog dialog = refused.permissionDialog;
        assertNotNull(dialog);
        assertEquals(View.VISIBLE, refused.blockingView.getVisibility());
        // The message lists each missing permission on its own line, camera first and then
        // storage.
        String message = refused.getString(jp.co.belbefen.mx_01.R.string.ERROR_PERMISSION_CAMERA) + "\n"
                + refused.getString(jp.co.belbefen.mx_01.R.string.ERROR_PERMISSION_STORAGE);
        assertEquals(message, ((TextView) messageDialog().findViewById(android.R.id.message)).getText().toString());
        messageDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, refused.blockingView.getVisibility());
        // OK clears both the blocking view and the flag that records that the permission error is
        // shown.
        assertFalse(refused.permissionErrorShown);
    }
}
