/*
 * Binds LicenseActivity's webView field and gives bt_back a LicenseBackClickListener; unbind nulls
 * the field, detaches the listener and throws if called a second time.
 */
package jp.co.belbefen.mx_01.activity;

import android.view.View;
import android.webkit.WebView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.belbefen.mx_01.R;

public class LicenseActivity_ViewBinding implements Unbinder {
  private LicenseActivity target;

  public LicenseActivity_ViewBinding(LicenseActivity target, View source) {
    this.target = target;

    View view;
    target.webView = Utils.findRequiredViewAsType(source, R.id.webView, "field 'webView'", WebView.class);
    view = Utils.findRequiredView(source, R.id.bt_back, "method 'onClickBack'");
    // Held only here, so unbind can still detach the listener; a missing webView or bt_back id
    // throws during construction.
    backButton = view;
    view.setOnClickListener(new LicenseBackClickListener(this, target));
  }

  @Override
  public void unbind() {
    LicenseActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.webView = null;

    backButton.setOnClickListener(null);
    backButton = null;
  }

  private View backButton;
}
