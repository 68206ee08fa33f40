/*
 * Exposes a singleton (String) -> Unit value whose invocation ignores the given text.
 */
package work.qqqq.duijiangji.ui

private object SearchGroupCallback : (String) -> Unit {
    override fun invoke(text: String) {}
}

internal val searchGroupCallback: (String) -> Unit = SearchGroupCallback
