/*
 * Runs the camera screen: it shows a live 4:3 preview, checks camera and storage permissions, and
 * drives a capture loop in which most processing-state changes from the activity-scoped view model
 * lead to another capture. In automatic mode, a count of five DETECTED states calls the shutter
 * handler, which makes the next capture a full picture instead of a snapshot. On SUCCESS, the
 * drawing screen opens and this one finishes. UI work is posted to one main-looper handler through
 * small runnables that each take this activity. Flags such as shutterPressed, captureInProgress,
 * cameraStarted and resumed are shared across these paths, and prepareCameraView resets the
 * capture flags before each camera start.
 */
package jp.co.belbefen.mx_01.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.SizeSelector;
import com.otaliastudios.cameraview.SizeSelectors;
import com.otaliastudios.cameraview.Flash;
import com.otaliastudios.cameraview.Gesture;
import com.otaliastudios.cameraview.GestureAction;

import java.util.ArrayList;
import java.util.List;

import jp.co.belbefen.mx_01.BaseApplication;
import jp.co.belbefen.mx_01.PermissionCodes;
import jp.co.belbefen.mx_01.R;
import jp.co.belbefen.mx_01.dialog.MessageDialog;
import jp.co.belbefen.mx_01.dialog.ProgressDialogFragment;
import jp.co.belbefen.cropper.util.Logger;
import jp.co.belbefen.cropper.util.PermissionUtils;
import jp.co.belbefen.cropper.util.ViewUtils;
import jp.co.belbefen.mx_01.view.FrameSurfaceView;
import jp.co.belbefen.imageprocessing.viewmodel.ImageProcessingViewModel;
import jp.co.belbefen.imageprocessing.viewmodel.ProcessState;

/**
 * カメラ画面
 */
@SuppressWarnings("deprecation")
public class CameraActivity extends AppCompatActivity {
	// TAG
	public static final String TAG = "CameraActivity";
	// プリファレンス
	private SharedPreferences preferences;
	// ブロックView
	@BindView(R.id.layout_blocking) RelativeLayout blockingView;
	// ツールバー
	@BindView(R.id.toolbar) RelativeLayout toolbar;
	// ライトON
	@BindView(R.id.bt_light_on) ImageView bt_light_on;
	// ライトOFF
	@BindView(R.id.bt_light_off) ImageView bt_light_off;
	// 自動モード
	@BindView(R.id.tv_auto) TextView tvAuto;
	// 手動モード
	@BindView(R.id.tv_manual) TextView tvManual;
	// CameraViewコントロール
	@BindView(R.id.cameraView) CameraView cameraView;
	// キャプチャ画像表示View
	@BindView(R.id.imageView) ImageView imageView;
	// 枠表示 View
	@BindView(R.id.frameView) FrameSurfaceView frameView;
	// カメラプレビュー
	@BindView(R.id.preview) FrameLayout preview;
	// コンテキスト
	Context context;
	// ViewModel
	ImageProcessingViewModel viewModel;
	// 処理状態監視オブジェクト
	private Observer<ProcessState> processingObserver;
	// 処理中ダイアログ
	ProgressDialogFragment processingDialog;
	// パーミッション確認ダイアログ
	MessageDialog permissionDialog;
	// カメライベントリスナー
	private CameraListener cameraListener;
	// イメージ処理ハンドラ
	private Handler handler;
	// スクリーンサイズ
	int screenWidth;
	int screenHeight;
	/**
	 * Halves use integer division, so a width of 1081 gives 540; halfMaxSize keeps the larger of
	 * the two halves.
	 */
	int halfWidth;
	int halfHeight;
	// 半分サイズの大きい方
	int halfMaxSize;
	// シャッターカウント
	private int shutterCount = 0;
	// 再開フラグ
	boolean resumed = false;
	// カメラ開始フラッグ
	boolean cameraStarted = false;
	// シャッターモード
	private boolean autoMode = true;
	// シャッター状態
	private boolean shutterPressed = false;
	// 撮影画像をキャプチャする
	boolean capturePicture = false;
	// キャプチャ中か?
	boolean captureInProgress = false;
	// スナップショットを使用するか?
	boolean useSnapshot = false;
	// ライト状態フラッグ(0:OFF, 1:ON)
	private int lightState = 0;
	// 補正処理自動リトライするか
	private boolean retryPending = false;
	// 画面方向
	int orientation = 0;
	// パーミッションエラー画面表示状態
	boolean permissionErrorShown = false;
	// カメラへのアクセスが許可されているかどうか
	boolean cameraPermitted = false;
	// ストレージへのアクセスが許可されているかどうか
	boolean storagePermitted = false;
	// Surfaceの回転値
	int rotationDegrees = 0;

	/**
	 * アルバムクリック処理
	 */
	@OnClick(R.id.bt_album)
	void onClickAlbum() {
		// Ignored while a shutter press is pending or the view model is busy, so the gallery
		// cannot open in the middle of a capture; when storage is already granted, the check below
		// opens the gallery straight away.
		Logger.log(TAG + ":onClickAlbum");
		if (shutterPressed || viewModel.isBusy()) {
			return;
		}
        // 選択前に一度リクエストパーミッションを行う
		requestStoragePermission();
	}

	/**
	 * ライトクリック処理
	 */
	@OnClick(R.id.bt_light)
	void onClickLight() {
		// Switches the torch and which of the two light icons is visible.
		Logger.log(TAG + ":onClickLight");
		toggleLight();
	}

	/**
	 * モードクリック処理
	 */
	@OnClick(R.id.bt_mode)
	void onClickMode() {
		Logger.log("onClickMode");
		if (shutterPressed || viewModel.isBusy()) {
			return;
		}

		// Switching mode restarts the automatic shutter count, so five new detections are needed
		// after returning to automatic mode.
		autoMode = !autoMode;
		shutterCount = 0;
		updateModeViews();

		// Saved under the same key that setupViews reads, so the chosen mode survives restarts;
		// commit writes synchronously on the calling thread.
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("SP_KEY_MODE", autoMode);
		editor.commit();
	}

	/**
	 * 設定クリック処理
	 */
	@OnClick(R.id.bt_setting)
	void onClickSetting() {
		Logger.log("onClickSetting");
		// Blocked for the same reason as the other buttons, so settings cannot open mid-capture.
		if (shutterPressed || viewModel.isBusy()) {
			return;
		}

		Intent intent = new Intent(this, SettingActivity.class);
		startActivity(intent);
	}

	/**
	 * シャッタークリック処理
	 */
	@OnClick(R.id.bt_shutter)
	void onClickShutter() {
		Logger.log(TAG + ":onClickShutter");
		// The same guard also turns the automatic call from handleProcessingStatus into a no-op
		// once the shutter is pressed or while processing runs.
		if (shutterPressed || viewModel.isBusy()) {
			return;
		}
		requestPermissionsForShutter();
	}

	/**
	 * 生成時処理
	 * @param savedInstanceState 保存されたインスタンスステート
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.log("onCreate");
		setContentView(R.layout.activity_camera);
		hideSystemUi();
		// Binding must come before setupViews, which reads and changes the bound views.
		ButterKnife.bind(this);
		context = this;
		preferences = BaseApplication.getPreferences();
		resumed = false;

		setupViews();

		// The view model is scoped to this activity, so it outlives configuration changes; its
		// current state is replayed in onResume.
		viewModel = ViewModelProviders.of(this).get(ImageProcessingViewModel.class);
		processingObserver = new ProcessStateObserver(this);
		// Observing with this activity as owner ties delivery of state changes to its lifecycle.
		viewModel.getStateLiveData().observe(this, processingObserver);
		cameraView.setPlaySounds(false);
		// A tap on the preview focuses the camera rather than capturing.
		cameraView.mapGesture(Gesture.TAP, GestureAction.FOCUS);
		// The listener is created once here but attached only in startCamera and detached in
		// stopCamera, so camera callbacks arrive only between those calls.
		cameraListener = new CameraEventListener(this);
	}

	/**
	 * 画面レイアウトを初期化する
	 */
	private void setupViews() {
		Logger.log("setupViews");
		// シャッターモード(保存されていない場合、規定値の自動を設定)
		autoMode = preferences.getBoolean("SP_KEY_MODE", true);
		updateModeViews();

		// ブロッキングViewを非表示にする
		blockingView.setVisibility(View.GONE);
		// キャプチャ画像表示用UIを表示する
		imageView.setVisibility(View.VISIBLE);
	}

	/**
	 * 廃棄時処理
	 */
	@Override
	protected void onDestroy() {
		Logger.log("onDestroy");
		// Observers are removed and views released before super; after this, cameraView and
		// frameView are null and must not be used.
		viewModel.getStateLiveData().removeObservers(this);
		processingDialog = null;
		permissionDialog = null;

		cameraView.destroy();
		cameraView = null;
		frameView = null;
		super.onDestroy();
	}

	/**
	 * キー押下イベント処理
	 * @param keyCode キーコード
	 * @param event キーイベント
	 * @return true : イベントを消費済み false : イベントを消費していない
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back closes the screen only when the view model is neither busy nor in error and no
			// permission error is showing; in every case false is returned and super is not
			// reached.
			if (!viewModel.isBusy() && !viewModel.isError() && !permissionErrorShown) {
                // ビジーまたはエラー画面表示中でなければ画面を閉じる
                finish();
			}
            // Backキーのイベントはここで止める
            return false;
            default:
        }
        // All other keys get the default handling.
        return super.onKeyDown(keyCode, event);
    }

	/**
	 * インテント送信時処理
	 * @param intent インテント
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		Logger.log("onNewIntent");
		super.onNewIntent(intent);
	}

	/**
	 * ポーズ時処理
	 */
	@Override
	protected void onPause() {
		Logger.log("onPause");
		// Clearing resumed first makes later state callbacks skip preview, retry and detection
		// work while paused.
		resumed = false;
		stopCamera();

		// パーミッションエラー画面を閉じる
		if (permissionDialog != null) {
			// Open dialogs are dismissed and their references dropped, so later code creates fresh
			// ones instead of reusing stale ones.
			permissionDialog.dismiss();
			permissionDialog = null;
		}
		// 処理中表示を閉じる
		if (processingDialog != null) {
			processingDialog.dismiss();
			processingDialog = null;
		}

		// The blocking overlay is hidden so it does not remain when the screen comes back.
		blockingView.setVisibility(View.GONE);

		super.onPause();
	}

	/**
	 * パーミッションリクエスト処理
	 * @param requestCode リクエストコード
	 * @param permissions パーミッション一覧
	 * @param grantResults 許可状態
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		// Code 1000 comes from the shutter request and 1002 from the album request; any other code
		// is ignored here.
		switch (requestCode) {
            case 1000:
                if (PermissionUtils.isGranted(grantResults)) {
                    Logger.log("GRANTED: CAMERA AND STORAGE");
                    if (cameraStarted) {
                        Logger.log("OPENED");
                        // After a grant, the camera start runnable is posted with a 250 ms delay,
                        // and only when cameraStarted is already set.
                        getHandler().postDelayed(new CameraStartRunnable(this),
                                250);
                    } else {
                        Logger.log("NOT OPENED");
                    }
                    return;
                }
                Logger.log("NOT GRANTED: CAMEAR AND STORAGE");
                break;
            case 1002:
                if (PermissionUtils.isGranted(grantResults)) {
                    Logger.log("GRANTED: STORAGE");
                    getHandler().post(new CameraOpenRunnable(this));
                } else {
                    Logger.log("NOT GRANTED: STORAGE");
                }
                break;
            default:
                break;
        }
	}

	/**
	 * 画面情報回復時処理
	 * @param bundle 保持データ
	 */
	@Override
	public void onRestoreInstanceState(Bundle bundle) {
		Logger.log("onRestoreInstanceState");
		// Reads the value written by onSaveInstanceState; 1 means the torch was on.
		lightState = bundle.getInt("isLighting");
		if (lightState == 1) {
			// The torch and icons are applied again, because the recreated views start with the
			// light off.
			turnOnLight();
		}
	}

	/**
	 * レジューム時処理
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Logger.log("onResume");
		// resumed gates the preview, retry and detection handling in handleProcessingStatus.
		resumed = true;
		lockOrientation();
		// The real size includes the system bar area; for 1080x1920, the halves are 540 and 960,
		// and halfMaxSize is 960.
		Point realSize = ViewUtils.getRealScreenSize(this);
		Logger.log("SCREEN:" + realSize.x + ", " + realSize.y);
		screenWidth = realSize.x;
		screenHeight = realSize.y;
		halfWidth = screenWidth / 2;
		halfHeight = screenHeight / 2;
		halfMaxSize = halfHeight;
		if (halfWidth > halfMaxSize) {
			halfMaxSize = halfWidth;
		}
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The rotation in degrees is used by configurePictureSize, which runs later through
		// requestPermissionsOnStart, so this must be set first.
		switch (display.getRotation()) {
			case Surface.ROTATION_90:
				rotationDegrees = 90;
				break;
			case Surface.ROTATION_180:
				rotationDegrees = 180;
				break;
			case Surface.ROTATION_270:
				rotationDegrees = 270;
				break;
			case Surface.ROTATION_0:
			default:
				rotationDegrees = 0;
				break;
		}
		hideSystemUi();
		updatePreviewSize();
		// Starts the camera when permitted; it relies on the size and rotation fields computed
		// above.
		requestPermissionsOnStart();
		// Replays the current state so the progress dialog and orientation match work still
		// running from before the pause; a null value falls to the last branch, which hides
		// progress and lets the screen rotate.
		handleProcessingProgress(viewModel.getStateLiveData().getValue());
	}

	/**
	 * 画面情報保存時処理
	 * @param bundle 保持データ
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		Logger.log("onSaveInstanceState");
		// Only the light state is kept across recreation.
		bundle.putInt("isLighting", lightState);
	}

	/**
	 * 開始時処理
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Logger.log("onStart");
	}

	/**
	 * 停止時処理
	 */
	@Override
	protected void onStop() {
		super.onStop();
		Logger.log("onStop");
		// The torch is switched off whenever the screen stops, and lightState becomes 0.
		turnOffLight();
	}

	/**
	 * カメラを開始する
	 */
	private void startCamera() {
		Logger.log("startCamera");
		// Resets capture flags and views before the camera starts, so no shutter state from an
		// earlier session carries over.
		prepareCameraView();
		// Attached here and removed in stopCamera, so every start is paired with a stop.
		cameraView.addCameraListener(cameraListener);
		cameraView.start();

		// When the view model already holds an image ready to correct, the captured image is shown
		// instead of waiting for a new detection.
		if (viewModel.isReadyToCorrect()) {
			// 補正の準備ができている場合、プレビューを表示する
			startPreview();
		}
	}

	/**
	 * プレビュー表示を開始する
	 */
	private void startPreview() {
		Logger.log("startPreview");
		// Posting to the main-looper handler makes the work run on the UI thread, even when it is
		// called from another thread.
		getHandler().post(new ShowCapturedImageRunnable(this));
	}

	/**
	 * カメラを停止する
	 */
	final void stopCamera() {
		Logger.log("stopCamera");
		cameraView.removeCameraListener(cameraListener);
		cameraView.stop();
	}

	/**
	 * ライト消灯
	 */
	final void turnOffLight() {
		Logger.log(TAG + ":turnoffLight");
		// Icons and flash change together, so lightState always matches the visible icon: 0 shows
		// the off icon and 1 the on icon.
		bt_light_off.setVisibility(View.VISIBLE);
		bt_light_on.setVisibility(View.GONE);
		cameraView.setFlash(Flash.OFF);
		lightState = 0;
	}

	/**
	 * ライトの切り替え
	 */
	private void toggleLight() {
		Logger.log(TAG + ":toggleLight");
		// Any value other than 1 counts as off, so toggling from it turns the light on.
		if (lightState == 1) {
			// 点いている場合は消す
			turnOffLight();
		} else {
			// 点いていない場合は点ける
			turnOnLight();
		}
	}

	/**
	 * ライト点灯
	 */
	private void turnOnLight() {
		Logger.log(TAG + ":turnonLight");
		bt_light_off.setVisibility(View.GONE);
		bt_light_on.setVisibility(View.VISIBLE);
		// TORCH keeps the flash lit continuously while the preview runs.
		cameraView.setFlash(Flash.TORCH);
		lightState = 1;
	}

	/**
	 * 画面の向きを端末のセンサーに合わせる
	 */
	private void lockOrientation() {
		// Sensor orientation lets the screen follow the device; unlockOrientation is the method
		// that fixes it in place.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}

	/**
	 * パーミッションエラーを表示する
	 * @param hasCamera カメラが許可されているか
	 * @param hasStorage ストレージが許可されているか
	 */
	private void showPermissionError(boolean hasCamera, boolean hasStorage) {
		Logger.log("showErrorPermissions");
		// Nothing happens when both permissions are granted.
		if (!hasCamera || !hasStorage) {
			// While this is set, the back key no longer closes the screen.
			permissionErrorShown = true;
			// An earlier dialog is dismissed first, so only one shows at a time.
			if (permissionDialog != null) {
				permissionDialog.dismiss();
				permissionDialog = null;
			}
			// When both are missing, the message is the camera text, a newline, then the storage
			// text; when only one is missing, it is that single text.
			StringBuffer sb = new StringBuffer();
			if (!hasCamera) {
				sb.append(getString(R.string.ERROR_PERMISSION_CAMERA));
			}
			if (!hasStorage) {
				if (!hasCamera) {
					sb.append("\n");
				}
				sb.append(getString(R.string.ERROR_PERMISSION_STORAGE));
			}
			permissionDialog = MessageDialog.newInstance(null, sb.toString());
			permissionDialog.setListener(new DialogDismissCallback(this));
			// The blocking view covers the screen while the dialog is up; the dismiss callback
			// receives this activity.
			blockingView.setVisibility(View.VISIBLE);
			permissionDialog.show(this.getSupportFragmentManager(), MessageDialog.TAG);
		}
	}

	/**
	 * 処理状態に合わせてプログレス表示と画面の向きを切り替える
	 * @param state 処理状態
	 */
	void handleProcessingProgress(ProcessState state) {
		Logger.log("onImageProcessingProgressBar");
		// Three groups: active processing fixes the orientation and shows progress; a finished or
		// failed result fixes it and hides progress; anything else, including null and the
		// detection states, lets it rotate and hides progress.
		if (state == ProcessState.PREPARING
				|| state == ProcessState.PREPARED
				|| state == ProcessState.CORRECTING) {
			unlockOrientation();
			showProgressBar();
		} else if (state == ProcessState.SUCCESS
				|| state == ProcessState.ERROR_PREPARING
				|| state == ProcessState.ERROR_CORRECTING) {
			unlockOrientation();
			hideProgressBar();
		} else {
			lockOrientation();
			hideProgressBar();
		}
	}

	/**
	 * 処理状態が変化した時の処理
	 * @param state 処理状態
	 */
	void handleProcessingStatus(ProcessState state) {
		Logger.log("onImageProcessingStatusChanged:" + state);
		// Exactly one error that follows an automatic camera restart is skipped, so a second error
		// dialog does not interrupt the retry.
		if ((state == ProcessState.ERROR_CORRECTING ||
				state == ProcessState.ERROR_PREPARING) && retryPending) {
			// 自動リトライ処理中の場合、ここではリトライ処理は割り込ませない
			retryPending = false;
			return;
		}
		// Every other state clears the flag, so only the very next error can be skipped.
		retryPending = false;

		// Null or INIT without a shutter press goes to the else branch and only starts a capture,
		// which begins the detection loop.
		if (shutterPressed || (state != null && state != ProcessState.INIT)) {
			if (state == ProcessState.PREPARED
					|| state == ProcessState.CORRECTING) {
				if (resumed) {
					startPreview();
				}
				return;
			}

			if (state == ProcessState.SUCCESS) {
				openDrawing();
				return;
			}

			// While paused, this block is skipped, and the ERROR_DETECTING check further down
			// returns, so nothing runs.
			if ((state == ProcessState.ERROR_PREPARING
					|| state == ProcessState.ERROR_CORRECTING) && resumed) {
				// 自動リトライ処理
				if (!cameraView.isStarted()) {
					// カメラが開始していない場合は、再度カメラを開始する
					startCamera();
					// リトライ処理実行フラッグを立てる
					retryPending = true;
				}
				showProcessingError();
				return;
			}

			// In automatic mode, detections one to four only draw the frame and capture again; the
			// fifth calls onClickShutter, and pressShutter then starts a full-picture capture
			// itself, so once that has started, the captureImage call below returns early because
			// captureInProgress is set.
			if (state == ProcessState.DETECTED && resumed) {
				drawFrame();
				if (autoMode) {
					// シャッターカウントを5までカウントする
					shutterCount++;
					if (shutterCount >= 5) {
						// 自動撮影モードでシャッター押下処理を実行する
						onClickShutter();
					}
				}
				captureImage();
				return;
			}

			// Apart from ERROR_DETECTING while resumed, every remaining state, and any state while
			// paused, returns here without capturing.
			if (state != ProcessState.ERROR_DETECTING || !resumed) {
				return;
			}
			// エラーは表示しないで、シャッターカウントをリセットする
			resetFrame();
			shutterCount = 0;
		} else {
			Logger.log("START: captureImage");
		}
		captureImage();
	}

	/**
	 * 画像を取り込む
	 */
	private void captureImage() {
		Logger.log("captureImage");
		// A capture runs only when the view model is idle, no capture is in progress, and the
		// camera is started in the view and marked by cameraStarted; otherwise nothing happens and
		// no flag changes.
		if (viewModel.isBusy()) {
			// 処理中の場合、ここでの画像取り込みは実施しない
			Logger.log("now processing");
			return;
		}
		if (captureInProgress) {
			// キャプチャ中の場合、ここでの画像取り込みは実施しない
			Logger.log("now capturing");
			return;
		}
		if (cameraView != null && cameraView.isStarted() && cameraStarted) {
			// Set before the capture begins; among the methods here, only prepareCameraView clears
			// it.
			captureInProgress = true;
			// A pressed shutter takes a full picture unless useSnapshot is set, and every other
			// capture is a preview snapshot; capturePicture records which kind was requested.
			if (shutterPressed && !useSnapshot) {
				capturePicture = true;
				Logger.log("start capturePicture");
				cameraView.capturePicture();
			} else {
				capturePicture = false;
				Logger.log("start captureSnapshot");
				cameraView.captureSnapshot();
			}
		}
	}

	/**
	 * シャッター押下時処理
	 */
	final void pressShutter() {
		Logger.log("pressShutter");
		// Further presses are ignored until prepareCameraView clears the flag.
		if (shutterPressed) {
			return;
		}
		shutterPressed = true;
		captureImage();
	}

	/**
	 * カメラのライブプレビュー表示用に画面を初期化する
	 */
	final void prepareCameraView() {
		// シャッター押下/キャプチャ状態をオフにする
		shutterCount = 0;
		shutterPressed = false;
		captureInProgress = false;

		// ブロッキング用画面とキャプチャ画像表示用UIを非表示にする
		blockingView.setVisibility(View.GONE);
		// The captured-image view is hidden so the live preview shows.
		imageView.setVisibility(View.GONE);

		// ライブプレビューモードに切り替える
		cameraView.setPlaySounds(false);
		cameraView.setVisibility(View.VISIBLE);

		// 枠表示を初期化して表示する
		frameView.hideShape();
		// Any shape from an earlier detection is cleared before the frame view is shown.
		frameView.setVisibility(View.VISIBLE);
	}

	/**
	 * 画像補正処理中のプログレス画面を表示する
	 */
	private void showProgressBar() {
		Logger.log("showProgressBar");
		getHandler().post(new ShowProgressRunnable(this));
	}

	/**
	 * 画像補正処理結果の枠を初期化する
	 */
	private void resetFrame() {
		Logger.log("resetFrame");
		// Like the other UI helpers, this posts to the shared main handler, so these updates run
		// on the UI thread in the order they were posted.
		getHandler().post(new ClearFrameRunnable(this));
	}

	/**
	 * 枠描画処理
	 */
	private void drawFrame() {
		Logger.log("drawFrame");
		getHandler().post(new UpdateFrameRunnable(this));
	}

	/**
	 * 画像補正処理中のプログレス画面を非表示にする
	 */
	private void hideProgressBar() {
		Logger.log("hideProgressBar");
		getHandler().post(new ReleaseDialogRunnable(this));
	}

	/**
	 * 画像処理エラーを表示する
	 */
	private void showProcessingError() {
		Logger.log("showErrorProcessing");
		getHandler().post(new ShowErrorDialogRunnable(this));
	}

	/**
	 * シャッターモードの表示を更新する
	 */
	private void updateModeViews() {
		// Exactly one of the two labels is visible, matching autoMode.
		if (autoMode) {
			tvAuto.setVisibility(View.VISIBLE);
			tvManual.setVisibility(View.GONE);
		} else {
			tvAuto.setVisibility(View.GONE);
			tvManual.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * ギャラリーを開く
	 */
	final void openGallery() {
		Logger.log("showGallery");
		// The torch is switched off before the picker takes over the screen.
		turnOffLight();
		// Below KitKat, GET_CONTENT accepts any image type; from KitKat, the document picker is
		// limited to openable JPEG files; both go through a chooser with request code 1004.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			startActivityForResult(Intent.createChooser(intent,
					getString(R.string.CHOOSE_IMAGE)),
					1004);
		} else {
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("image/jpeg");
			startActivityForResult(Intent.createChooser(intent,
					getString(R.string.CHOOSE_IMAGE)),
					1004);
		}
	}

	/**
	 * ギャラリーからの復帰処理(選択後アルバム画像を表示する)
	 */
	@Override
	protected void onActivityResult(int requestCode, int result, Intent intent) {
		Logger.log("onActivityResult:" + result);
		// A cancelled pick or a missing intent leaves the screen unchanged.
		if (result != RESULT_OK || intent == null) {
			return;
		}

		try {
			Uri uri = intent.getData();
			if (uri == null) {
				return;
			}
			// The URI path is handed to the media scanner as a file path, with a JPEG type and no
			// callback.
			MediaScannerConnection.scanFile(this, new String[] {
					uri.getPath()
			}, new String[] {
				"image/jpeg"
			},
			null);

			// The picked URI is loaded through a runnable posted to the main handler.
			getHandler().post(new LoadImageRunnable(this, uri));
		} catch (Exception e) {
			// Any exception is only logged, and the screen stays as it is.
			Logger.log(e.toString());
		}
	}

	/**
	 * ステータスバー&ナビゲーションバー消去する
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void hideSystemUi() {
		// From KitKat, sticky immersive mode hides the status and navigation bars, which reappear
		// briefly after a swipe; older versions only get the fullscreen window flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Window decor = getWindow();
			decor.getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
							| View.SYSTEM_UI_FLAG_FULLSCREEN
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		} else {
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	/**
	 * 開始時にパーミッションを確認し、カメラが許可されていればカメラを開始する
	 */
	private void requestPermissionsOnStart() {
		// Both flags are recomputed from the current grant state on every call.
		cameraPermitted = false;
		if (ContextCompat.checkSelfPermission(context,
				android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			cameraPermitted = true;
		}
		storagePermitted = false;
		if (ContextCompat.checkSelfPermission(context,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			storagePermitted = true;
		}

		if (!cameraPermitted || !storagePermitted) {
			// Below Marshmallow, no request is made here, since permissions are granted at
			// install.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // If either permission was denied before, the error dialog is shown; otherwise the
                // system request is made with code 1001.
                if (shouldShowRequestPermissionRationale(android.Manifest.permission.CAMERA)
                        || shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // 拒否されている場合
                    showPermissionError(cameraPermitted, storagePermitted);
                } else {
                    // 未選択の場合
                    PermissionUtils.requestPermissions(this, PermissionCodes.CAMERA_AND_STORAGE, 1001);
                }
            }
		}
		// The camera starts when the camera permission alone is granted, even without storage;
		// configurePictureSize opens and releases the camera, so it runs before startCamera.
		if (cameraPermitted) {
			configurePictureSize();
			startCamera();
		}
	}

	/**
	 * ストレージのパーミッションを確認し、許可されていればギャラリーを開く
	 */
	private void requestStoragePermission() {
		storagePermitted = false;
		if (ContextCompat.checkSelfPermission(context,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			storagePermitted = true;
		}
		if (storagePermitted) {
			openGallery();
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // A prior denial shows only the storage error; true is passed for the camera so
                // the camera line is left out.
                if (shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // 拒否されている場合
                    showPermissionError(true, storagePermitted);
                } else {
                    // 未選択の場合
                    PermissionUtils.requestPermissions(this, PermissionCodes.STORAGE, 1002);
                }
            }
        }
	}

	/**
	 * パーミッションを確認し、許可されていればシャッターを押す
	 */
	private void requestPermissionsForShutter() {
		cameraPermitted = false;
		if (ContextCompat.checkSelfPermission(context,
				android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			cameraPermitted = true;
		}
		storagePermitted = false;
		if (ContextCompat.checkSelfPermission(context,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			storagePermitted = true;
		}
		// The shutter needs both permissions; a request uses code 1000, whose grant is handled in
		// onRequestPermissionsResult.
		if (cameraPermitted && storagePermitted) {
			pressShutter();
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (shouldShowRequestPermissionRationale(android.Manifest.permission.CAMERA)
                        || shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // 拒否されている場合
                    showPermissionError(cameraPermitted, storagePermitted);
                } else {
                    // 未選択の場合
                    PermissionUtils.requestPermissions(this, PermissionCodes.CAMERA_AND_STORAGE, 1000);
                }
            }
		}
	}

	/**
	 * イメージ処理ハンドラ
	 * @return メインスレッドのハンドラ
	 */
	final Handler getHandler() {
		// Created lazily on the main looper and then reused, so all posts share one queue.
		if (this.handler == null) {
			this.handler = new Handler(Looper.getMainLooper());
		}
		return this.handler;
	}

	/**
	 * 現在の画面の向きを取得する
	 *
	 * @return 表示向き
	 */
	private int getDisplayOrientation() {
		// First decides whether the natural orientation is portrait: the screen is taller than
		// wide at rotation 0 or 180, or wider than tall at 90 or 270; otherwise the landscape
		// table applies, so a 1920x1200 screen at rotation 0 returns LANDSCAPE.
		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		int orientation;
		if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width ||
				(rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height) {
			switch (rotation) {
				case Surface.ROTATION_0:
					orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					break;
				case Surface.ROTATION_90:
					orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					break;
				case Surface.ROTATION_180:
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
					break;
				case Surface.ROTATION_270:
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
					break;
				default:
					orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					break;
			}
		} else {
			switch (rotation) {
				case Surface.ROTATION_0:
					orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					break;
				case Surface.ROTATION_90:
					orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					break;
				case Surface.ROTATION_180:
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
					break;
				case Surface.ROTATION_270:
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
					break;
				default:
					orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					break;
			}
		}
		return orientation;
	}

	/**
	 * 画面の向きを現在の向きで固定する
	 */
	private void unlockOrientation() {
		try {
			int orientation;
			// From API 18, LOCKED fixes the current orientation; older versions compute the
			// matching fixed orientation from the display.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				orientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED;
			} else {
				orientation = getDisplayOrientation();
			}
			setRequestedOrientation(orientation);
		} catch (IllegalStateException ex) {
			// 向きを変更できない場合は何もしない
		}
	}

	/**
	 * 描画画面に表示する
	 */
	private void openDrawing() {
		Logger.log("onImageCorrectingSuccess");
		// The blocking view stops further taps before the drawing screen starts, and finish
		// removes this screen so back does not return to it.
		blockingView.setVisibility(View.VISIBLE);
		// 描画画面起動
		Intent intent = new Intent(this, DrawingActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * プレビューのサイズを4:3に合わせる
	 */
	private void updatePreviewSize() {
		int previewHeight;
		int previewWidth;
		// In portrait, the width stays and the height is width times 4/3, so 1080 wide gives 1440
		// tall; otherwise the height stays and the width is height times 4/3; a square screen
		// takes the second branch.
		if (screenWidth < screenHeight){
			previewWidth = screenWidth;
			previewHeight = Math.round(previewWidth * 4f / 3f);
		} else {
			previewHeight = screenHeight;
			previewWidth = Math.round(previewHeight * 4f / 3f);
		}
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(previewWidth, previewHeight);
		preview.setLayoutParams(params);
	}

	/**
	 * 背面カメラで対応している4:3の最大サイズを撮影サイズに設定する
	 */
	private void configurePictureSize() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		int cameraId = 0;
		// The first back-facing camera found is used; if there is none, id 0 is used.
		for (int i = 0; i < Camera.getNumberOfCameras(); ++i) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				cameraId = i;
				break;
			}
		}
		Logger.logWithTag("Init CameraOrientation", "CameraID" + cameraId);
		List<SizeSelector> pictureSizeFilters = new ArrayList<>(3);
		int maxWidth = 4;
		int maxHeight = 3;
		Camera camera = null;
		try {
			// The camera is opened only to read its supported sizes and is released in finally, so
			// CameraView can open it afterwards.
			camera = Camera.open(cameraId);
			if (camera != null) {
				List<Camera.Size> cameraSizes = camera.getParameters().getSupportedPictureSizes();
				int comparedH = 3; //とりあえず超ミニマム
				for (int i = 0; i < cameraSizes.size(); i++) {
					double aspectRatio = (double) cameraSizes.get(i).width / cameraSizes.get(i).height;
					// アスペクト比4:3の中で最大のものを取る
					if (aspectRatio == (4.0 / 3.0)) {
						if (comparedH < cameraSizes.get(i).height) {
							comparedH = cameraSizes.get(i).height;
							maxHeight = cameraSizes.get(i).height;
							maxWidth = cameraSizes.get(i).width;
						}
					}
				}
			}
		} catch (RuntimeException e) {
			// The device can still be held by the camera view's own stop after a quick pause and
			// resume. The picture size is then left as it is.
			Logger.log(e.toString());
		} finally {
			if (camera != null) {
				camera.release();
			}
		}

		// Both values stay at 4 and 3 only when no 4:3 size was found or the device could not be
		// opened, and then the picture size is left untouched.
		if (maxWidth != 4 && maxHeight != 3) {
			// A 4:3 match is always wider than tall, so at rotation 0 or 180 the limits are
			// swapped to fit the portrait view; 4032x3024 becomes maxWidth 3024 and maxHeight
			// 4032.
			if (rotationDegrees == 180 || rotationDegrees == 0){
				int max = maxWidth;
				maxWidth = maxHeight;
				maxHeight = max;
			}
			Logger.logWithTag("decidePictureSize","maxHeight=" + maxHeight + " maxWidth=" + maxWidth);
			pictureSizeFilters.add(SizeSelectors.maxHeight(maxHeight));
			pictureSizeFilters.add(SizeSelectors.maxWidth(maxWidth));
			pictureSizeFilters.add(SizeSelectors.biggest());
			// The three selectors combined with and keep sizes within both limits, then pick the
			// biggest of those.
			SizeSelector pictureSize = SizeSelectors.and(pictureSizeFilters.toArray(new SizeSelector[0]));
			cameraView.setPictureSize(pictureSize);
		}
	}
}
