/*
 * Relays a debounced tap on the help screen's back control to HelpActivity.onClickBack. Quick
 * repeat taps made before the re-enable post runs are dropped.
 */
package jp.co.belbefen.mx_01.activity;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

class HelpBackClickListener extends DebouncingOnClickListener {
    final HelpActivity_ViewBinding binding;
    final HelpActivity activity;

    HelpBackClickListener(HelpActivity_ViewBinding binding, HelpActivity activity) {
        this.binding = binding;
        this.activity = activity;
    }

    @Override
    public void doClick(View view) {
        activity.onClickBack();
    }
}
