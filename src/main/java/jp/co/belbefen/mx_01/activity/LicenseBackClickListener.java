/*
 * Relays a debounced tap on the license screen's back control to LicenseActivity.onClickBack. Taps
 * that arrive before the base class re-enables clicks are dropped.
 */
package jp.co.belbefen.mx_01.activity;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

class LicenseBackClickListener extends DebouncingOnClickListener {
    final LicenseActivity_ViewBinding binding;
    final LicenseActivity activity;

    LicenseBackClickListener(LicenseActivity_ViewBinding binding, LicenseActivity activity) {
        this.binding = binding;
        this.activity = activity;
    }

    @Override
    public void doClick(View view) {
        activity.onClickBack();
    }
}
