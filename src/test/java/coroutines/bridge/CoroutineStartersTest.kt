/*
 * Tests the package's starter functions startCoroutineUndispatched and runUndispatched by driving
 * them with hand-made continuations instead of a dispatcher. The file-level suppression gives the
 * test access to the library-internal ScopeCoroutine. Rec stores whatever Result reaches
 * resumeWith, so each case can tell whether the completion got a value, got a failure, or has not
 * been resumed yet. Suspension is made with suspendCoroutine, which hands out the continuation so
 * the test thread can resume it later.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package coroutines.bridge

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class CoroutineStartersTest {
  /** Records how it was resumed. */
  private class Rec<T> : Continuation<T> {
    /**
     * Stays null until the first resume; a second resume would overwrite it.
     */
    var result: Result<T>? = null
    /**
     * An empty context has no dispatcher, so a resume runs directly on the resuming thread.
     */
    override val context: CoroutineContext get() = EmptyCoroutineContext
    override fun resumeWith(result: Result<T>) { this.result = result }
  }

  @Test
  fun startCoroutineUndispatchedResumesCompletionWithValueFailureOrLater() {
    val caller = Thread.currentThread()
    var ranOn: Thread? = null
    val ok = Rec<String>()
    // "x" becomes the block's receiver, so this + "y" gives "xy"; running on the calling thread
    // shows nothing was dispatched.
    startCoroutineUndispatched<String, String>({ ranOn = Thread.currentThread(); this + "y" }, "x", ok)
    assertSame(caller, ranOn)
    assertEquals(Result.success("xy"), ok.result)

    val boom = IllegalStateException("boom")
    val failed = Rec<String>()
    // The thrown exception reaches the completion as a failure instead of propagating to the
    // caller.
    startCoroutineUndispatched<String, String>({ throw boom }, "x", failed)
    assertSame(boom, failed.result!!.exceptionOrNull())

    var later: Continuation<Int>? = null
    val suspended = Rec<Int>()
    // The block suspends, so the completion stays empty until resume(41) finishes 1 + 41 = 42.
    startCoroutineUndispatched<Int, Int>({ this + suspendCoroutine<Int> { later = it } }, 1, suspended)
    assertNull(suspended.result)
    later!!.resume(41)
    assertEquals(Result.success(42), suspended.result)
  }

  @Test
  fun runUndispatchedReturnsValueThrowsOrSuspendsUntilBlockAndChildrenFinish() {
    val ok = Rec<Int>()
    // The value 2 * 21 = 42 comes straight back to the caller, and the scope's completion is not
    // resumed.
    assertEquals(42, runUndispatched<Int, Int>(ScopeCoroutine(EmptyCoroutineContext, ok), 2) { this * 21 })
    assertNull(ok.result)

    val boom = IllegalStateException("boom")
    val thrown = assertThrows(IllegalStateException::class.java) {
      runUndispatched<Int, Int>(ScopeCoroutine(EmptyCoroutineContext, Rec()), 2) { throw boom }
    }
    assertSame(boom, thrown)

    var later: Continuation<Int>? = null
    val suspended = Rec<Int>()
    val scope = ScopeCoroutine(EmptyCoroutineContext, suspended)
    // A suspending block makes runUndispatched return the COROUTINE_SUSPENDED marker; the later
    // result goes to the scope's completion.
    assertSame(COROUTINE_SUSPENDED, runUndispatched<Int, Int>(scope, 1) { this + suspendCoroutine<Int> { later = it } })
    assertNull(suspended.result)
    later!!.resume(41)
    assertEquals(Result.success(42), suspended.result)

    // The block is done but a child still runs: the caller suspends until the child ends.
    var child: Continuation<Unit>? = null
    val waiting = Rec<Int>()
    // With the Unconfined dispatcher, the launched child starts in place and runs until it
    // suspends.
    val parent = ScopeCoroutine(Dispatchers.Unconfined, waiting)
    // The parent is both the scope and the receiver, so launch makes the child a child of this
    // scope.
    val state = runUndispatched<Int, CoroutineScope>(parent, parent) {
      launch { suspendCoroutine<Unit> { child = it } }
      7
    }
    assertSame(COROUTINE_SUSPENDED, state)
    assertNull(waiting.result)
    child!!.resume(Unit)
    assertEquals(Result.success(7), waiting.result)
  }
}
