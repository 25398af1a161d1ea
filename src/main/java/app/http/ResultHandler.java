/*
 * Delivers a posted body string to the HttpTask's onResult on this handler's Looper thread; the
 * body may be null.
 */
package app.http;

import android.os.Handler;
import android.os.Message;

class ResultHandler
  extends Handler
{
  private HttpTask task = null;

  public ResultHandler(HttpTask task)
  {
    this.task = task;
  }

  public void handleMessage(Message msg)
  {
    this.task.onResult((String)msg.obj);
  }
}
