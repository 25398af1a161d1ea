/*
 * Runnable that, when run, refreshes the held activity's UI through NAGridImageLoaderActivity's
 * static updateUi method.
 */
package com.cyvotec.framework.activity.imageloader;

class GridImageRefreshRunnable implements Runnable {
    final NAGridImageLoaderActivity activity;

    GridImageRefreshRunnable(NAGridImageLoaderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run(){
        NAGridImageLoaderActivity.updateUi(this.activity);
    }
}
