package app.mainthread

import app.eventloop.m0_2

/**
 * Base class of dispatchers that run on an Android [android.os.Handler].
 */
internal abstract class MainDispatcherBase : m0_2()
