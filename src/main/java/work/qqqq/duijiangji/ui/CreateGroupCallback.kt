/*
 * Exposes a singleton (GroupSummary) -> Unit value whose invocation ignores the given summary.
 */
package work.qqqq.duijiangji.ui

import work.qqqq.duijiangji.data.GroupSummary

private object CreateGroupCallback : (GroupSummary) -> Unit {
    override fun invoke(summary: GroupSummary) {}
}

internal val createGroupCallback: (GroupSummary) -> Unit = CreateGroupCallback
