package work.qqqq.duijiangji.ui

import work.qqqq.duijiangji.data.GroupCallState
import work.qqqq.duijiangji.data.MyCallState

/** Combines PTT call state inputs. */
internal fun combineCallState(
    groupId: String?,
    callStates: Map<String, GroupCallState>,
    me: MyCallState
) = Triple(groupId, callStates, me)
