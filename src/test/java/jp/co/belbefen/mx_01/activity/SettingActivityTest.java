/*
 * Tests the settings screen and the help and licence screens it opens. Settings is reached the way
 * the app reaches it, through a CameraActivity's setting button. open clicks a button, asserts
 * that the started intent names the expected class and builds that activity from the same intent.
 * The tests check that the JPEG or PDF choice is read from and written to shared preferences under
 * SP_KEY_FORMAT, that help and licences load bundled asset pages into their WebViews, and that
 * Done or the back key closes each screen.
 */
package jp.co.belbefen.mx_01.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.belbefen.mx_01.BaseApplication;
import jp.co.belbefen.mx_01.R;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @After
    public void tearDown() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The returned activity is built from the very intent the button started, so any extras it
     * carries reach the new screen.
     */
    private static <T extends Activity> T open(Activity from, int button, Class<T> type) {
        from.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static SettingActivity openSettings() {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        return open(camera, R.id.bt_setting, SettingActivity.class);
    }

    private static void back(Activity activity) {
        // Only the key-down is sent, straight to onKeyDown, without a key-up.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void formatIsShownKeptAndReadAgainAndDoneOrBackClose() {
        SettingActivity settings = openSettings();
        assertTrue(settings.btJPEG.isSelected());
        assertFalse(settings.btPDF.isSelected());
        settings.findViewById(R.id.bt_pdf).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.btPDF.isSelected());
        assertFalse(settings.btJPEG.isSelected());
        // The read defaults to 1, so the 2 can only come from the PDF tap being written.
        assertEquals(2, BaseApplication.getPreferences().getInt("SP_KEY_FORMAT", 1));
        settings.findViewById(R.id.bt_done).performClick();
        assertTrue(settings.isFinishing());

        SettingActivity again = openSettings();
        assertTrue(again.btPDF.isSelected());
        again.findViewById(R.id.bt_jpeg).performClick();
        // This time the default is 2, so the 1 proves that the JPEG tap was written.
        assertEquals(1, BaseApplication.getPreferences().getInt("SP_KEY_FORMAT", 2));
        back(again);
        assertTrue(again.isFinishing());
    }

    @Test
    public void helpLoadsTheBundledPageAndBackWalksItsHistoryThenCloses() throws Exception {
        HelpActivity help = open(openSettings(), R.id.bt_help, HelpActivity.class);
        assertEquals("file:///android_asset/help.html", shadowOf(help.webView).getLastLoadedUrl());
        // Opening the asset proves the page is bundled, and it is closed at once.
        help.getAssets().open("help.html").close();
        // A followed link: the host's WebView keeps no history of its own.
        shadowOf(help.webView).pushEntryToHistory("file:///android_asset/help.html");
        shadowOf(help.webView).pushEntryToHistory("file:///android_asset/help.html#saving");
        // The first back goes back in the page's history; only the second closes the screen.
        back(help);
        assertFalse(help.isFinishing());
        back(help);
        assertTrue(help.isFinishing());
    }

    @Test
    public void licencesShowTheBundledPageNamingEachLibraryAndBackCloses() throws Exception {
        LicenseActivity licence = open(openSettings(), R.id.bt_license, LicenseActivity.class);
        assertEquals("file:///android_asset/OpenSourceLicenses.html", shadowOf(licence.webView).getLastLoadedUrl());
        String page;
        try (InputStream in = licence.getAssets().open("OpenSourceLicenses.html")) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Each listed library name must appear in the licence page.
        for (String library : new String[] {"appcompat-v7", "Lifecycle", "Butter Knife", "metadata-extractor", "CameraView", "OpenCV"}) {
            assertTrue(library, page.contains(library));
        }
        back(licence);
        assertTrue(licence.isFinishing());
    }
}
