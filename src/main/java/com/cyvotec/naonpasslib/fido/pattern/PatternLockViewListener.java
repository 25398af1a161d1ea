package com.cyvotec.naonpasslib.fido.pattern;

import java.util.List;

/**
 * Events of a {@link PatternLockView} drawing: started, each new dot, released, cleared.
 */
public interface PatternLockViewListener {

    void onStarted();

    void onProgress(List<PatternLockView.Dot> progressPattern);

    void onComplete(List<PatternLockView.Dot> pattern);

    void onCleared();
}
