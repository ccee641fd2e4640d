package jp.co.belbefen.mx_01.activity;

import jp.co.belbefen.mx_01.view.FrameSurfaceView;
import jp.co.belbefen.imageprocessing.viewmodel.DetectionState;

class UpdateFrameRunnable implements Runnable {
    final CameraActivity activity;

    UpdateFrameRunnable(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        DetectionState surface = activity.viewModel.getResultLiveData().getValue();
        if (activity.resumed) {
            FrameSurfaceView frameView = activity.frameView;
            if (frameView != null) {
                // Corners go to setShape in A, B, C, D order (bottom-right, bottom-left, top-left,
                // top-right), so the outline runs round the sheet without crossing.
                frameView.setShape(surface.getCornerA(), surface.getCornerB(), surface.getCornerC(), surface.getCornerD());
            }
        }
    }
}
