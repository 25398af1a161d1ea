package app.http;

import java.util.HashMap;

/**
 * Eagerly created singleton. Tasks and periodic runs are both keyed by HttpTask id.
 */
public class HttpTaskManager {
  private static final HttpTaskManager instance;
  private HashMap<Integer, HttpTask> tasks;
  private HashMap<Integer, PeriodicTask> periodicTasks;

  static
  {
    instance = new HttpTaskManager();
  }

  private HttpTaskManager() {
    this.tasks = new HashMap<Integer, HttpTask>();
    this.periodicTasks = new HashMap<Integer, PeriodicTask>();
  }

  public static HttpTaskManager getInstance() {
    return instance;
  }

  /**
   * A task with an already-registered id replaces the earlier one.
   */
  public void addTask(HttpTask paramHttpTask) {
    this.tasks.put(paramHttpTask.getId(), paramHttpTask);
  }

  /**
   * Also unregisters the task, so startTask returns false until addTask is called again. One-shot
   * runs are not tracked, so an in-flight one still reaches onResult.
   */
  public void cancelTask(int paramInt) {
    PeriodicTask localPeriodicTask = (PeriodicTask)this.periodicTasks.get(Integer.valueOf(paramInt));
    if (localPeriodicTask != null) {
      localPeriodicTask.stop();
      this.periodicTasks.remove(Integer.valueOf(paramInt));
    }
    this.tasks.remove(Integer.valueOf(paramInt));
  }

  /**
   * paramInt2 is the interval in seconds: above 0 repeats, 0 or less runs once. Returns false for
   * an unregistered id.
   */
  public boolean startTask(int paramInt1, HttpRequest paramHttpRequest, int paramInt2) {
    HttpTask localHttpTask = (HttpTask)this.tasks.get(Integer.valueOf(paramInt1));
    if (localHttpTask == null) return false;

    // Only one timer per id: any earlier periodic run is stopped first.
    PeriodicTask localPeriodicTask = (PeriodicTask) periodicTasks.get(Integer.valueOf(paramInt1));
    if (localPeriodicTask != null)
    {
      localPeriodicTask.stop();
      periodicTasks.remove(Integer.valueOf(paramInt1));
    }
    if (paramInt2 > 0)
    {
      localPeriodicTask = new PeriodicTask(localHttpTask, paramHttpRequest, paramInt2);
      this.periodicTasks.put(Integer.valueOf(localHttpTask.getId()), localPeriodicTask);
      localPeriodicTask.start();
    }
    else
    {
      new OneShotTask(localHttpTask, paramHttpRequest).start();
    }
    return true;
  }
}
