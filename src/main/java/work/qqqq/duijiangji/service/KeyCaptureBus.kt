package work.qqqq.duijiangji.service

import java.util.concurrent.atomic.AtomicReference

/**
 * Lock-free handoff of a one-shot key capture listener to [PttAccessibilityService].
 */
object KeyCaptureBus {
  private val listenerRef = AtomicReference<((Int) -> Unit)?>(null)

  /**
   * Replaces any pending listener, which is then never called.
   */
  fun startCapture(onCaptured: (Int) -> Unit) {
    listenerRef.set(onCaptured)
  }

  fun stopCapture() {
    listenerRef.set(null)
  }

  val isCapturing: Boolean
    get() = listenerRef.get() != null

  /** Called from the service when a key-down arrives while capturing; consumes the listener. */
  fun deliverKey(keyCode: Int): Boolean {
    // getAndSet makes delivery one-shot: if two keys race, only one gets the listener and capture
    // ends.
    val cb = listenerRef.getAndSet(null) ?: return false
    cb.invoke(keyCode)
    return true
  }
}
