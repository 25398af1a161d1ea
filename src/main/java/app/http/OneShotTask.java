/*
 * Runs one HttpTask request on a new thread and posts the body string to a ResultHandler, which
 * calls onResult on the handler's thread.
 */
package app.http;

import android.os.Message;

class OneShotTask
{
  private Thread thread = new Thread()
  {
    public void run()
    {
      String str = OneShotTask.this.httpTask.performRequest(request);
      Message message = OneShotTask.this.handler.obtainMessage(0, str);
      OneShotTask.this.handler.sendMessage(message);
    }
  };
  private ResultHandler handler = null;
  private HttpTask httpTask = null;
  private HttpRequest request = null;

  public OneShotTask(HttpTask httpTask, HttpRequest request)
  {
    this.httpTask = httpTask;
    this.request = request;
    // The handler binds to the Looper of the constructing thread, so the caller must be on a
    // Looper thread.
    this.handler = new ResultHandler(this.httpTask);
  }

  public boolean start()
  {
    // A Thread can be started only once, so a second call to start throws.
    this.thread.start();
    return true;
  }
}
