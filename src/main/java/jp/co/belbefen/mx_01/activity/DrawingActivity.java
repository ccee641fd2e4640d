/*
 * Drives a single-image editing screen. It loads a prepared bitmap from the cache directory and
 * fits it into the space above the menus, then lets the user rotate, crop, pick a contrast level,
 * switch photo and underline variants, pan, pinch-zoom and draw over it. Two matrices, imageMatrix
 * for the ImageView and canvasMatrix for the drawing CanvasView, are rebuilt or moved together in
 * every place they change, so strokes stay aligned with the picture. Rotations and crops are
 * pushed as CropState entries into a bounded list walked by operationIndex for undo and redo.
 * Contrast and photo-mode changes are held as a pending entry while ImageProcessingViewModel
 * corrects the image, and its state changes come back through handleStatusChange. Saving merges
 * the strokes onto the full-size corrected image, crops and rotates the result, and writes it as a
 * JPEG or a one-page PDF for the gallery or a share intent.
 */
package jp.co.belbefen.mx_01.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.belbefen.mx_01.BaseApplication;
import jp.co.belbefen.mx_01.PermissionCodes;
import jp.co.belbefen.mx_01.R;
import jp.co.belbefen.mx_01.dialog.MessageDialog;
import jp.co.belbefen.mx_01.dialog.ProgressDialogFragment;
import jp.co.belbefen.mx_01.model.CropState;
import jp.co.belbefen.cropper.util.FileUtils;
import jp.co.belbefen.cropper.util.ImageUtils;
import jp.co.belbefen.cropper.util.Logger;
import jp.co.belbefen.cropper.util.PermissionUtils;
import jp.co.belbefen.cropper.util.ViewUtils;
import jp.co.belbefen.mx_01.view.CanvasView;
import jp.co.belbefen.mx_01.view.CanvasView.PenColor;
import jp.co.belbefen.mx_01.view.PathView;
import jp.co.belbefen.mx_01.view.TouchableView;
import jp.co.belbefen.mx_01.view.TrimmingSurfaceView;
import jp.co.belbefen.imageprocessing.viewmodel.ImageProcessingViewModel;
import jp.co.belbefen.imageprocessing.viewmodel.ProcessState;

/**
 * 画像編集用　アクティビティ
 */
public class DrawingActivity extends AppCompatActivity {

    /***********************************************************************************************
     * メンバ変数定義
     **********************************************************************************************/
    // 共通
    /** コンテキスト */
    Context context;
    /** 非同期メインハンドラ **/
    private Handler mainHandler;
    /** SharedPreferences */
    SharedPreferences prefs;

    /** 処理中ダイアログ **/
    ProgressDialogFragment processingDialog;
    /** 確認ダイアログ **/
    MessageDialog messageDialog;

    /** 画像処理用ViewModel */
    ImageProcessingViewModel viewModel;
    /** ViewModel状態変化Observer */
    private Observer<ProcessState> statusObserver;

    // 画像
    /** 画像描画イメージ　**/
    private Bitmap bitmap;
    /** イメージ表示用Matrix */
    Matrix imageMatrix;
    /** Canvas用Matrix */
    Matrix canvasMatrix = new Matrix();
    /** 画像座標X */
    private int imageLeft = 0;
    /** 画像座標Y */
    private int imageTop = 0;
    /** 画像幅 */
    private int imageWidth = 0;
    /** 画像高さ */
    private int imageHeight = 0;
    /** 回転角度 */
    float rotation = 0;
    /** ロード時倍率 */
    float baseScale = 1.0f;
    /** 現在の倍率 */
    float currentScale = 1.0f;

    /** イメージレクト */
    Rect imageRect;
    /** トリミング用X座標（画像中央） */
    float offsetX;
    /** トリミング用Y座標（画像中央） */
    float offsetY = 0f;

    /** 描画時のXオフセット */
    float rotateOffsetX;
    /** 描画時のYオフセット */
    float rotateOffsetY = 0f;

    /** Viewの幅 */
    int viewWidth = 0;
    /** Viewの高さ */
    int viewHeight = 0;
    /** 画面幅 */
    int screenWidth = 0;
    /** 画面高さ */
    int screenHeight = 0;

    // メニューボタン
    /** ツールバー **/
    LinearLayout toolBar;
    /** ツールバー領域 **/
    RelativeLayout frToolbar;
    /** 戻るボタン **/
    FrameLayout btBack;
    /** 共有ボタン **/
    FrameLayout btShare;
    /** トリミングボタン **/
    FrameLayout btTrimming;
    /** コントラストボタン **/
    FrameLayout btContrast;
    /** 書き込みボタン **/
    FrameLayout btAnnotation;

    /** 画像 */
    FrameLayout frame;
    /** 画像イメージ（Android用） */
    ImageView imageView;
    /** タッチイベント */
    TouchableView touchableView;
    /** タッチイベントViewのブロック用View */
    RelativeLayout blockingView;

    /** キャンバス */
    CanvasView canvasView;

    //保存ダイアログ
    ProgressDialog savingDialog;

    // トリミング系
    /** トリミングメニュー **/
    RelativeLayout frTrimming;
    /** トリミング用control View */
    private TrimmingSurfaceView trimmingView;
    /** トリミングView表示 */
    boolean trimmingOpen = false;

    // コントラスト系
    /** コントラストメニュー */
    RelativeLayout frContrast;
    /** コントラストレベル0 **/
    ImageView btContrast0;
    /** コントラストレベル1 **/
    ImageView btContrast1;
    /** コントラストレベル2 **/
    ImageView btContrast2;
    /** コントラストレベル3(標準) **/
    ImageView btContrast3;
    /** コントラストレベル4 **/
    ImageView btContrast4;
    /** コントラストレベル5 **/
    ImageView btContrast5;
    /** コントラストレベル6 **/
    ImageView btContrast6;
    /** 直前の変更を保存する **/
    private int previousContrast = 3;
    /** 反映待ちのコントラスト変更 **/
    CropState pendingOperation;

    // 書き込み系
    /** アノテーションメニュー */
    RelativeLayout frAnnotation;

    /** アノテーションモード時 */
    private boolean annotationOpen = false;
    // 書き込み色
    /** 赤ボタン */
    ImageView btRed;
    /** 青ボタン */
    ImageView btBlue;
    /** 黄色ボタン */
    ImageView btYellow;
    /** ピンクボタン */
    ImageView btPink;
    /** 消しゴムボタン */
    ImageView btEraser;
    /** コントラストレベル **/
    int contrastLevel = 3;

    // 前後ボタン
    /** 前後ボタン全体 */
    FrameLayout btPhotoModeLayout;
    /** 前後OFFボタン */
    ImageView btPhotoModeOff;
    /** 前後ONボタン */
    ImageView btPhotoModeOn;
    // 下線ボタン
    /** 下線ボタン全体 */
    FrameLayout btUnderlineLayout;
    /** 下線OFFボタン */
    ImageView btUnderlineOff;
    /** 下線ONボタン */
    ImageView btUnderlineOn;
    /** 下線Disable時ボタン */
    ImageView btUnderlineDisable;

    // 共有用ファイル
    File shareFile;

    // 取り消し・やり直し用リスト
    /** 操作履歴 */
    List<CropState> operations = new ArrayList<CropState>(101);
    /** 最新Index */
    private int operationIndex = -1;

    /** 太さ設定 */
    int penWidth = 1;

    /** ペンタイプ */
    private PenColor penType = PenColor.RED;
    /** 再開済みフラグ */
    boolean resumed = false;
    /** 取り消し・やり直し処理中フラグ */
    private boolean processing = false;
    /** アノテーション編集中フラグ */
    boolean annotationActive = false;
    /** 共有中フラグ */
    boolean shareInProgress = false;
    /** ズーム中フラグ */
    boolean zoomLocked = false;

    /**
     * When true, the corrected file index used for cropping and saving is raised by 7, and the
     * underline switch is ignored and shown as disabled.
     */
    boolean photoMode = false;
    /**
     * Raises the corrected file index by 14, but only while photoMode is false. Toggling it starts
     * a new correction and adds nothing to the undo history.
     */
    private boolean underlineMode = false;
    /***********************************************************************************************
     * オーバーライドメソッド
     **********************************************************************************************/
    /**
     * アクティビティ生成時コール
     *
     * @param savedInstanceState 保存されたインスタンス
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is inflated before ButterKnife.bind, so the bound view fields exist by the
        // time setupViews touches them.
        setContentView(R.layout.activity_drawing);

        // ButterKnifeアノテーションの有効化
        ButterKnife.bind(this);

        /** 諸々の初期化処理　*/
        this.resumed = false;
        this.context = this;
        this.prefs = BaseApplication.getPreferences();

        /**  各種　View設定 **/
        setupViews();

        /** 取り消しリスト設定 **/
        this.canvasView.setOnStatusChangedListener(new DrawingCanvasListener(this));
        this.touchableView.setOnTouchEventListener(new GestureListener(this));
        // This listener only tracks gestures. A second finger sets zoomLocked, and lifting fingers
        // pulls the image back inside the view through fixTranslation. It returns false for every
        // action.
        this.touchableView.setOnTouchEventListener(new TouchableView.OnTouchEventListener() {
            @Override
            public boolean onTouchEvent(TouchableView view, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        zoomLocked = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        fixTranslation();
                        zoomLocked = false;
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        // During ACTION_POINTER_UP the count still includes the finger being
                        // lifted. Two or fewer means the pinch is ending, so the position is
                        // corrected now rather than waiting for the final ACTION_UP.
                        if (event.getPointerCount() <= 2) {
                            fixTranslation();
                        }
                        zoomLocked = false;
                        break;
                }
                return false;
            }
        });

        /** 取り消しリストを初期化 **/
        this.operations = new ArrayList<CropState>(101);
        // -1 marks that no image has been loaded yet. onResume calls loadCurrentImage only while
        // the index is negative, so the picture is read once per activity instance, not on every
        // resume.
        operationIndex = -1;

        // 画像編集用ViewModel取得
        viewModel = ViewModelProviders.of(this).get(ImageProcessingViewModel.class);

        // observer設定
        statusObserver = new ViewModelObserver(this);

        // Observer割り当て
        viewModel.getStateLiveData().observe(this, statusObserver);

        FileUtils.clearSaveImageDir(context);
    }

    /**
     * 状態変化時処理
     */
    void handleStatusChange(final ProcessState status) {
        // Called with each state the ViewModel publishes. The progress dialog is shown for the
        // three in-progress states and hidden for any other state. Only SUCCESS or the two error
        // states trigger a follow-up on the main thread.
        Logger.log("onImageProcessingStatusChanged:" + status);

        if (status == ProcessState.PREPARING || status == ProcessState.PREPARED || status == ProcessState.CORRECTING) {
            // 読み込み中
            showProgressBar(getString(R.string.ALERT_TITIL_CORRECTING));
        } else {
            // 処理終了
            hideProgressBar();
        }
        if (status == ProcessState.SUCCESS) {
            // 画像読み込み成功
            showProcessingSuccess();
        } else if (status == ProcessState.ERROR_PREPARING || status == ProcessState.ERROR_CORRECTING) {
            // エラー
            showErrorProcessing();
        }
    }

    /**
     * 各 View 設定
     *
     * */
    private void setupViews() {
        Logger.log("setupViews");

        /** 各メニューを非表示化 */
        hideAllMenus();

        /** 初期選択ボタンを選択状態に */
        btContrast3.setSelected(true);
        // Contrast level 3 and the red pen are marked selected to match the field defaults
        // contrastLevel = 3 and penType = RED.
        btRed.setSelected(true);
    }

    /***********************************************************************************************
     * プライベートメソッド
     **********************************************************************************************/
    private synchronized void redoOperation () {
        // Re-applies the history entry at operationIndex and then moves the index past it. With
        // index 1 and two entries, entry 1 is replayed and the index becomes 2. The processing
        // flag plus synchronized makes a call made during a replay return at once. When the index
        // already equals the list size, nothing is replayed.
        if (this.processing) {
            return;
        }
        this.processing = true;

        // The second test keeps redo inside the 101-entry cap that pushOperation enforces.
        if (operationIndex < operations.size() && operationIndex < 101) {
            CropState operation = this.operations.get(operationIndex);
            // Mode 2 comes from onClickRotate, 3 from onClickContrastLevel, 4 from onClickDone and
            // 6 from onClickPhotoMode. Redo reads getRotation, getScale, getCropRect and isMirror;
            // undoOperation reads the paired getters of the same entry.
            switch (operation.getMode()) {
                case 1:     // 回転
                case 2:     // 回転

                    Logger.log("ROTATE:" + operation.getMode());
                    applyRotation(operation.getRotation());
                    break;
                case 3:     // コントラスト
                    Logger.log("CONTRAST:" + operation.getDisplayScale() + "->" + operation.getScale());
                    // contrastLevel is set before updateContrastButtons because that method starts
                    // the correction from the field, not from its argument.
                    contrastLevel = operation.getScale();
                    previousContrast = -1;
                    updateContrastButtons(operation.getScale());
                    break;
                case 4: {   // トリミング
                    Rect rect = operation.getCropRect();
                    Logger.log("TRIMMING:" + rect.left + ", " + rect.top + ", " + rect.right + ", " + rect.bottom);
                    applyTrimming(operation.getCropRect());
                    break;
                }
                case 5:     // 書き込み

                    Logger.log("DRAW:");
                    // The strokes themselves live in canvasView, which this only asks to step
                    // forward once.
                    canvasView.redo();
                    break;
                case 6:     // 前後モード

                    Logger.log("PHOTO_MODE:");
                    // Setting the flag and calling updatePhotoModeUi starts a new correction for
                    // the restored mode as well as switching the buttons.
                    this.photoMode = operation.isMirror();
                    updatePhotoModeUi();
                    break;
                default:
                    break;
            }
            operationIndex++;
        }
        Logger.log("op:" + operationIndex);
        this.processing = false;
    }

    private synchronized void undoOperation () {
        // Undoes the entry just before operationIndex: the index is decremented first and that
        // entry is applied in reverse. Entry 0 is the initial state added by loadCurrentImage, so
        // the guard stops at index 1. With entries 0..2 and index 3, two undos bring the index to
        // 1, and a third does nothing.
        if (this.processing) {
            return;
        }
        this.processing = true;
        if (operationIndex > 1) {               // 0はサポートしない

            --operationIndex;
            CropState operation = this.operations.get(operationIndex);
            switch (operation.getMode()) {
                case 1:     // 回転
                case 2:     // 回転

                    Logger.log("ROTATE:" + operation.getMode());
                    // applyRotation rebuilds both matrices from the stored angle and makes it the
                    // current rotation.
                    applyRotation(operation.getOrientedRotation());
                    break;
                case 3:     // コントラスト

                    Logger.log("CONTRAST:" + operation.getScale() + "->" + operation.getDisplayScale());
                    contrastLevel = operation.getDisplayScale();
                    previousContrast = -1;
                    updateContrastButtons(operation.getDisplayScale());
                    break;
                case 4: {   // トリミング
                    Rect rect = operation.getBounds();
                    Logger.log("TRIMMING:" + rect.left + ", " + rect.top + ", " + rect.right + ", " + rect.bottom);
                    // The crop is re-cut from the full corrected image using the stored rectangle,
                    // so undoing a crop does not depend on the currently cropped bitmap.
                    applyTrimming(operation.getBounds());
                    break;
                }
                case 5:     // 書き込み

                    Logger.log("DRAW:");
                    canvasView.undo();
                    break;
                case 6:     // 前後モード

                    Logger.log("PHOTO_MODE:");
                    this.photoMode = operation.isFlipped();
                    updatePhotoModeUi();
                    break;
                default:
                    break;
            }
        }
        Logger.log("op:" + operationIndex);
        this.processing = false;
    }

    synchronized void pushOperation (CropState operation) {
        // Once the index has reached 101, the entry at position 0 is dropped and the new one
        // appended, which keeps the list at its cap.
        if (operationIndex >= 101) {

            operationIndex = 101;
            operations.remove(0);
            operations.add(operation);

        } else {

            // Below the cap, the entry goes at operationIndex. It is appended when the index is at
            // the end, or it overwrites the first undone entry; the index then points past it.
            if (operationIndex == operations.size()) {
                operations.add(operation);

            } else {
                operations.set(operationIndex, operation);
            }
            operationIndex++;
        }
        // 現在位置より後ろの履歴を削除
        for (int i = operations.size() - 1; i >= operationIndex; i--) {
            // Example: entries 0..4 with index 2 after two undos. The push sets entry 2 and makes
            // the index 3, then this loop removes entries 4 and 3, so nothing is left to redo.
            Logger.log("addOperation:remove" + i);
            operations.remove(i);
        }
    }

    private void updateCanvasHeight() {
        // Height left for the picture is the screen height minus the main menu, minus the submenu
        // strip when annotation or trimming is open; for example 1920 − 160 − 120 = 1640. The
        // image is refitted only when resetMatrix runs afterwards. onResume repeats this formula,
        // so keep the two in step.
        int canvasHeight = screenHeight - (int) getResources().getDimension(R.dimen.drawing_menu_height);
        if (annotationOpen || trimmingOpen) {
            canvasHeight -= (int) getResources().getDimension(R.dimen.drawing_submenu_height);
        }
        viewHeight = canvasHeight;
    }

    private void showProgressBar (final String message) {
        Logger.log("showProgressBar");
        // Posting to the main looper lets handleStatusChange be called from any thread;
        // ImageLoadRunnable does the work on the UI thread.
        getMainHandler().post(new ImageLoadRunnable(this, message));
    }

    private void hideProgressBar () {
        Logger.log("hideProgressBar");
        getMainHandler().post(new CancelLoadRunnable(this));
    }

    private void showErrorProcessing () {
        Logger.log("showErrorProcessing");
        // A preparing or correcting error leaves the editor entirely and returns to the camera
        // screen.
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // カメラ画面に戻る
                backToCamera();
            }
        });
    }

    private File createPdf () {
        File pdf = null;
        // PdfDocument exists only from API 19. Below that the method returns null and the caller
        // gets no file.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Paint paint = new Paint();
            paint.setAntiAlias(true);

            // createFileName(2) is used for the PDF name, while saveImage uses createFileName(1)
            // for JPEG.
            pdf = new File(FileUtils.getSaveImageDir(context), FileUtils.createFileName(2));
            final PdfDocument document = new PdfDocument();

            FileOutputStream out = null;
            try{
                out = new FileOutputStream(pdf);

                // Reads the result.jpg that saveImage has just written, so this must run after
                // that step.
                File src = new File(FileUtils.getCacheDir(context), "result.jpg");
                Bitmap bitmap = BitmapFactory.decodeFile(src.getAbsolutePath());

                // The page width and height are taken directly from the bitmap's pixel size, one
                // unit per pixel, and the picture is drawn unscaled at 0,0.
                final PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(bitmap.getWidth(), bitmap.getHeight(), 0).create());
                page.getCanvas().drawBitmap(bitmap, 0, 0, paint);
                document.finishPage(page);

                document.writeTo(out);
            }catch (Exception e){
                Logger.log(e.toString());
                // On any failure, including a null bitmap from decodeFile that makes getWidth
                // throw, null is returned to the caller.
                pdf = null;
            }finally {
                // The document and the stream are closed whether or not writing succeeded.
                document.close();
                if (out != null) { try { out.close(); } catch (Exception e) {} }
            }
        }
        return pdf;
    }

    /**
     * ギャラリー保存（保存中ダイアログを表示して別スレッドで保存）
     */
    final void saveToGallery () {
        // The spinner is shown on the UI thread before the save work moves to a background thread.
        savingDialog = new ProgressDialog(this);
        savingDialog.setMessage(getString(R.string.DIALOG_SAVING));
        savingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        savingDialog.show();
        new Thread(new DrawingSaveRunnable(this)).start();
    }

    /**
     * 他のアプリで開く
     */
    final void shareImage () {
        // Format 1, the default when the preference is unset, means JPEG. Any other stored value
        // produces a PDF, and the MIME type below follows the same test.
        int format = prefs.getInt("SP_KEY_FORMAT", 1);
        // Kept in shareFile so the next onClickShare can delete it before offering a new share.
        this.shareFile = saveImage(format);
        File file = this.shareFile;
        if (file == null) {
            return;
        }
        Uri uri = FileUtils.getFileUri(context, file);
        if (uri == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType(format == 1 ? "image/jpeg" : "application/pdf");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // The chooser has an empty title, and both read and write grants are attached to the Uri.
        startActivityForResult(Intent.createChooser(intent, ""), 1003);
    }

    /**
     * 書き込みを合成し、トリミング・回転を適用した画像を保存する
     * @param format 1:JPEG それ以外:PDF
     * @return 保存したファイル
     */
    final File saveImage (int format) {
        Logger.log("saveImage");
        // Picks the corrected image variant: contrast level 0..6 alone, plus 7 in photo mode, or
        // plus 14 in underline mode, with photo mode taking precedence. For example, level 3 in
        // photo mode reads corrected_10.jpg.
        int contrast = contrastLevel;
        if (this.photoMode) {
            contrast += 7;
        } else if (this.underlineMode) {
            contrast += 14;
        }
        File src = new File(FileUtils.getCacheDir(context), String.format("corrected_%d.jpg", contrast));
        File canvasFile = new File(FileUtils.getCacheDir(context), "canvas.jpg");
        File resultFile = new File(FileUtils.getCacheDir(context), "result.jpg");

        // 書き込み内容を複製
        List<Path> paths = new ArrayList<Path>(0);
        // The lists are copied into new lists, sharing the same Path and Paint objects, so later
        // strokes added to canvasView do not change the set being rendered.
        paths.addAll(canvasView.getPathList());
        List<Paint> paints = new ArrayList<Paint>(0);
        paints.addAll(canvasView.getPaintList());
        // Passed with the lists so PathView gets the same history position canvasView is at.
        int historyPointer = canvasView.getHistoryPointer();

        // The source is the full-size corrected image, not the cropped current.jpg, because stroke
        // coordinates and imageRect are both in full-image pixels here.
        Bitmap source = BitmapFactory.decodeFile(src.getAbsolutePath());
        Bitmap merged = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);

        // 原寸で書き込みを描画
        PathView drawingView = new PathView(this);
        // The off-screen PathView is laid out and captured at the source's pixel size, so strokes
        // are drawn at the original resolution.
        drawingView.setLayoutParams(new ViewGroup.LayoutParams(source.getWidth(), source.getHeight()));
        drawingView.setData(historyPointer, paths, paints);
        // The stroke layer is written with savePng under the name canvas.jpg, then decoded and
        // drawn over the source.
        Logger.log(ImageUtils.savePng(ViewUtils.captureView(drawingView, source.getWidth(), source.getHeight()),
                canvasFile) ? "SAVE:OK0" : "SAVE:ERROR0");

        // 画像と書き込みを合成
        Canvas canvas = new Canvas(merged);
        canvas.drawBitmap(source, 0, 0, null);
        canvas.drawBitmap(BitmapFactory.decodeFile(canvasFile.getAbsolutePath()), 0, 0, null);
        String result;
        // canvas.jpg is overwritten with the merged JPEG. cropRotateToFile then cuts it to
        // imageRect and turns it by the current rotation into result.jpg.
        if (ImageUtils.saveJpeg(merged, canvasFile)) {
            Logger.log("SAVE:OK1");
            result = ImageUtils.cropRotateToFile(canvasFile, resultFile, imageRect.left, imageRect.top,
                    imageRect.right, imageRect.bottom, (int) rotation) ? "SAVE:OK2" : "SAVE:ERROR2";
        } else {
            result = "SAVE:ERROR1";
        }
        Logger.log(result);

        // For JPEG the result is copied to the save directory under a new name; for PDF, createPdf
        // reads result.jpg itself.
        if (format == 1) {
            File dest = new File(FileUtils.getSaveImageDir(context), FileUtils.createFileName(1));
            FileUtils.copyFile(context, resultFile, dest);
            return dest;
        }
        return createPdf();
    }

    private void updatePhotoModeUi () {
        // Each call starts a new correction with the current contrast, photo and underline
        // settings before the buttons are updated.
        viewModel.startCorrectingAt(context, contrastLevel, this.photoMode, this.underlineMode);
        // In photo mode the underline on and off buttons are hidden and only the disabled one
        // shows, matching onClickUnderline ignoring taps then.
        if (photoMode) {
            this.btPhotoModeOff.setVisibility(View.GONE);
            this.btPhotoModeOn.setVisibility(View.VISIBLE);
            this.btUnderlineDisable.setVisibility(View.VISIBLE);
            this.btUnderlineOff.setVisibility(View.GONE);
            this.btUnderlineOn.setVisibility(View.GONE);
        } else {
            this.btPhotoModeOff.setVisibility(View.VISIBLE);
            this.btPhotoModeOn.setVisibility(View.GONE);
            this.btUnderlineDisable.setVisibility(View.GONE);
            if (this.underlineMode) {
                this.btUnderlineOff.setVisibility(View.GONE);
                this.btUnderlineOn.setVisibility(View.VISIBLE);
            } else {
                this.btUnderlineOff.setVisibility(View.VISIBLE);
                this.btUnderlineOn.setVisibility(View.GONE);
            }
        }
    }

    private void updateContrastButtons (int contrast) {

        // The correction uses the contrastLevel field, so callers set it to the same value first.
        // The argument only chooses which button is marked.
        viewModel.startCorrectingAt(context, contrastLevel, this.photoMode, this.underlineMode);
        btContrast0.setSelected(false);
        btContrast1.setSelected(false);
        btContrast2.setSelected(false);
        btContrast3.setSelected(false);
        btContrast4.setSelected(false);
        btContrast5.setSelected(false);
        btContrast6.setSelected(false);
        // Values outside 0..6 leave every level button unselected.
        switch (contrast) {
            case 0:
                btContrast0.setSelected(true);
                break;
            case 1:
                btContrast1.setSelected(true);
                break;
            case 2:
                btContrast2.setSelected(true);
                break;
            case 3:
                btContrast3.setSelected(true);
                break;
            case 4:
                btContrast4.setSelected(true);
                break;
            case 5:
                btContrast5.setSelected(true);
                break;
            case 6:
                btContrast6.setSelected(true);
                break;
        }
    }

    /**
     * カメラ画面に戻る
     */
    final void backToCamera () {
        // finish removes this editor after the camera screen is started, so it is not left on the
        // back stack.
        Intent intent = new Intent(DrawingActivity.this, CameraActivity.class);
        startActivity(intent);
        finish();
    }

    private void clearToolSelection () {
        // Editing is turned off and every tool deselected. Each pen handler then selects one
        // button and turns editing back on.
        canvasView.setEditable(false);
        btRed.setSelected(false);
        btBlue.setSelected(false);
        btYellow.setSelected(false);
        btPink.setSelected(false);
        btEraser.setSelected(false);
    }

    /**
     * 各メニューを非表示化
     */
    private void hideAllMenus () {
        // Called from setupViews, from several click handlers and after a crop. hideTrimmingMode
        // also refits the image if the trimming overlay was open.
        hideContrastMode();
        hideTrimmingMode();
        hideAnnotationMode();
    }

    private void loadCurrentImage () {
        // blockingView covers the picture while it loads and for 250 ms afterwards, then the
        // posted runnable hides it.
        blockingView.setVisibility(View.VISIBLE);
        File tempFile = new File(FileUtils.getCacheDir(context), "current.jpg");
        BitmapFactory.Options options = new BitmapFactory.Options();
        // 原寸イメージを取得
        bitmap = BitmapFactory.decodeFile(tempFile.getAbsolutePath(), options);
        // options.outWidth is filled in by the decode. This first baseScale is only used for the
        // pen width, because resetMatrix below replaces it with the fit scale.
        baseScale = (float) screenWidth / options.outWidth;
        Logger.log("SCALE:" + baseScale);

        // The image width cancels out: outWidth × 0.005 × screenWidth / outWidth is 0.5 % of the
        // screen width. A 1080-pixel-wide screen gives round(5.4) = 5 for any image.
        penWidth = Math.round(options.outWidth * 0.005f * baseScale);
        Logger.log("bitmap:" + options.outWidth + ", " + options.outHeight + "->" + penWidth);

        // 取り消しリストを初期化
        operationIndex = 0;

        // 現在の状態を設定
        this.operations.add(new CropState(bitmap.getWidth(), bitmap.getHeight()));
        // Entry 0 holds the initial size state and the index starts at 1, which is why
        // undoOperation never goes below 1.
        operationIndex = 1;

        // 画像サイズ情報更新
        imageWidth = bitmap.getWidth();
        imageHeight = bitmap.getHeight();

        // 画像表示（各種マトリックス設定
        imageView.setImageBitmap(bitmap);
        resetMatrix();

        // Touches reach the picture again only after this 250 ms delay.
        getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                blockingView.setVisibility(View.GONE);
            }
        }, 250);
    }

    final void resetMatrix () {
        // Rebuilds both matrices from scratch so the whole image fits the view area and is
        // centred, discarding any zoom or pan. The fit uses the image size (swapped for quarter
        // turns) with ScaleToFit.START, and offsetX and offsetY then centre it. A 2000 × 1000
        // image in a 1000 × 1500 view at rotation 0 gets scale 0.5, offsetX 0 and offsetY (1500 −
        // 500) / 2 = 500.
        imageMatrix = new Matrix();
        canvasMatrix = new Matrix();
        offsetX = 0;
        offsetY = 0;
        int width, height;
        float scale;
        if (rotation == 0 || rotation == 180 || rotation == -180) {
            RectF src = new RectF(0, 0, imageWidth, imageHeight);
            RectF dest = new RectF(0, 0, viewWidth, viewHeight);

            imageMatrix.setRectToRect(src, dest, Matrix.ScaleToFit.START);
            canvasMatrix.setRectToRect(src, dest, Matrix.ScaleToFit.START);

            scale = ViewUtils.getMatrixScale(imageMatrix);
            offsetX = (viewWidth - (imageWidth * scale)) / 2;
            width = imageWidth;
            height = imageHeight;
        } else {
            RectF src = new RectF(0, 0, imageHeight, imageWidth);
            RectF dest = new RectF(0, 0, viewWidth, viewHeight);

            imageMatrix.setRectToRect(src, dest, Matrix.ScaleToFit.START);
            canvasMatrix.setRectToRect(src, dest, Matrix.ScaleToFit.START);

            scale = ViewUtils.getMatrixScale(imageMatrix);
            offsetX = (viewWidth - (imageHeight * scale)) / 2;
            width = imageHeight;
            height = imageWidth;
        }
        offsetY = (viewHeight - (height * scale)) / 2;
        // The canvas size is given in oriented image pixels, with width and height swapped for 90
        // and 270 degrees.
        canvasView.setCanvasSize(width, height);

        // Rotating about the origin pushes the picture into negative coordinates, so each branch
        // below translates it back by its rotated extent. At 90 degrees x maps to −y, so a shift
        // of imageHeight × scale to the right brings the picture back on screen.
        imageMatrix.postRotate(rotation);
        // The canvas matrix first shifts by the crop origin, so strokes stored in full-image
        // pixels line up with the cropped bitmap.
        canvasMatrix.postTranslate(-imageLeft * scale, -imageTop * scale);
        canvasMatrix.postRotate(rotation);

        // Only 0, ±90, ±180 and ±270 have branches; any other angle gets no shift back.
        // onClickRotate produces only 0, −90, −180 and −270.
        if (rotation == 0) {

            canvasView.setZoom(0, 0, scale);
            rotateOffsetX = 0;
            rotateOffsetY = 0;

        } else if (rotation == 90 || rotation == -270) {

            canvasView.setZoom(imageHeight * scale, 0, scale);
            imageMatrix.postTranslate(imageHeight * scale, 0);
            canvasMatrix.postTranslate(imageHeight * scale, 0);
            rotateOffsetX = imageHeight * scale;
            rotateOffsetY = 0;

        } else if (rotation == 180 || rotation == -180) {

            canvasView.setZoom(imageWidth * scale, imageHeight * scale, scale);
            imageMatrix.postTranslate(imageWidth * scale, imageHeight * scale);
            canvasMatrix.postTranslate(imageWidth * scale, imageHeight * scale);
            rotateOffsetX = imageWidth * scale;
            rotateOffsetY = imageHeight * scale;

        } else if (rotation == 270 || rotation == -90) {

            canvasView.setZoom(0, imageWidth * scale, scale);
            imageMatrix.postTranslate(0, imageWidth * scale);
            canvasMatrix.postTranslate(0, imageWidth * scale);
            rotateOffsetX = 0;
            rotateOffsetY = imageWidth * scale;

        }
        imageMatrix.postTranslate(offsetX, offsetY);
        canvasMatrix.postTranslate(offsetX, offsetY);
        // baseScale becomes the fit scale. scaleImage uses it as the minimum zoom, and
        // translateImage uses it to detect the unzoomed state.
        currentScale = scale;
        baseScale = scale;
        imageView.setImageMatrix(imageMatrix);
        canvasView.setMatrix(canvasMatrix);

        // imageRect is the visible crop in full-image pixels. It serves as the before-rectangle of
        // the next crop and as the crop used by saveImage.
        imageRect = new Rect(imageLeft, imageTop, imageLeft + imageWidth, imageTop + imageHeight);
        Logger.log("reset");
    }

    /***********************************************************************************************
     * トリミング・コントラスト・書き込み
     **********************************************************************************************/

    /**
     * トリミングモード開始
     */
    private void showTrimmingMode () {
        // 排他処理（トリミング + ペン + コントラスト）
        hideContrastMode();
        hideAnnotationMode();
        // The flag is set before updateCanvasHeight so the submenu strip is subtracted;
        // resetMatrix then fits the image into that smaller area.
        trimmingOpen = true;
        updateCanvasHeight();
        resetMatrix();
        // The overlay is placed on the fitted picture. offsetX and offsetY from resetMatrix give
        // its top-left corner, and the image size times currentScale gives its extent.
        int left = Math.round(offsetX);
        int top = Math.round(offsetY);
        int width = Math.round(imageWidth * currentScale);
        int height = Math.round(imageHeight * currentScale);
        // Rotation is read back from imageMatrix, and quarter turns swap the on-screen width and
        // height.
        float rotation = ViewUtils.getRotationDegrees(imageMatrix);
        if (rotation == 90 || rotation == 270 || rotation == -270 || rotation == -90) {
            width = Math.round(imageHeight * currentScale);
            height = Math.round(imageWidth * currentScale);
        }
        // トリミング用Viewを生成
        trimmingView = new TrimmingSurfaceView(this, viewWidth, viewHeight, left, top, width, height);
        // The overlay is added to frame and removed again by hideTrimmingMode or onClickDone.
        frame.addView(trimmingView);
        // ボタン切替
        btTrimming.setSelected(true);
        // メニュー表示
        frTrimming.setVisibility(View.VISIBLE);
    }


    /**
     * トリミングモード終了
     */
    private void hideTrimmingMode () {
        // The image is refitted only when the overlay was open, because closing it gives back the
        // submenu height; the height is recomputed either way.
        if (this.trimmingOpen) {
            trimmingOpen = false;
            updateCanvasHeight();
            resetMatrix();
        } else {
            trimmingOpen = false;
            updateCanvasHeight();
        }
        // trimmingView is cleared so a later call does not remove it again.
        if (this.trimmingView != null) {
            frame.removeView(this.trimmingView);
            trimmingView = null;
        }
        // ボタン切替
        btTrimming.setSelected(false);
        // メニュー非表示
        frTrimming.setVisibility(View.GONE);
    }

    void applyTrimming (Rect rect) {
        // Chooses the corrected file with the same rule as saveImage.
        int contrast = contrastLevel;
        if (this.photoMode) {
            contrast += 7;
        } else if (this.underlineMode) {
            contrast += 14;
        }
        File src = new File(FileUtils.getCacheDir(context), String.format("corrected_%d.jpg", contrast));
        File dest = new File(FileUtils.getCacheDir(context), "current.jpg");
        // rect is in full-image pixels and is cut from the uncropped corrected file into
        // current.jpg. If the crop fails, nothing below runs, and the position, size and matrices
        // keep their old values.
        if (ImageUtils.cropRegionToFile(src, dest, rect.left, rect.top, rect.right, rect.bottom)) {
            // 画像座標設定
            imageLeft = rect.left;
            imageTop = rect.top;
            // The crop origin also goes to canvasView, and resetMatrix below uses imageLeft and
            // imageTop to shift the canvas matrix.
            canvasView.setOffset(imageLeft, imageTop);
            // 画像読み込み
            bitmap = BitmapFactory.decodeFile(dest.getAbsolutePath());
            imageView.setImageBitmap(bitmap);

            // 画像サイズ情報更新
            imageWidth = bitmap.getWidth();
            imageHeight = bitmap.getHeight();
            resetMatrix();
        }
    }

    /**
     * 書き込みモード開始
     */

    private void showAnnotationMode () {
        // 排他処理
        hideContrastMode();
        hideTrimmingMode();
        // 表示生成
        annotationOpen = true;
        // annotationOpen is set before updateCanvasHeight so the submenu height is subtracted.
        // Unlike showTrimmingMode, the image is not refitted here.
        updateCanvasHeight();
        // フラグ準備
        annotationActive = true;
        btAnnotation.setSelected(true);
        frAnnotation.setVisibility(View.VISIBLE);
        // The pen keeps the colour last chosen and the width computed in loadCurrentImage.
        canvasView.setPen(penType, penWidth);
        canvasView.setEditable(true);
    }


    /**
     * 書き込みモード終了
     */
    private void hideAnnotationMode () {
        // Works the same whether or not the mode is open: it only clears flags, disables drawing
        // and hides the menu.
        this.annotationOpen = false;
        updateCanvasHeight();
        // ペン使用停止
        canvasView.setEditable(false);
        // ボタン切り替え
        btAnnotation.setSelected(false);
        // メニュー非表示
        frAnnotation.setVisibility(View.GONE);

        // フラグ後始末
        annotationActive = false;
    }

    /**
     * コントラスト設定モード開始
     */
    private void showContrastMode () {
        // 排他処理
        hideTrimmingMode();
        // Contrast mode changes only button and menu visibility; it does not change the view
        // height.
        hideAnnotationMode();
        // ボタン切り替え
        btContrast.setSelected(true);
        // メニュー表示
        frContrast.setVisibility(View.VISIBLE);
    }


    /**
     * コントラスト設定モード終了
     */
    private void hideContrastMode () {
        btContrast.setSelected(false);              // ボタン切り替え
        frContrast.setVisibility(View.GONE);        // メニュー非表示
    }

    /**
     * Created on first use and bound to the main looper, so posts from any thread run on the UI
     * thread.
     */
    private Handler getMainHandler () {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }
    /**
     * オーバーライドメソッド
     */

    /**
     * アクティビティ破棄時コール
     */
    @Override
    protected void onDestroy () {
        Logger.log("onDestroy");
        this.resumed = false;

        // ダイアログ参照を破棄
        this.messageDialog = null;
        this.processingDialog = null;

        // ViewModel Observerの解除
        viewModel.getStateLiveData().removeObservers(this);
        // The observer registered in onCreate is removed for this owner before super.onDestroy
        // runs.
        super.onDestroy();
    }

    /**
     * キーフック
     * @param keyCode キーコード
     * @param event キーイベント
     * @return
     */
    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event) {

        // The back key never reaches super.onKeyDown. While the ViewModel is preparing or
        // correcting it is ignored; otherwise it opens the return-to-camera confirmation.
        switch (keyCode) {
            // 戻るボタン押下時
            case KeyEvent.KEYCODE_BACK:
                // 画像処理中の場合は無効化
                if (viewModel.isPreparing() || viewModel.isCorrecting()) {
                    return false;
                }
                // カメラ画面に戻る確認
                onClickBack();
                return false;
        }

        // デフォルトのキーイベントを実行
        return super.onKeyDown(keyCode, event);
    }

    /**
     * resumed only mirrors the lifecycle: it is set in onResume and cleared in onCreate, onPause
     * and onDestroy.
     */
    @Override
    protected void onPause () {
        Logger.log("onPause");
        this.resumed = false;
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        // onClickShare makes its storage request with code 1002; the result is only logged here.
        if (requestCode == 1002) {

            Logger.log( PermissionUtils.isGranted(grantResults) ? "GRANTED" : "NOT GRANTED");
        }
    }

    @Override
    protected void onResume () {
        super.onResume();
        Logger.log("onResume");
        this.resumed = true;

        // Sizes are measured again on every resume. The view width is the full screen width, and
        // the height follows the same formula as updateCanvasHeight.
        Point screenSize = ViewUtils.getScreenSize(this);
        screenWidth = screenSize.x;
        screenHeight = screenSize.y;
        viewWidth = screenWidth;

        int canvasHeight = screenHeight - (int) getResources().getDimension(R.dimen.drawing_menu_height);
        if (annotationOpen || trimmingOpen) {
            canvasHeight -= (int) getResources().getDimension(R.dimen.drawing_submenu_height);
        }
        viewHeight = canvasHeight;


        Logger.log("SIZE:" + screenWidth + "," + screenHeight + " / " + viewWidth + "," + viewHeight + " " + getResources().getDisplayMetrics());

        // True only before the first load, since loadCurrentImage sets the index to 1.
        if (operationIndex < 0) {
            loadCurrentImage();
        }
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        Logger.log("onActivityResult:" + requestCode + ":" + resultCode);
        switch (requestCode) {
            // A result with code 1002 reopens the share flow.
            case 1002:
                onClickShare();
                break;
        }
    }

    /***********************************************************************************************
     * リスナー
     **********************************************************************************************/

    /**
     * 戻るボタン
     * Click 呼び出し
     */
    void onClickBack () {
        showBackToCameraDialog();
    }

    /**
     * 共有ボタン
     * Click 呼び出し
     */
    void onClickShare () {
        Logger.log("onClickShare");
        // Taps within 250 ms of each other are ignored; the posted runnable re-enables the button
        // and resets the flag.
        if (shareInProgress) {
            return;
        }
        this.shareInProgress = true;
        btShare.setEnabled(false);
        btShare.postDelayed(new Runnable() {
            @Override
            public void run() {
                btShare.setEnabled(true);
                shareInProgress = false;
            }
        }, 250);

        // 外部ストレージ使用
        if (PermissionUtils.hasPermissions(this, PermissionCodes.STORAGE)) {
            // 共有用ファイル削除
            if (shareFile != null && shareFile.exists()) {
                // The previous share file is deleted before a new choice is offered.
                shareFile.delete();
                shareFile = null;
            }
            final CharSequence[] items = {
                    getResources().getString(R.string.DIALOG_GALLERY),      // ギャラリーに保存
                    getResources().getString(R.string.DIALOG_OTHERAPP)      // 他のアプリで開く
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The dialog offers a gallery save or another app. The choice, cancel and back key are
            // each handled by their own listener object.
            builder.setTitle(getString(R.string.ALERT_TITIL_SHARE)).setItems(items, new DrawingSaveChoiceListener(this))
                    .setNegativeButton(R.string.ALERT_BT_CANCEL, new DrawingCancelClickListener(this))
                    .setOnKeyListener(new DrawingBackKeyListener(this));
            AlertDialog dialog = builder.show();
            dialog.setCanceledOnTouchOutside(false);
        } else {
            // リクエスト取得
            PermissionUtils.requestPermissions(this, PermissionCodes.STORAGE, 1002);
            // Without permission, the flag is cleared at once so the user can tap again after
            // answering the request.
            this.shareInProgress = false;
        }
    }

    private void showBackToCameraDialog () {
        Logger.log("showBackToCameraDialog");
        // Posted to the main handler, so the dialog is shown after the current event finishes.
        getMainHandler().post(new ShowRetakeDialogRunnable(this));
    }
    /**
     * トリミングボタン
     * Click 呼び出し
     */
    void onClickTrimming () {
        Logger.log("onClickTrimming");

        // Closing calls resetMatrix a second time; opening enters trimming with a freshly fitted
        // image.
        if (this.trimmingOpen) {
            hideTrimmingMode();
            resetMatrix();
        } else {
            showTrimmingMode();
        }
    }
    /**
     * ////// メニュー「トリミング」
     * おわりボタン
     * Click 呼び出し
     */
    void onClickDone () {
        Logger.log("onClickDone");
        // The rectangle is in the overlay's screen coordinates and is converted before use.
        Rect cropRect = trimmingView.getTrimmingRect();
        Logger.log("RECT:" + cropRect.left + "," + cropRect.top + "," + cropRect.right + "," + cropRect.bottom);
        frame.removeView(trimmingView);
        // Copy of the current crop, taken before applyTrimming replaces imageRect through
        // resetMatrix.
        Rect before = new Rect(imageRect.left, imageRect.top, imageRect.right, imageRect.bottom);
        Rect after = convertToImageRect(cropRect);
        applyTrimming(after);
        // The entry stores both rectangles, so undo and redo can re-cut either crop from the full
        // image.
        pushOperation(new CropState(4, before, after, (int) rotation, this.contrastLevel, this.photoMode));
        // hideTrimmingMode still sees trimmingOpen as true, so it refits the newly cropped image
        // to the taller area.
        hideTrimmingMode();
        hideAllMenus();
    }

    /**
     * 画面上のトリミング範囲を画像座標に変換
     */
    private Rect convertToImageRect (Rect src) {
        // Maps a screen rectangle back to full-image pixels: subtract the centring offset, divide
        // by the fit scale and add the crop origin. It uses offsetX and offsetY from the last
        // resetMatrix, so the picture must not be panned or zoomed. At rotation 0 with scale 0.5,
        // offsets 0 and 500 and no earlier crop, the screen rectangle 100, 600, 300, 800 becomes
        // 200, 200, 600, 600.
        int dstWidth = src.right - src.left;
        int dstHeight = src.bottom - src.top;
        float scale = ViewUtils.getMatrixScale(imageMatrix);
        int left = 0, right = 0, top = 0, bottom = 0;
        if (rotation == 0) {

            int posX = Math.round(src.left - offsetX);
            left = imageLeft + Math.round(posX / scale);
            right = Math.round((posX + dstWidth) / scale) + imageLeft;
            int posY = Math.round(src.top - offsetY);
            top = Math.round(posY / scale) + imageTop;
            bottom = Math.round((posY + dstHeight) / scale) + imageTop;

        } else if (rotation == 90 || rotation == -270) {

            // At 90 degrees the image x axis runs down the screen and the image y axis runs
            // leftwards from the right edge. The screen top therefore gives left, the distance
            // from the right side gives top, and width and height swap.
            int posX = Math.round(src.top - offsetY);
            left = imageLeft + Math.round(posX / scale);
            right = Math.round((posX + dstHeight) / scale) + imageLeft;
            int posY = Math.round(viewWidth - src.right - offsetX);
            top = Math.round(posY / scale) + imageTop;
            bottom = Math.round((posY + dstWidth) / scale) + imageTop;

        } else if (rotation == 180 || rotation == -180) {

            // At 180 degrees both axes are measured from the right and bottom edges of the view.
            int posX = Math.round(viewWidth - src.right - offsetX);
            left = imageLeft + Math.round(posX / scale);
            right = Math.round((posX + dstWidth) / scale) + imageLeft;
            int posY = Math.round(viewHeight - src.bottom - offsetY);
            top = Math.round(posY / scale) + imageTop;
            bottom = Math.round((posY + dstHeight) / scale) + imageTop;

        } else if (rotation == 270 || rotation == -90) {

            // At 270 degrees the image x axis runs up from the bottom and the image y axis runs
            // right from the left edge.
            int posX = Math.round(viewHeight - src.bottom - offsetY);
            left = imageLeft + Math.round(posX / scale);
            right = Math.round((posX + dstHeight) / scale) + imageLeft;
            int posY = Math.round(src.left - offsetX);
            top = Math.round(posY / scale) + imageTop;
            bottom = Math.round((posY + dstWidth) / scale) + imageTop;

        }
        Logger.log("pre :" + offsetX + ", " + offsetY);
        Logger.log("rect:" + src.left + ", " + src.top + ", " + src.right + ", " + src.bottom);
        Logger.log("trim:" + left + ", " + top + ", " + right + ", " + bottom);

        return new Rect(left, top, right, bottom);
    }

    void onClickCancel () {

        Logger.log("onClickCancel");
        // Closes every menu. The second call only repeats the trimming cleanup, which changes
        // nothing when the mode is already closed.
        hideAllMenus();
        hideTrimmingMode();
    }
    /**
     * コントラストボタン
     * Click 呼び出し
     */
    void onClickContrast () {
        Logger.log("onClickContrast");
        // Trimming is closed first so its overlay does not stay over the image while a level is
        // chosen.
        hideTrimmingMode();
        if (frContrast.getVisibility() == View.VISIBLE) {
            hideContrastMode();
        } else {
            hideAllMenus();
            showContrastMode();
        }
    }

    /**
     * ////// メニュー「コントラスト」
     * コントラスト設定ボタン
     * Click 呼び出し
     */
    void onClickContrastLevel (View view) {
        // The level comes from the tapped view's tag, which must hold an integer; a non-numeric
        // tag makes parseInt throw.
        int level = Integer.parseInt(view.getTag().toString());
        Logger.log("onClickContrastLevel:" + level);

        // Tapping the current level does nothing and records nothing.
        if (contrastLevel == level) {
            return;
        }

        previousContrast = contrastLevel;
        contrastLevel = level;

        // The change is held only as pendingOperation with the old and new levels. It is not
        // pushed here, and a later tap replaces it.
        pendingOperation = new CropState(3, imageRect, (int) rotation, previousContrast, contrastLevel, this.photoMode);
        updateContrastButtons(level);
    }


    /**
     * 書き込みボタン
     * Click 呼び出し
     */
    void onClickAnnotation () {
        Logger.log("onClickAnnotation");
        // Trimming is closed before toggling, as in onClickContrast.
        hideTrimmingMode();
        if (frAnnotation.getVisibility() == View.VISIBLE) {   // 表示中
            hideAnnotationMode();
        } else {                                                // 非表示中
            hideAllMenus();
            showAnnotationMode();
        }
    }

    /**
     * ////// メニュー「書き込み」
     * 赤ボタン
     * Click 呼び出し
     */
    void onClickRed () {
        Logger.log("onClickRed");
        // Each colour and the eraser follow the same steps: clear every selection, mark one
        // button, store the pen type and pass it with penWidth to canvasView, then allow drawing.
        clearToolSelection();
        btRed.setSelected(true);
        penType = PenColor.RED;
        canvasView.setPen(penType, penWidth);
        canvasView.setEditable(true);
    }


    /**
     * 青ボタン
     * Click 呼び出し
     */
    void onClickBlue () {
        Logger.log("onClickBlue");
        clearToolSelection();
        btBlue.setSelected(true);
        penType = PenColor.BLUE;
        canvasView.setPen(penType, penWidth);
        canvasView.setEditable(true);
    }


    /**
     * 黄色ボタン
     * Click 呼び出し
     */
    void onClickYellow () {
        Logger.log("onClickYellow");
        clearToolSelection();
        btYellow.setSelected(true);
        penType = PenColor.YELLOW;
        canvasView.setPen(penType, penWidth);
        canvasView.setEditable(true);
    }


    /**
     * ピンクボタン
     * Click 呼び出し
     */
    void onClickPink () {
        Logger.log("onClickPink");
        clearToolSelection();
        btPink.setSelected(true);
        penType = PenColor.PINK;
        canvasView.setPen(penType, penWidth);
        canvasView.setEditable(true);
    }


    /**
     * 消しゴムボタン
     * Click 呼び出し
     */
    void onClickEraser () {
        Logger.log("onClickEraser");
        clearToolSelection();
        btEraser.setSelected(true);
        penType = PenColor.ERASER;
        canvasView.setPen(penType, penWidth);
        canvasView.setEditable(true);
    }

    /**
     * undoボタン
     * Click 呼び出し
     */
    void onClickUndo () {
        Logger.log("onClickUndo");
        // An open trimming overlay is closed and the image refitted before the undo step, so the
        // overlay cannot keep an outdated rectangle.
        hideTrimmingMode();
        undoOperation();
    }

    void onClickPhotoMode () {
        // The flag is flipped before the pending entry is built, so !photoMode in the constructor
        // is the previous value and photoMode is the new one.
        this.photoMode = !this.photoMode;
        // Like a contrast change, the step enters the history once the correction succeeds.
        pendingOperation = new CropState(6, (int) rotation, imageRect, contrastLevel, !this.photoMode, this.photoMode);
        updatePhotoModeUi();
    }

    void onClickUnderline () {
        // Underline cannot change in photo mode, matching the disabled button that
        // updatePhotoModeUi shows.
        if (this.photoMode) {
            return;
        } else {
            this.underlineMode = !this.underlineMode;
            updatePhotoModeUi();
        }
    }

    /**
     * redoボタン
     * Click 呼び出し
     */
    void onClickRedo () {
        Logger.log("onClickRedo");
        hideTrimmingMode();
        redoOperation();
    }


    /**
     * 回転ボタン
     * Click 呼び出し
     */
    void onClickRotate () {
        Logger.log("onClickRotate");
        // Each tap turns a further 90 degrees: 0, −90, −180, −270, and −360 wraps back to 0, so
        // only these four angles come from here.
        rotation = rotation - 90f;
        if (rotation <= -360) {
            rotation = 0;
        }
        // 回転適用
        applyRotation(rotation);

        // The overlay is rebuilt so its rectangle matches the turned picture.
        if (trimmingOpen) {     // トリミングモード時
            hideTrimmingMode();
            showTrimmingMode();
        }
        // A mode 2 entry with the new angle is pushed right away, unlike contrast changes.
        pushOperation(new CropState(2, (int) rotation, imageRect, contrastLevel, this.photoMode));
    }


    private void showProcessingSuccess () {
        Logger.log("imageProcessingSuccess");
        // The follow-up runs on the main thread.
        getMainHandler().post(new ResetStateRunnable(this));
    }
    /**
     * X/Y軸すべてにピンチイン/スクロールを適用
     * @param dx X軸スクロール量
     * @param dy Y軸スクロール量
     */
    public void translateImage (float dx, float dy) {
        // The move is applied to a copy first, to read where the picture would end up before
        // deciding whether to allow it.
        Matrix m = new Matrix();
        m.set(imageMatrix);
        m.postTranslate(dx, dy);
        float scale = ViewUtils.getMatrixScale(m);
        float rotation = ViewUtils.getRotationDegrees(m);
        float trX = ViewUtils.getTranslateX(m);
        float trY = ViewUtils.getTranslateY(m);
        // Exact comparison with the fit scale: at the unzoomed size, panning is refused entirely.
        if (scale == baseScale) {

            return;
        }
        float imageW = imageWidth;
        float imageH = imageHeight;
        // For quarter turns the on-screen width and height are the image's height and width.
        if (rotation == 90 || rotation == 270 || rotation == -90 || rotation == -270) {

            imageW = imageHeight;
            imageH = imageWidth;
        }

        // For each axis the step is not shortened but set to zero when the trial translation has
        // passed the allowed edge. The corner that the translation refers to depends on the
        // rotation, so each case tests a different bound. Because the test uses the trial
        // position, one step can overshoot, and fixTranslation corrects that when the gesture
        // ends.
        if (viewWidth == imageW * scale) {
            Logger.log("1");
            dx = 0;
        } else if (viewWidth > imageW * scale) {        // 画像よりViewが大きい

            if (dx > 0) {            // 右スクロール
                Logger.log("21");
                if (rotation == 0 || rotation == 90 || rotation == -270) {
                    if (trX > (viewWidth - (imageW * scale))) {
                        dx = 0;
                    }
                } else {
                    if (trX > viewWidth) {
                        dx = 0;
                    }
                }
            } else if (dx < 0) {        // 左スクロール
                Logger.log("22");
                if (rotation == 0 || rotation == 90 || rotation == -270) {
                    if (trX < 0) {
                        dx = 0;
                    }
                } else {
                    if (trX < imageW * scale) {
                        dx = 0;
                    }
                }
            }
        } else if (viewWidth < imageW * scale) {    // 画像がViewより大きい

            if (dx > 0) {           // 右スクロール

                Logger.log("31");
                if (rotation == 0 || rotation == 90 || rotation == -270) {
                    // 画像の表示領域
                    if (trX > 0) {
                        dx = 0;
                    }
                } else {
                    if (trX > imageW * scale) {
                        dx = 0;
                    }
                }
            } else if (dx < 0) {    // 左スクロール
                // max is how far the picture sticks out past the view; a 2000-pixel-wide displayed
                // image in a 1080-pixel view gives 920.
                float max =  (imageW * scale) - viewWidth;
                Logger.log("32 : " + max);
                if (rotation == 0 || rotation == 90 || rotation == -270) {
                    // 画像の表示領域内か(差分を足して0以上か)
                    if (trX + max < 0) {
                        dx = 0;
                    }
                } else {
                    Logger.log("debug:" + trX + "," + max + "," + (imageW * scale));
                    if (trX + max < (imageW * scale)) {
                        dx = 0;
                    }
                }
            }
        }
        if (viewHeight == imageH * scale) {
            Logger.log("4");
            dy = 0;
        } else if (viewHeight > imageH * scale) {
            if (dy > 0) {           // 下スクロール（上に引く）
                float max = viewHeight - (imageH * scale) - trY;
                Logger.log("51:" + max);
                if (rotation == 0 || rotation == 270 || rotation == -90) {
                    if (max < 0) {
                        dy = 0;
                    }
                } else {
                    if (max + (imageH * scale) < 0) {
                        dy = 0;
                    }
                }
            } else if (dy < 0) {    // 上スクロール（下に引く）
                Logger.log("52:" + trY);
                if (rotation == 0 || rotation == 270 || rotation == -90){
                    if (trY < 0) {
                        dy = 0;
                    }
                } else {
                    if (trY < imageH * scale) {
                        dy = 0;
                    }
                }
            }
        } else if (viewHeight < imageH * scale) {

            // The vertical case works the same way, with max as the overhang beyond the view
            // height.
            float max = (imageH * scale) - viewHeight;
            if (dy > 0) { // 下スクロール（上に引く）
                Logger.log("61:" + max + "," + trY);
                if (rotation == 0 || rotation == 270 || rotation == -90) {
                    if (trY > 0) {
                        dy = 0;
                    }
                } else {
                    if (trY > (imageH * scale)) {
                        dy = 0;
                    }
                }
            } else if (dy < 0) {    // 上スクロール（下に引く）
                Logger.log("62:" + max + "," + trY);
                if (rotation == 0 || rotation == 270 || rotation == -90) {
                    if (trY + max < 0) {
                        dy = 0;
                    }
                } else {
                    if (trY + max < (imageH * scale)) {
                        dy = 0;
                    }
                }
            }
        }
        // The steps, possibly zeroed, are applied to both matrices so the strokes move with the
        // picture.
        imageMatrix.postTranslate(dx, dy);
        canvasMatrix.postTranslate(dx, dy);

        imageView.setImageMatrix(imageMatrix);
        canvasView.setMatrix(canvasMatrix);
    }

    /**
     * ピンチ イベント処理/// Scale 呼び出し
     * @param dscale スケール拡大率
     * @param dx X軸中心座標
     * @param dy Y軸中心座標
     */
    public void scaleImage (float dscale, float dx, float dy) {
        // スケールだけ適用し値を取得
        Matrix m = new Matrix();
        // The scale is applied to a copy first to read the resulting scale.
        m.set(imageMatrix);
        m.postScale(dscale, dscale);
        float scale = ViewUtils.getMatrixScale(m);
        // Zoom stays between the fit scale and five times it, with a margin of 1 % of the fit
        // scale. With baseScale 0.5 the range is 0.5 to 2.5 and the margin is 0.005.
        float minScale = baseScale * 1.0f;
        float maxScale = baseScale * 5.0f;
        float margin = baseScale * 0.01f;
        // 上下限
        if ((scale == minScale) || (scale == maxScale)) {       // 下限値・上限値の場合

            // A trial scale exactly at either limit leaves the matrices unchanged.
            return;
        } else if (scale < minScale + margin) {                  // 下限より小さい
            // Below the minimum plus margin, the picture snaps back to the fitted, centred
            // position, which also discards any pan.
            resetMatrix();
        } else if (scale > maxScale - margin) {                  // 上限より大きい

            // The step is shortened so the picture lands on the upper limit.
            float s = dscale * maxScale / scale;
            // With the current scale at 2.4 and dscale 1.1 the trial scale is 2.64, so s = 1.1 ×
            // 2.5 / 2.64 ≈ 1.042 and the scale ends at 2.5.
            imageMatrix.postScale(s, s, dx, dy);
            canvasMatrix.postScale(s, s, dx, dy);
        } else {
            // Otherwise the full step is applied to both matrices around the pinch centre dx, dy.
            imageMatrix.postScale(dscale, dscale, dx, dy);
            canvasMatrix.postScale(dscale, dscale, dx, dy);
        }
        imageView.setImageMatrix(imageMatrix);
        canvasView.setMatrix(canvasMatrix);
    }

    /**
     * 画像がView外にはみ出さないよう位置を補正
     */
    void fixTranslation () {
        // Pulls the image back inside the view after a gesture ends, and shows it there.
        float scale = ViewUtils.getMatrixScale(imageMatrix);
        float trX = ViewUtils.getTranslateX(imageMatrix);
        float trY = ViewUtils.getTranslateY(imageMatrix);
        float rotation = ViewUtils.getRotationDegrees(imageMatrix);
        Logger.log("fixTrans1:" + trX + "," + trY + " " + rotation + "℃ " + scale);
        Logger.log("fixTrans2:" + rotateOffsetX + "," + rotateOffsetY);

        int width, height;

        float offX, offY;
        // Width and height swap for any angle read from the matrix other than 0 and 180.
        if (rotation == 0 || rotation == 180) {

            width = imageWidth;
            height = imageHeight;
        } else {

            width = imageHeight;
            height = imageWidth;
        }
        // Each axis is clamped separately against the view size and the displayed image size.
        offX = computeClampDelta(trX, viewWidth, width * scale);
        offY = computeClampDelta(trY, viewHeight, height * scale);
        Logger.log("fixTrans3:" + offX + "," + offY);

        // The matrices and views are updated only when a shift is needed.
        if (offX != 0 || offY != 0) {

            imageMatrix.postTranslate(offX, offY);
            canvasMatrix.postTranslate(offX, offY);
            imageView.setImageMatrix(imageMatrix);
            canvasView.setMatrix(canvasMatrix);
        }
    }

    /**
     * Returns the shift that brings pos into the allowed range. A picture no larger than the frame
     * must lie within 0 to frame − resource, and a larger one within frame − resource to 0. With
     * frame 1000 and resource 1500 the range is −500 to 0, so pos 100 returns −100 and pos −700
     * returns 200. With resource 600 the range is 0 to 400, so pos 450 returns −50. A pos inside
     * the range returns 0.
     */
    float computeClampDelta (float pos, float frame, float resource) {

        float min, max;
        if (resource <= frame) {
            min = 0;
            max = frame - resource;
        } else {
            min = frame - resource;
            max = 0;
        }
        if (pos < min) {
            return -pos + min;
        } else if (pos > max) {
            return -pos + max;
        } else {
            return 0;
        }
    }

    private void applyRotation (float rotation) {
        // Same fit-and-centre computation as resetMatrix, but it first stores the given angle as
        // the current rotation and leaves imageRect unchanged. Undo and redo use it to restore a
        // stored angle.
        this.imageMatrix = new Matrix(); this.canvasMatrix = new Matrix();
        this.rotation = rotation;
        offsetX = 0;
        offsetY = 0;
        float scale;
        int width, height;

        if (this.rotation == 0 || this.rotation == -180 || this.rotation == 180) {
            RectF src = new RectF(0, 0, imageWidth, imageHeight);
            RectF dest = new RectF(0, 0, viewWidth, viewHeight);

            this.imageMatrix.setRectToRect(src, dest, Matrix.ScaleToFit.START);
            this.canvasMatrix.setRectToRect(src, dest, Matrix.ScaleToFit.START);

            scale = ViewUtils.getMatrixScale(this.imageMatrix);
            offsetX = (viewWidth - (imageWidth * scale)) / 2;
            width = imageWidth;
            height = imageHeight;
        } else {
            RectF src = new RectF(0, 0, imageHeight, imageWidth);
            RectF dest = new RectF(0, 0, viewWidth, viewHeight);
            this.imageMatrix.setRectToRect(src, dest, Matrix.ScaleToFit.START);
            this.canvasMatrix.setRectToRect(src, dest, Matrix.ScaleToFit.START);

            scale = ViewUtils.getMatrixScale(this.imageMatrix);
            offsetX = (viewWidth - (imageHeight * scale)) / 2;
            width = imageHeight;
            height = imageWidth;
        }
        offsetY = (viewHeight - (height * scale)) / 2;
        canvasView.setCanvasSize(width, height);

        this.imageMatrix.postRotate(this.rotation);
        // As in resetMatrix, the crop-origin shift applies only to the canvas matrix.
        this.canvasMatrix.postTranslate(-imageLeft * scale, -imageTop * scale);
        this.canvasMatrix.postRotate(this.rotation);

        if (this.rotation == 0) {

            canvasView.setZoom(0, 0, scale);
            rotateOffsetX = 0;
            rotateOffsetY = 0;

        } else if (this.rotation == 90 || this.rotation == -270) {

            canvasView.setZoom(imageHeight * scale, 0, scale);
            this.imageMatrix.postTranslate(imageHeight * scale, 0);
            this.canvasMatrix.postTranslate(imageHeight * scale, 0);

            rotateOffsetX = imageHeight * scale;
            rotateOffsetY = 0;

        } else if (this.rotation == 180 || this.rotation == -180) {

            canvasView.setZoom(imageWidth * scale, imageHeight * scale, scale);
            this.imageMatrix.postTranslate(imageWidth * scale, imageHeight * scale);
            this.canvasMatrix.postTranslate(imageWidth * scale, imageHeight * scale);

            rotateOffsetX = imageWidth * scale;
            rotateOffsetY = imageHeight * scale;

        } else if (this.rotation == 270 || this.rotation == -90) {

            canvasView.setZoom(0, imageWidth * scale, scale);
            this.imageMatrix.postTranslate(0, imageWidth * scale);
            this.canvasMatrix.postTranslate(0, imageWidth * scale);

            rotateOffsetX = 0;
            rotateOffsetY = imageWidth * scale;

        }
        this.imageMatrix.postTranslate(offsetX, offsetY);
        this.canvasMatrix.postTranslate(offsetX, offsetY);

        // The zoom limits are reset to the new fit, so any earlier zoom is lost after a turn.
        this.currentScale = scale;
        this.baseScale = scale;

        imageView.setImageMatrix(this.imageMatrix);
        canvasView.setMatrix(this.canvasMatrix);
    }
}
