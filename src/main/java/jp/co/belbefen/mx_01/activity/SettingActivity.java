/*
 * Settings screen that picks the output format, stored as an int under SP_KEY_FORMAT: 1 for JPEG,
 * 2 for PDF. On create it binds views, reads the saved value (default 1) and marks the matching
 * button as selected. Below KitKat both buttons are disabled, and 1 is forced and saved. Help and
 * License open their own activities; Done and Back finish this one.
 */
package jp.co.belbefen.mx_01.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.widget.ImageView;

import butterknife.ButterKnife;

import jp.co.belbefen.mx_01.BaseApplication;
import jp.co.belbefen.mx_01.R;
import jp.co.belbefen.cropper.util.Logger;

public class SettingActivity extends AppCompatActivity {
    private SharedPreferences preferences;

    ImageView btJPEG;
    ImageView btPDF;

    /**
     * Writes through the application-wide editor with commit, which blocks until the value is
     * written and returns only then.
     */
    private void saveFormat(int format) {
        Logger.log("saveFormat");
        SharedPreferences.Editor edit = BaseApplication.getEditor();
        edit.putInt("SP_KEY_FORMAT", format);
        edit.commit();
    }

    private void updateFormatSelection(int format) {
        // Any value other than 1 selects the PDF button, including 2 or an unexpected stored
        // number.
        if (format == 1) {
            btJPEG.setSelected(true);
            btPDF.setSelected(false);
        } else {
            btJPEG.setSelected(false);
            btPDF.setSelected(true);
        }
    }

    private void backToCamera() {
        Logger.log("backToCamera");
        // アクト終了
        SettingActivity.this.finish();
    }

    private void openHelp() {
        Logger.log("goToHelp");
        Intent i = new Intent(SettingActivity.this, HelpActivity.class);
        startActivity(i);
    }

    private void openLicense() {
        Logger.log("goToLicense");
        Intent i = new Intent(SettingActivity.this, LicenseActivity.class);
        startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // ライブラリ組み込み部分：button bindを初期化
        ButterKnife.bind(this);
        // 共有保存の読み込み
        preferences = BaseApplication.getPreferences();
        initFormatState();
    }

    private void initFormatState() {
        // Below KitKat the saved value is overwritten with 1, so later reads see JPEG even if 2
        // was stored before.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            btJPEG.setEnabled(true);
            btPDF.setEnabled(true);
            // When nothing is stored yet, the default of 1 selects JPEG.
            int format = preferences.getInt("SP_KEY_FORMAT", 1);
            updateFormatSelection(format);
        } else { // Android 4.3 or earlier: JPEG only
            btJPEG.setEnabled(false);
            btPDF.setEnabled(false);
            updateFormatSelection(1);
            saveFormat(1);
        }
    }

    void onClickDone() {
        backToCamera();
    }

    void onClickHelp() {
        openHelp();
    }

    void onClickJPEG() {
        updateFormatSelection(1);
        saveFormat(1);
    }

    void onClickLicense() {
        openLicense();
    }

    void onClickPDF() {
        updateFormatSelection(2);
        saveFormat(2);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity directly and skips super.onKeyDown. Every other key goes to
        // the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                backToCamera();
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
