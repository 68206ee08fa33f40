package work.qqqq.duijiangji.ui

import work.qqqq.duijiangji.data.GroupSummary

/**
 * Accepts a group summary and does nothing with it. Stateless singleton.
 */
private object MainActivityGroupSummaryNoOp8 : (GroupSummary) -> Unit {
    override fun invoke(summary: GroupSummary) {}
}

internal val createGroupCallback: (GroupSummary) -> Unit = MainActivityGroupSummaryNoOp8
