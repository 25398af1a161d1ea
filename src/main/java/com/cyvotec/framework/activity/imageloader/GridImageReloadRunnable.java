/*
 * Behaves the same as GridImageRefreshRunnable: running it calls the static updateUi on the
 * activity it was given.
 */
package com.cyvotec.framework.activity.imageloader;

class GridImageReloadRunnable implements Runnable {
    final NAGridImageLoaderActivity activity;

    GridImageReloadRunnable(NAGridImageLoaderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run(){
        NAGridImageLoaderActivity.updateUi(this.activity);
    }
}
