package app.http;

import android.os.Handler;
import android.os.Message;

/**
 * Passes the response string, possibly null, to onResult on the Looper of the thread that built
 * it.
 */
class ResultHandler
  extends Handler
{
  private HttpTask task = null;

  public ResultHandler(HttpTask paramHttpTask)
  {
    this.task = paramHttpTask;
  }

  public void handleMessage(Message paramMessage)
  {
    this.task.onResult((String)paramMessage.obj);
  }
}
