/*
 * Receives either a status code with two integer arguments or a lone code.
 */
package app.events

interface StatusListener {
    fun onStatus(code: Int, arg1: Int, arg2: Int)
    fun onCode(code: Int)
}
