/*
 * Acquires a wake lock and posts its release 20 seconds later on a Handler bound to the calling
 * thread's looper. Any exception is printed and otherwise ignored.
 */
package app.util2;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;

public class WakeLockUtil {
    public static void acquireWakeLock(Context context) {
        try {
            final PowerManager.WakeLock newWakeLock = ((PowerManager) context.getSystemService("power")).newWakeLock(268435482, "app wake");
            newWakeLock.acquire();
            // Release the lock again after 20 seconds
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    newWakeLock.release();
                }
            }, 20000L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
