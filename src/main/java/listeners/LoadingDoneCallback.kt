/*
 * A single callback with no arguments and no result.
 */
package listeners

interface LoadingDoneCallback {
    fun onDone()
}
