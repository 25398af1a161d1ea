/*
 * Gives RandomSource the current thread's ThreadLocalRandom, so each thread draws from its own
 * generator.
 */
package app.random

import app.crypto.RandomSource
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class ThreadLocalRandomProvider : RandomSource() {
    override fun getRandom(): Random {
        return ThreadLocalRandom.current()
    }
}
