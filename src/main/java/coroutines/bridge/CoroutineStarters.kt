/*
 * Runs a suspending block at once on the calling thread, without dispatch.
 * startCoroutineUndispatched hands every outcome to a completion continuation. runUndispatched
 * returns the outcome to the caller of a scope coroutine as a value or COROUTINE_SUSPENDED, or
 * throws it as an exception. The suppressions let the file reach internal members of
 * kotlinx.coroutines.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE")

package coroutines.bridge

import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.RECOVER_STACK_TRACES
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.recoverStackTrace
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.CoroutineStackFrame
import kotlin.coroutines.jvm.internal.probeCoroutineCreated

fun <R, T> startCoroutineUndispatched(
  block: suspend R.() -> T,
  receiver: R,
  completion: Continuation<T>
) {
  // The probe lets a debug agent track the coroutine. The returned continuation is the one that
  // must be resumed.
  val actualCompletion: Continuation<T> = probeCoroutineCreated(completion)
  val result: Any? = try {
    val coroutineContext: CoroutineContext = completion.context
    // Thread-context elements apply only to the synchronous part. They are restored before
    // completion is resumed.
    val oldValue: Any? = updateThreadContext(coroutineContext, null)
    try {
      // On the JVM a suspend R.() -> T is also a function of a receiver and a continuation.
      // Calling it this way runs the body on this thread up to its first suspension and returns
      // either a value or COROUTINE_SUSPENDED.
      @Suppress("UNCHECKED_CAST")
      (block as Function2<R, Continuation<T>, Any?>).invoke(receiver, actualCompletion)
    } finally {
      restoreThreadContext(coroutineContext, oldValue)
    }
  } catch (e: Throwable) {
    // A synchronous throw resumes completion with a failure instead of propagating to the caller.
    actualCompletion.resumeWith(Result.failure(e))
    return
  }
  // COROUTINE_SUSPENDED means the block will resume completion itself later.
  if (result !== COROUTINE_SUSPENDED) {
    @Suppress("UNCHECKED_CAST")
    actualCompletion.resumeWith(Result.success(result as T))
  }
}

fun <T, R> runUndispatched(
  coroutine: ScopeCoroutine<T>,
  receiver: R,
  block: suspend R.() -> T
): Any? {
  val result: Any? = try {
    @Suppress("UNCHECKED_CAST")
    (block as Function2<R, Continuation<T>, Any?>).invoke(receiver, coroutine)
  } catch (e: Throwable) {
    // A throw is wrapped so that it takes the same completion path as a value.
    CompletedExceptionally(e)
  }
  if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
  // Completes the scope coroutine with the block's result and yields its final state.
  val state: Any? = coroutine.makeCompletingOnce(result)
  // Unfinished children keep the scope completing, so the caller suspends.
  if (state === COMPLETING_WAITING_CHILDREN) return COROUTINE_SUSPENDED
  if (state is CompletedExceptionally) {
    val cause: Throwable = state.cause
    val uCont: Continuation<T> = coroutine.uCont
    // The stack trace is recovered only when enabled and the continuation exposes stack frames.
    throw if (!RECOVER_STACK_TRACES || uCont !is CoroutineStackFrame) cause
    else recoverStackTrace(cause, uCont)
  }
  // Unwraps the completed state to the plain value of type T.
  return state.unboxState()
}
