/*
 * Makes the back key close the file explorer screen at once, and passes every other key to the
 * parent class.
 */
package com.cyvotec.framework.activity.fileexplorer.filebrowser;

import android.view.KeyEvent;

public abstract class BaseActivity extends NAFileExplorerActivity {
   
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent msg) {
      switch (keyCode) {
         case KeyEvent.KEYCODE_BACK:
            finish();
            // Returning false after finish() reports the back key as not handled.
            return false;
      }

      return super.onKeyDown(keyCode, msg);
   }
}
