/*
 * Singleton registry that maps task ids to HttpTask callbacks and starts requests for them. A task
 * must be registered with addTask before startTask finds it by id. startTask either runs the
 * request once on a new thread or schedules it to repeat. Only the repeating runs are tracked, so
 * cancelTask can stop them.
 */
package app.http;

import java.util.HashMap;

public class HttpTaskManager {
  private static final HttpTaskManager instance;
  private HashMap<Integer, HttpTask> tasks;
  private HashMap<Integer, PeriodicTask> periodicTasks;

  /**
   * The instance is built when the class is loaded, so getInstance never returns null.
   */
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

  public void addTask(HttpTask task) {
    // A second task with the same id replaces the first one in the map.
    this.tasks.put(task.getId(), task);
  }

  public void cancelTask(int taskId) {
    PeriodicTask periodicTask = this.periodicTasks.get(Integer.valueOf(taskId));
    if (periodicTask != null) {
      periodicTask.stop();
      this.periodicTasks.remove(Integer.valueOf(taskId));
    }
    this.tasks.remove(Integer.valueOf(taskId));
  }

  /**
   * intervalSeconds is the interval in seconds: above 0 repeats, 0 or less runs once. Returns false for
   * an unregistered id.
   */
  public boolean startTask(int taskId, HttpRequest request, int intervalSeconds) {
    HttpTask task = this.tasks.get(Integer.valueOf(taskId));
    if (task == null) return false;

    // Starting an id that is already repeating stops the old timer first, so each id has at most
    // one periodic run.
    PeriodicTask periodicTask = periodicTasks.get(Integer.valueOf(taskId));
    if (periodicTask != null)
    {
      periodicTask.stop();
      periodicTasks.remove(Integer.valueOf(taskId));
    }
    if (intervalSeconds > 0)
    {
      periodicTask = new PeriodicTask(task, request, intervalSeconds);
      this.periodicTasks.put(Integer.valueOf(task.getId()), periodicTask);
      periodicTask.start();
    }
    else
    {
      // One-shot runs are not stored anywhere, so cancelTask cannot stop a run that has already
      // started, and it still calls onResult.
      new OneShotTask(task, request).start();
    }
    return true;
  }
}
