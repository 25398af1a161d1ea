/*
 * Keeps a weighted use count and a lazily created queue of delayed tasks; scheduling adds to the
 * queue, processNextTask takes a task from it and runs it, and shutdown happens only after a count
 * drop that follows a weight-1 increment.
 */
package app.eventloop

import kotlinx.coroutines.internal.a_2

abstract class EventLoop : TaskDispatcher() {
    private var useCount: Long = 0L
    private var shutdownRequested = false
    private var delayedQueue: a_2<DelayedTask<*>>? = null

    protected open fun shutdown() {}

    /**
     * true weighs 4294967296 (2^32) and false weighs 1, so a single true use outweighs any count
     * of false uses below 2^32.
     */
    private fun useCountDelta(delta: Boolean): Long = if (delta) 4294967296L else 1L

    fun scheduleDelayedTask(task: DelayedTask<*>) {
        // The queue exists only after the first task is scheduled, so the methods below treat a
        // null queue as having nothing to run.
        val heap = delayedQueue ?: a_2<DelayedTask<*>>().also { delayedQueue = it }
        heap.a(task)
    }

    protected open fun getNextTime(): Long {
        val heap = delayedQueue
        return if (heap == null || heap.b()) Long.MAX_VALUE else 0L
    }

    fun isActive(): Boolean = useCount >= useCountDelta(true)

    fun isQueueEmpty(): Boolean {
        return delayedQueue?.b() ?: true
    }

    fun processNextTask(): Boolean {
        val task = delayedQueue?.c() ?: return false
        task.run()
        return true
    }

    fun decrementUseCount(delta: Boolean) {
        useCount -= useCountDelta(delta)
        // For example, one incrementUseCount(false) followed by one decrementUseCount(false) takes
        // the count from 0 to 1 and back to 0, so shutdown runs.
        if (useCount <= 0L) {
            if (shutdownRequested) {
                shutdown()
            }
        }
    }

    fun incrementUseCount(delta: Boolean) {
        useCount += useCountDelta(delta)
        if (!delta) {
            shutdownRequested = true
        }
    }
}
