/*
 * Pairs one group's call state, looked up by id, with the user's own call state.
 */
package work.qqqq.duijiangji.ui

import work.qqqq.duijiangji.data.GroupCallState
import work.qqqq.duijiangji.data.MyCallState

suspend fun groupCallStateCombiner (groupId: String, map: Map<String, GroupCallState>, state: MyCallState)
      : Pair<GroupCallState?, MyCallState> {
          // If groupId is not in the map, the first value of the pair is null.
          return map[groupId] to state
        }
