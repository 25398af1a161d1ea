/*
 * Builds an OkHttp client whose interceptor writes every request and response, headers and bodies
 * included, to NAFidoLog with a "#http" prefix; NAFidoHttpAsyncTaskBase uses it when global
 * logging is on.
 */
@file:JvmName("NAFidoHttpAsyncTaskBaseKt")

package com.cyvotec.naonpasslib.fido.http

import com.cyvotec.naonpasslib.fido.common.NAFidoLog
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

private fun httpLoggingInterceptor() : HttpLoggingInterceptor {

    return HttpLoggingInterceptor { message -> NAFidoLog.log("#http\t$message") }
        .apply {
            level = HttpLoggingInterceptor.Level.BODY
        }
}

fun logHttpClient() : OkHttpClient {

    return OkHttpClient.Builder().apply {
        addInterceptor(httpLoggingInterceptor())
    }.build()
}
