/*
 * Repeats one HttpTask request on a java.util.Timer thread and posts each body to a ResultHandler,
 * which calls onResult on the handler's thread. stop cancels the timer for good, so
 * HttpTaskManager builds a new instance for each restart.
 */
package app.http;

import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

class PeriodicTask
{
  private TimerTask task = new TimerTask()
  {
    public void run()
    {
      // The catch keeps an exception from ending the Timer thread, which would stop all later
      // runs.
      try
      {
        String str = PeriodicTask.this.httpTask.performRequest(request);
        Message message = PeriodicTask.this.handler.obtainMessage(0, str);
        PeriodicTask.this.handler.sendMessage(message);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  };
  private Timer timer = new Timer();
  private ResultHandler handler = null;
  private HttpTask httpTask = null;
  private HttpRequest request = null;
  private int intervalSeconds = 0;


  public PeriodicTask(HttpTask httpTask, HttpRequest httpRequest, int interval)
  {
    this.httpTask = httpTask;
    this.request = httpRequest;
    this.intervalSeconds = interval;
    this.handler = new ResultHandler(this.httpTask);
  }

  public void start()
  {
    // Runs the first time at once, then every interval; for example, 5 seconds gives 5000 ms. The
    // product is an int and overflows when the interval is above 2147483 seconds.
    this.timer.schedule(this.task, 0L, this.intervalSeconds * 1000);
  }

  public void stop()
  {
    // A cancelled Timer cannot be scheduled again, so start throws after stop.
    this.timer.cancel();
    this.timer.purge();
  }
}
