/*
 * Connects a DrawingActivity to its inflated layout. The constructor looks up each view it needs
 * by id, stores typed views in the activity's package-visible fields, and gives each button its
 * own debounced listener that holds both this binding and the activity. A view that is both a
 * field and a click target is looked up once with findRequiredView, then cast with castView and
 * also kept in a private field, so unbind can later detach the listener. unbind nulls every
 * activity field, removes each listener and drops the button references, and it throws if called a
 * second time.
 */
package jp.co.belbefen.mx_01.activity;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.belbefen.mx_01.R;
import jp.co.belbefen.mx_01.view.CanvasView;
import jp.co.belbefen.mx_01.view.TouchableView;

public class DrawingActivity_ViewBinding implements Unbinder {
  private DrawingActivity target;

  public DrawingActivity_ViewBinding(DrawingActivity target, View source) {
    this.target = target;

    // Scratch reference reused by every button block below; at each step it holds only the view
    // currently being wired.
    View view;
    // Views that only need a field are fetched in one step; findRequiredViewAsType throws if the
    // id is absent from source or the view is not of the given class.
    target.frame = Utils.findRequiredViewAsType(source, R.id.frame, "field 'frame'", FrameLayout.class);
    target.imageView = Utils.findRequiredViewAsType(source, R.id.imageView, "field 'imageView'", ImageView.class);
    target.touchableView = Utils.findRequiredViewAsType(source, R.id.touchView, "field 'touchableView'", TouchableView.class);
    // touchableView and canvasView use this package's own view classes; the same class check
    // applies to them.
    target.canvasView = Utils.findRequiredViewAsType(source, R.id.canvasView, "field 'canvasView'", CanvasView.class);
    target.frToolbar = Utils.findRequiredViewAsType(source, R.id.layout_toolbar, "field 'frToolbar'", RelativeLayout.class);
    target.frContrast = Utils.findRequiredViewAsType(source, R.id.layout_contrast, "field 'frContrast'", RelativeLayout.class);
    target.frTrimming = Utils.findRequiredViewAsType(source, R.id.layout_trimming, "field 'frTrimming'", RelativeLayout.class);
    target.frAnnotation = Utils.findRequiredViewAsType(source, R.id.layout_annotation, "field 'frAnnotation'", RelativeLayout.class);
    // For a view that is both a field and a click target, the quoted text names both uses, so an
    // error for a missing id mentions each.
    view = Utils.findRequiredView(source, R.id.bt_trimming, "field 'btTrimming' and method 'onClickTrimming'");
    // castView checks the view already found against FrameLayout and throws on a mismatch, so the
    // id is looked up once for both the field and the listener.
    target.btTrimming = Utils.castView(view, R.id.bt_trimming, "field 'btTrimming'", FrameLayout.class);
    // Kept in this binding as well as on the activity, because unbind nulls the activity field
    // before it detaches the listener.
    trimmingButton = view;
    view.setOnClickListener(new TrimmingClickListener(this, target));
    view = Utils.findRequiredView(source, R.id.bt_contrast, "field 'btContrast' and method 'onClickContrast'");
    target.btContrast = Utils.castView(view, R.id.bt_contrast, "field 'btContrast'", FrameLayout.class);
    contrastButton = view;
    view.setOnClickListener(new ContrastClickListener(this, target));
    view = Utils.findRequiredView(source, R.id.bt_annotation, "field 'btAnnotation' and method 'onClickAnnotation'");
    target.btAnnotation = Utils.castView(view, R.id.bt_annotation, "field 'btAnnotation'", FrameLayout.class);
    annotationButton = view;
    view.setOnClickListener(new AnnotationClickListener(this, target));
    // The seven contrast level buttons, bt_contrast0 to bt_contrast6, each get their own listener
    // class; the last one, ContrastLevelClickListener, passes the clicked view to
    // onClickContrastLevel.
    view = Utils.findRequiredView(source, R.id.bt_contrast0, "field 'btContrast0' and method 'onClickContrastLevel'");
    target.btContrast0 = Utils.castView(view, R.id.bt_contrast0, "field 'btContrast0'", ImageView.class);
    contrastLevel0Button = view;
    // FirstContrastLevelClickListener through SixthContrastLevelClickListener take the same two
    // arguments as every other listener here.
    view.setOnClickListener(new FirstContrastLevelClickListener(this, target));
    view = Utils.findRequiredView(source, R.id.bt_contrast1, "field 'btContrast1' and method 'onClickContrastLevel'");
    target.btContrast1 = Utils.castView(view, R.id.bt_contrast1, "field 'btContrast1'", ImageView.class);
    contrastLevel1Button = view;
    view.setOnClickListener(new SecondContrastLevelClickListener(this, target));
    view = Utils.findRequiredView(source, R.id.bt_contrast2, "field 'btContrast2' and method 'onClickContrastLevel'");
    target.btContrast2 = Utils.castView(view, R.id.bt_contrast2, "field 'btContrast2'", ImageView.class);
    contrastLevel2Button = view;
    view.setOnClickListener(new ThirdContrastLevelClickListener(this, target));
    view = Utils.findRequiredView(source, R.id.bt_contrast3, "field 'btContrast3' and method 'onClickContrastLevel'");
    target.btContrast3 = Utils.castView(view, R.id.bt_contrast3, "field 'btContrast3'", ImageView.class);
    contrastLevel3Button = view;
    view.setOnClickListener(new FourthContrastLevelClickListener(this, target));
    view = Utils.findRequiredView(source, R.id.bt_contrast4, "field 'btContrast4' and method 'onClickContrastLevel'");
    target.btContrast4 = Utils.castView(view, R.id.bt_contrast4, "field 'btContrast4'", ImageView.class);
    contrastLevel4Button = view;
    view.setOnClickListener(new FifthContrastLevelClickListener(this, target));
    view = Utils.findRequiredView(source, R.id.bt_contrast5, "field 'btContrast5' and method 'onClickContrastLevel'");
    target.btContrast5 = Utils.castView(view, R.id.bt_contrast5, "field 'btContrast5'", ImageView.class);
    contrastLevel5Button = view;
    view.setOnClickListener(new SixthContrastLevelClickListener(this, target));
    view = Utils.findRequiredView(source, R.id.bt_contrast6, "field 'btContrast6' and method 'onClickContrastLevel'");
    target.btContrast6 = Utils.castView(view, R.id.bt_contrast6, "field 'btContrast6'", ImageView.class);
    contrastLevel6Button = view;
    view.setOnClickListener(new ContrastLevelClickListener(this, target));
    // The four colour buttons and the eraser follow the same pattern, each listener calling a
    // no-argument method on the activity such as onClickRed.
    view = Utils.findRequiredView(source, R.id.bt_red, "field 'btRed' and method 'onClickRed'");
    target.btRed = Utils.castView(view, R.id.bt_red, "field 'btRed'", ImageView.class);
    redButton = view;
    view.setOnClickListener(new RedClickListener(this, target));
    view = Utils.findRequiredView(source, R.id.bt_blue, "field 'btBlue' and method 'onClickBlue'");
    target.btBlue = Utils.castView(view, R.id.bt_blue, "field 'btBlue'", ImageView.class);
    blueButton = view;
    view.setOnClickListener(new BlueClickListener(this, target));
    view = Utils.findRequiredView(source, R.id.bt_yellow, "field 'btYellow' and method 'onClickYellow'");
    target.btYellow = Utils.castView(view, R.id.bt_yellow, "field 'btYellow'", ImageView.class);
    yellowButton = view;
    view.setOnClickListener(new YellowClickListener(this, target));
    view = Utils.findRequiredView(source, R.id.bt_pink, "field 'btPink' and method 'onClickPink'");
    target.btPink = Utils.castView(view, R.id.bt_pink, "field 'btPink'", ImageView.class);
    pinkButton = view;
    view.setOnClickListener(new PinkClickListener(this, target));
    view = Utils.findRequiredView(source, R.id.bt_eraser, "field 'btEraser' and method 'onClickEraser'");
    target.btEraser = Utils.castView(view, R.id.bt_eraser, "field 'btEraser'", ImageView.class);
    eraserButton = view;
    view.setOnClickListener(new EraserClickListener(this, target));
    // Stored only as a field; the runnables and dialog callbacks in this package set it VISIBLE
    // while a dialog is shown and GONE when it closes.
    target.blockingView = Utils.findRequiredViewAsType(source, R.id.layout_blocking, "field 'blockingView'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.bt_back, "field 'btBack' and method 'onClickBack'");
    target.btBack = Utils.castView(view, R.id.bt_back, "field 'btBack'", FrameLayout.class);
    backButton = view;
    // BackClickListener forwards to onClickBack and ShareClickListener to onClickShare, both
    // through the debouncing base class.
    view.setOnClickListener(new BackClickListener(this, target));
    view = Utils.findRequiredView(source, R.id.bt_share, "field 'btShare' and method 'onClickShare'");
    target.btShare = Utils.castView(view, R.id.bt_share, "field 'btShare'", FrameLayout.class);
    shareButton = view;
    view.setOnClickListener(new ShareClickListener(this, target));
    // toolBar is a LinearLayout bound as a field only, separate from frToolbar, which is a
    // RelativeLayout.
    target.toolBar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolBar'", LinearLayout.class);
    // The photo mode button is its FrameLayout container; the off and on ImageViews are bound next
    // as plain fields with no listeners.
    view = Utils.findRequiredView(source, R.id.bt_photomode, "field 'btPhotoModeLayout' and method 'onClickPhotoMode'");
    target.btPhotoModeLayout = Utils.castView(view, R.id.bt_photomode, "field 'btPhotoModeLayout'", FrameLayout.class);
    photoModeButton = view;
    view.setOnClickListener(new PhotoModeClickListener(this, target));
    target.btPhotoModeOff = Utils.findRequiredViewAsType(source, R.id.bt_photomode_off, "field 'btPhotoModeOff'", ImageView.class);
    target.btPhotoModeOn = Utils.findRequiredViewAsType(source, R.id.bt_photomode_on, "field 'btPhotoModeOn'", ImageView.class);
    // The underline button follows the same container pattern, with three state images bound as
    // plain fields: disable, off and on.
    view = Utils.findRequiredView(source, R.id.bt_underline, "field 'btUnderlineLayout' and method 'onClickUnderline'");
    target.btUnderlineLayout = Utils.castView(view, R.id.bt_underline, "field 'btUnderlineLayout'", FrameLayout.class);
    underlineButton = view;
    view.setOnClickListener(new UnderlineClickListener(this, target));
    target.btUnderlineDisable = Utils.findRequiredViewAsType(source, R.id.bt_underline_disable, "field 'btUnderlineDisable'", ImageView.class);
    target.btUnderlineOff = Utils.findRequiredViewAsType(source, R.id.bt_underline_off, "field 'btUnderlineOff'", ImageView.class);
    target.btUnderlineOn = Utils.findRequiredViewAsType(source, R.id.bt_underline_on, "field 'btUnderlineOn'", ImageView.class);
    // The last five buttons have no activity field at all; the quoted text names only the method,
    // and the view is kept here solely for unbind.
    view = Utils.findRequiredView(source, R.id.bt_rotate, "method 'onClickRotate'");
    rotateButton = view;
    view.setOnClickListener(new RotateClickListener(this, target));
    view = Utils.findRequiredView(source, R.id.bt_undo, "method 'onClickUndo'");
    undoButton = view;
    view.setOnClickListener(new UndoClickListener(this, target));
    view = Utils.findRequiredView(source, R.id.bt_redo, "method 'onClickRedo'");
    redoButton = view;
    view.setOnClickListener(new RedoClickListener(this, target));
    view = Utils.findRequiredView(source, R.id.bt_cancel, "method 'onClickCancel'");
    cancelButton = view;
    view.setOnClickListener(new CancelClickListener(this, target));
    view = Utils.findRequiredView(source, R.id.bt_done, "method 'onClickDone'");
    doneButton = view;
    view.setOnClickListener(new DrawingDoneClickListener(this, target));
  }

  @Override
  public void unbind() {
    DrawingActivity target = this.target;
    // The first unbind sets target to null on the next line, so a second call throws here before
    // touching the activity.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Every field set on the activity in the constructor is nulled, so the activity keeps no
    // references into the unbound layout.
    target.frame = null;
    target.imageView = null;
    target.touchableView = null;
    target.canvasView = null;
    target.frToolbar = null;
    target.frContrast = null;
    target.frTrimming = null;
    target.frAnnotation = null;
    target.btTrimming = null;
    target.btContrast = null;
    target.btAnnotation = null;
    target.btContrast0 = null;
    target.btContrast1 = null;
    target.btContrast2 = null;
    target.btContrast3 = null;
    target.btContrast4 = null;
    target.btContrast5 = null;
    target.btContrast6 = null;
    target.btRed = null;
    target.btBlue = null;
    target.btYellow = null;
    target.btPink = null;
    target.btEraser = null;
    target.blockingView = null;
    target.btBack = null;
    target.btShare = null;
    target.toolBar = null;
    target.btPhotoModeLayout = null;
    target.btPhotoModeOff = null;
    target.btPhotoModeOn = null;
    target.btUnderlineLayout = null;
    target.btUnderlineDisable = null;
    target.btUnderlineOff = null;
    target.btUnderlineOn = null;

    // Each listener stores the activity, so detaching it keeps a view that outlives the activity
    // from still reaching it through the listener.
    trimmingButton.setOnClickListener(null);
    trimmingButton = null;
    contrastButton.setOnClickListener(null);
    contrastButton = null;
    annotationButton.setOnClickListener(null);
    annotationButton = null;
    // Contrast level listeners are removed as a group and the references nulled as a second group;
    // each step touches a different field, so the split order has no effect.
    contrastLevel0Button.setOnClickListener(null);
    contrastLevel1Button.setOnClickListener(null);
    contrastLevel2Button.setOnClickListener(null);
    contrastLevel3Button.setOnClickListener(null);
    contrastLevel4Button.setOnClickListener(null);
    contrastLevel5Button.setOnClickListener(null);
    contrastLevel6Button.setOnClickListener(null);
    contrastLevel0Button = null;
    contrastLevel1Button = null;
    contrastLevel2Button = null;
    contrastLevel3Button = null;
    contrastLevel4Button = null;
    contrastLevel5Button = null;
    contrastLevel6Button = null;
    redButton.setOnClickListener(null);
    redButton = null;
    blueButton.setOnClickListener(null);
    blueButton = null;
    yellowButton.setOnClickListener(null);
    yellowButton = null;
    pinkButton.setOnClickListener(null);
    pinkButton = null;
    eraserButton.setOnClickListener(null);
    eraserButton = null;
    backButton.setOnClickListener(null);
    backButton = null;
    shareButton.setOnClickListener(null);
    shareButton = null;
    photoModeButton.setOnClickListener(null);
    photoModeButton = null;
    underlineButton.setOnClickListener(null);
    underlineButton = null;
    // Same grouped detach-then-null order for the five buttons that have no activity field.
    rotateButton.setOnClickListener(null);
    undoButton.setOnClickListener(null);
    redoButton.setOnClickListener(null);
    cancelButton.setOnClickListener(null);
    doneButton.setOnClickListener(null);
    rotateButton = null;
    undoButton = null;
    redoButton = null;
    cancelButton = null;
    doneButton = null;
  }

  /**
   * Button references held only by this binding, set in the constructor and used by unbind to
   * remove listeners after the activity fields are already null.
   */
  private View trimmingButton;

  private View contrastButton;

  private View annotationButton;

  private View redButton;

  private View blueButton;

  private View yellowButton;

  private View pinkButton;

  private View eraserButton;

  private View backButton;

  private View shareButton;

  private View photoModeButton;

  private View underlineButton;

  private View rotateButton;

  private View undoButton;

  private View redoButton;

  private View cancelButton;

  private View doneButton;

  /**
   * One reference per contrast level button, numbered to match the ids bt_contrast0 to
   * bt_contrast6.
   */
  private View contrastLevel0Button;

  private View contrastLevel1Button;

  private View contrastLevel2Button;

  private View contrastLevel3Button;

  private View contrastLevel4Button;

  private View contrastLevel5Button;

  private View contrastLevel6Button;
}
