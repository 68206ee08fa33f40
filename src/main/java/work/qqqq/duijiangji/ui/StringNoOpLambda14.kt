/*
 * Shared do-nothing string callback; calling it has no effect.
 */
package work.qqqq.duijiangji.ui

internal object StringNoOpLambda14 : (String) -> Unit {
    override fun invoke(text: String) {}
}
