/*
 * Stateless callback that takes a string and ignores it entirely.
 */
package work.qqqq.duijiangji.ui

internal object StringNoOpLambda11 : (String) -> Unit {
    override fun invoke(text: String) {}
}
