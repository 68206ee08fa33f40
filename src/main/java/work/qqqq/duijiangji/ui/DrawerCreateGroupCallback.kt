/*
 * Provides a separate singleton (GroupSummary) -> Unit value whose invocation returns without
 * using the summary.
 */
package work.qqqq.duijiangji.ui

import work.qqqq.duijiangji.data.GroupSummary

private object DrawerCreateGroupCallback : (GroupSummary) -> Unit {
    override fun invoke(summary: GroupSummary) {}
}

internal val drawerCreateGroupCallback: (GroupSummary) -> Unit = DrawerCreateGroupCallback
