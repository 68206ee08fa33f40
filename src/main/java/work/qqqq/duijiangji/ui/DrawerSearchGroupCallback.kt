/*
 * Exposes a singleton (String) -> Unit value that ignores the text passed in.
 */
package work.qqqq.duijiangji.ui

private object DrawerSearchGroupCallback : (String) -> Unit {
    override fun invoke(text: String) {}
}

internal val drawerSearchGroupCallback: (String) -> Unit = DrawerSearchGroupCallback
