/*
 * Handles scheduled jobs: for job id 100 it has the push scheduler reschedule. Returning false
 * from both callbacks marks the work as done synchronously and asks for no retry.
 */
package com.cyvotec.gwoneui.push

import android.app.job.JobParameters
import android.app.job.JobService

import app.push.PushScheduler

class BackgroundService : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        if (params.jobId == 100) {
            PushScheduler.reschedule(applicationContext)
        }
        return false
    }

    override fun onStopJob(params: JobParameters): Boolean {
        return false
    }
}
