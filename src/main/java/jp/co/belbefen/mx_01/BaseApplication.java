/*
 * Keeps one static handle to the running application, set in onCreate. Static helpers use it to
 * reach the default shared preferences without a Context, and it holds one process-wide detection
 * result.
 */
package jp.co.belbefen.mx_01;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import jp.co.belbefen.mx_01.CvImgLib.DetectionResult;

/**
 * Holds the app-wide preferences and the detection that the last correction used, so the editor
 * can correct the same picture again.
 */
public class BaseApplication extends Application {
    private static BaseApplication instance;
    private static DetectionResult detectionResult;

    @Override
    public void onCreate() {
        super.onCreate();
        // getPreferences and getEditor rely on this handle, which is set only here.
        instance = this;
    }

    public static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(instance);
    }

    public static SharedPreferences.Editor getEditor() {
        return getPreferences().edit();
    }

    public static DetectionResult getDetectionResult() {
        return detectionResult;
    }

    /**
     * Every screen in the process sees the same value, and a later call replaces it.
     */
    public static void setDetectionResult(DetectionResult result) {
        detectionResult = result;
    }
}
