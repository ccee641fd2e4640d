/*
 * Connects a CameraActivity to its inflated layout. The constructor writes ten looked-up views
 * into the activity's fields, then finds five buttons and gives each a debounced listener that
 * holds this binding and the activity. unbind undoes all of it: it nulls the same ten fields,
 * detaches the five listeners and drops the button references, and a second call throws.
 */
package jp.co.belbefen.mx_01.activity;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.otaliastudios.cameraview.CameraView;

import jp.co.belbefen.mx_01.R;
import jp.co.belbefen.mx_01.view.FrameSurfaceView;

public class CameraActivity_ViewBinding implements Unbinder {
  private CameraActivity target;

  /**
   * Each findRequiredViewAsType call throws if the id is absent from source or the view is not of
   * the given class; the quoted text names the field in that error.
   */
  public CameraActivity_ViewBinding(CameraActivity target, View source) {
    this.target = target;

    target.preview = Utils.findRequiredViewAsType(source, R.id.preview, "field 'preview'", FrameLayout.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", RelativeLayout.class);
    target.bt_light_on = Utils.findRequiredViewAsType(source, R.id.bt_light_on, "field 'bt_light_on'", ImageView.class);
    target.bt_light_off = Utils.findRequiredViewAsType(source, R.id.bt_light_off, "field 'bt_light_off'", ImageView.class);
    target.tvAuto = Utils.findRequiredViewAsType(source, R.id.tv_auto, "field 'tvAuto'", TextView.class);
    target.tvManual = Utils.findRequiredViewAsType(source, R.id.tv_manual, "field 'tvManual'", TextView.class);
    target.imageView = Utils.findRequiredViewAsType(source, R.id.imageView, "field 'imageView'", ImageView.class);
    target.cameraView = Utils.findRequiredViewAsType(source, R.id.cameraView, "field 'cameraView'", CameraView.class);
    target.frameView = Utils.findRequiredViewAsType(source, R.id.frameView, "field 'frameView'", FrameSurfaceView.class);
    target.blockingView = Utils.findRequiredViewAsType(source, R.id.layout_blocking, "field 'blockingView'", RelativeLayout.class);
    // These five buttons get no activity field; the view is held in a private field of this
    // binding only so unbind can detach its listener later.
    modeButton = Utils.findRequiredView(source, R.id.bt_mode, "method 'onClickMode'");
    modeButton.setOnClickListener(new ModeClickListener(this, target));
    settingButton = Utils.findRequiredView(source, R.id.bt_setting, "method 'onClickSetting'");
    settingButton.setOnClickListener(new SettingClickListener(this, target));
    albumButton = Utils.findRequiredView(source, R.id.bt_album, "method 'onClickAlbum'");
    albumButton.setOnClickListener(new CameraAlbumClickListener(this, target));
    shutterButton = Utils.findRequiredView(source, R.id.bt_shutter, "method 'onClickShutter'");
    shutterButton.setOnClickListener(new CameraShutterClickListener(this, target));
    lightButton = Utils.findRequiredView(source, R.id.bt_light, "method 'onClickLight'");
    lightButton.setOnClickListener(new CameraLightClickListener(this, target));
  }

  @Override
  public void unbind() {
    CameraActivity target = this.target;
    // The first unbind sets target to null on the next line, so any later call fails here instead
    // of touching the activity again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.preview = null;
    target.toolbar = null;
    target.bt_light_on = null;
    target.bt_light_off = null;
    target.tvAuto = null;
    target.tvManual = null;
    target.imageView = null;
    target.cameraView = null;
    target.frameView = null;
    target.blockingView = null;

    // Each listener stores the activity, so removing it keeps a view that outlives the activity
    // from still reaching it through the listener.
    modeButton.setOnClickListener(null);
    modeButton = null;
    settingButton.setOnClickListener(null);
    settingButton = null;
    albumButton.setOnClickListener(null);
    albumButton = null;
    shutterButton.setOnClickListener(null);
    shutterButton = null;
    lightButton.setOnClickListener(null);
    lightButton = null;
  }

  /**
   * Set in the constructor and cleared in unbind; not visible to the activity.
   */
  private View modeButton;

  private View settingButton;

  private View albumButton;

  private View shutterButton;

  private View lightButton;
}
