/*
 * Binds the settings layout to SettingActivity. It finds five required views by id, stores the
 * JPEG and PDF buttons in the activity's fields, and attaches one debounced click listener to each
 * view. Each view is kept so that unbind can detach its listener and null the reference. A lookup
 * fails if its id is missing from the layout; the string argument names the field or method for
 * that failure's message.
 */
package jp.co.belbefen.mx_01.activity;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.belbefen.mx_01.R;

public class SettingActivity_ViewBinding implements Unbinder {
    private SettingActivity target;

    private View jpegView;
    private View pdfView;
    private View doneView;
    private View helpView;
    private View licenseView;

    public SettingActivity_ViewBinding(final SettingActivity target, View source) {
        this.target = target;

        View view;
        // The view is found once and then cast, so btJPEG and the click target are the same
        // object. The PDF lookup below follows the same pattern.
        view = Utils.findRequiredView(source, R.id.bt_jpeg, "field 'btJPEG' and method 'onClickJPEG'");
        target.btJPEG = Utils.findRequiredViewAsType(view, R.id.bt_jpeg, "field 'btJPEG'", ImageView.class);
        jpegView = view;
        view.setOnClickListener(new JpegClickListener(this, target));
        view = Utils.findRequiredView(source, R.id.bt_pdf, "field 'btPDF' and method 'onClickPDF'");
        target.btPDF = Utils.findRequiredViewAsType(view, R.id.bt_pdf, "field 'btPDF'", ImageView.class);
        pdfView = view;
        view.setOnClickListener(new PdfClickListener(this, target));
        // Done, help and license have no activity field; only their listeners and the kept views
        // refer to them.
        view = Utils.findRequiredView(source, R.id.bt_done, "method 'onClickDone'");
        doneView = view;
        view.setOnClickListener(new SettingDoneClickListener(this, target));
        view = Utils.findRequiredView(source, R.id.bt_help, "method 'onClickHelp'");
        helpView = view;
        view.setOnClickListener(new HelpClickListener(this, target));
        view = Utils.findRequiredView(source, R.id.bt_license, "method 'onClickLicense'");
        licenseView = view;
        view.setOnClickListener(new LicenseClickListener(this, target));
    }

    @Override
    public void unbind() {
        // Unbind may run only once. A second call throws because target has already been set to
        // null.
        if (this.target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.target.btJPEG = null;
            this.target.btPDF = null;
            this.target = null;
            this.jpegView.setOnClickListener(null);
            this.jpegView = null;
            this.pdfView.setOnClickListener(null);
            this.pdfView = null;
            this.doneView.setOnClickListener(null);
            this.doneView = null;
            this.helpView.setOnClickListener(null);
            this.helpView = null;
            this.licenseView.setOnClickListener(null);
            this.licenseView = null;
        }
    }
}
