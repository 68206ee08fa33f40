/*
 * Holds the app-wide state that screens collect as StateFlows and that services change through the
 * setter methods; each change publishes a new immutable list or map rather than editing the old
 * one. Network calls go through api, and lasting choices are saved through prefs. refreshGroups
 * resolves the primary group, sorts the list and seeds the call map, then selectGroup clears the
 * unread badge and starts a background loadMessages. Incoming events go through upsertMessage,
 * updateTranscript, applyMessageRecalled and updateMessageReads, which patch the per-group message
 * list and, where it matches, GroupSummary.lastMessage. Read marks are deduplicated in
 * process-local maps before requests are sent.
 */
package work.qqqq.duijiangji.data

import android.os.Build
import java.io.File
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Single source of truth for everything cross-screen: user profile,
 * groups, per-group messages, WebSocket connection state, and
 * the PTT state.
 */
class PttRepository(
    val prefs: AppPrefs,
    val api: ApiClient
) {
    /**
     * Volatile so that a write made on one thread is seen by reads on other threads.
     */
    @Volatile
    var isAppInForeground: Boolean = false

    /**
     * Runs fire-and-forget work (message loads, read marks) on the IO dispatcher; SupervisorJob
     * keeps one failed child from cancelling the others.
     */
    private val scope = kotlinx.coroutines.CoroutineScope(
        kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.IO
    )

    // ---- Read-only state flows ----
    private val _user = MutableStateFlow<UserProfile?>(prefs.getCachedUser())
    /**
     * Starts from the cached profile, so screens have a user before ensureAuthenticated finishes.
     */
    val user: StateFlow<UserProfile?> = _user.asStateFlow()

    private val _groups = MutableStateFlow<List<GroupSummary>>(emptyList())
    val groups: StateFlow<List<GroupSummary>> = _groups.asStateFlow()

    // [activeGroupId]      = the chat the user is currently looking at. Persisted; starts from the
    //                         primary group when one is saved.
    // [primaryGroupId]     = the user's home group, kept at the top of the groups list. Persisted;
    //                         can be null.
    private val _activeGroupId = MutableStateFlow<String?>(prefs.primaryGroupId ?: prefs.activeGroupId)
    /**
     * The primary group wins over the last saved active id: with primary "g1" and saved active
     * "g2", a cold start opens "g1".
     */
    val activeGroupId: StateFlow<String?> = _activeGroupId.asStateFlow()

    private val _primaryGroupId = MutableStateFlow<String?>(prefs.primaryGroupId)
    val primaryGroupId: StateFlow<String?> = _primaryGroupId.asStateFlow()

    /**
     * loadMessages and upsertMessage keep each list sorted by ascending id with no duplicate ids.
     */
    private val _messagesByGroup = MutableStateFlow<Map<String, List<VoiceMessage>>>(emptyMap())
    val messagesByGroup: StateFlow<Map<String, List<VoiceMessage>>> = _messagesByGroup.asStateFlow()

    private val _wsConnected = MutableStateFlow(false)
    val wsConnected: StateFlow<Boolean> = _wsConnected.asStateFlow()

    private val _pttState = MutableStateFlow<PttState>(PttState.Idle)
    val pttState: StateFlow<PttState> = _pttState.asStateFlow()

    private val _playingState = MutableStateFlow(PlayingState())
    val playingState: StateFlow<PlayingState> = _playingState.asStateFlow()

    /**
     * Who is currently holding the talk button per group (groupId → nickname).
     */
    private val _liveSpeakerByGroup = MutableStateFlow<Map<String, String>>(emptyMap())
    val liveSpeakerByGroup: StateFlow<Map<String, String>> = _liveSpeakerByGroup.asStateFlow()

    /**
     * Per-group unread badge counter. Maps groupId → number of
     * new messages the user hasn't "looked at" yet. Cleared when
     * the group is selected. Not persisted.
     */
    private val _unreadByGroup = MutableStateFlow<Map<String, Int>>(emptyMap())
    val unreadByGroup: StateFlow<Map<String, Int>> = _unreadByGroup.asStateFlow()

    /**
     * Per-group active call state, keyed by groupId. Only calls that are active with at least
     * one participant are kept. Seeded from the groups list in [refreshGroups] and updated
     * through [updateGroupCallState].
     *
     * Empty map = no live call anywhere the user is a member.
     */
    private val _groupCallsByGroup = MutableStateFlow<Map<String, GroupCallState>>(emptyMap())
    val groupCallsByGroup: StateFlow<Map<String, GroupCallState>> = _groupCallsByGroup.asStateFlow()

    /**
     * The current user's own call state. ONE per app.
     */
    private val _myCallState = MutableStateFlow<MyCallState>(MyCallState())
    val myCallState: StateFlow<MyCallState> = _myCallState.asStateFlow()

    /**
     * Replaces the whole value; nothing is merged with the previous state.
     */
    fun setMyCallState(state: MyCallState) { _myCallState.value = state }

    /** Highest message id per group already marked read on the server, so repeated
     *  calls without new content don't re-send. Process-local; cleared on cold start. */
    private val lastMarkedUpToByGroup = java.util.concurrent.ConcurrentHashMap<String, Long>()

    /** Single-message read/heard marks already fired. Key = messageId,
     *  value = the status we asked the server to set ("heard" < "read").
     *  Lets us re-fire when the status upgrades from heard → read without
     *  re-firing for repeats. */
    private val markedSingleStatus = java.util.concurrent.ConcurrentHashMap<Long, String>()

    /**
     * Blank group ids are ignored. A call counts as live only when it is active with
     * participantCount > 0. Anything else removes the group's entry: an active call with 0
     * participants drops it from the map, and the matching GroupSummary.activeCall becomes null,
     * so the map and the list agree.
     */
    fun updateGroupCallState(state: GroupCallState) {
        if (state.groupId.isBlank()) return
        _groupCallsByGroup.update { map ->
            if (state.active && state.participantCount > 0) map + (state.groupId to state)
            else map - state.groupId
        }
        // Also patch the matching GroupSummary's activeCall so list views can read it directly.
        _groups.update { groups ->
            groups.map { g ->
                if (g.id == state.groupId) {
                    g.copy(activeCall = if (state.active && state.participantCount > 0) state else null)
                } else g
            }
        }
    }

    // ---- One-shot UI events (for snackbars / banners) ----
    private val _uiEvents = MutableSharedFlow<UiEvent>(extraBufferCapacity = 32)
    /**
     * extraBufferCapacity 32 lets tryEmit succeed without suspending while up to 32 events wait
     * for slow collectors. There is no replay, so events emitted while nobody is collecting are
     * never delivered later.
     */
    val uiEvents: SharedFlow<UiEvent> = _uiEvents.asSharedFlow()

    // ---- Setters driven by services ----
    fun setWsConnected(connected: Boolean) { _wsConnected.value = connected }
    fun setPttState(state: PttState) { _pttState.value = state }
    fun setPlayingState(state: PlayingState) { _playingState.value = state }

    /**
     * Set the live speaker for a group; a null or blank nickname clears it.
     */
    fun setLiveSpeaker(groupId: String, nickname: String?) {
        // Builds a fresh copy so the map already emitted is never mutated.
        _liveSpeakerByGroup.update { current ->
            val next = current.toMutableMap()
            // For example, ("g1", "") removes g1's entry rather than storing an empty name.
            if (!nickname.isNullOrBlank()) next[groupId] = nickname else next.remove(groupId)
            next
        }
    }

    fun emitUiEvent(event: UiEvent) {
        // tryEmit never suspends, so this can be called outside coroutines; its Boolean result is
        // ignored, and an event that does not fit the buffer is dropped.
        _uiEvents.tryEmit(event)
    }

    // ---- User + auth ----
    /**
     * 自动登录入口。冷启动时：
     *   - 缓存里有 user + token → 立即用缓存（_user emit）+ getMe() 拉最新
     *   - 服务端返回 401 → 重新 register
     *   - 服务端 getMe 失败（其他错误）→ 继续用缓存
     *   - 无缓存无 token → 走原 register 流程
     */
    suspend fun ensureAuthenticated(): UserProfile {
        val cached = prefs.getCachedUser()
        val cachedToken = prefs.token
        if (cached != null && !cachedToken.isNullOrBlank()) {
            _user.value = cached
            // 校验 + 拿最新 user
            try {
                // A failure here goes to the catch blocks below, after the cached user has already
                // been published.
                val me = api.getMe()
                prefs.saveUser(me.user)
                _user.value = me.user
                // Now that we're authenticated, also bind the hardware ID on the backend
                // when it differs from the local device id.
                val hwId = prefs.getHardwareDeviceId()
                if (!hwId.isNullOrBlank() && prefs.getOrCreateDeviceId() != hwId) {
                    // A failed bind does not fail authentication. The local device id changes only
                    // when the server returns true.
                    runCatching {
                        if (api.bindHardwareDeviceId(hwId)) prefs.setDeviceId(hwId)
                    }
                }
                return me.user
            } catch (e: ApiException) {
                // 401 falls through to re-register; 其他错误 → 用缓存不阻塞 UX
                if (e.code != 401) return cached
            } catch (_: Exception) {
                // Non-API errors, such as network failures, also keep the cached user.
                return cached
            }
        }
        // Reached when there is no cached user or token, or when getMe returned 401. The device id
        // comes from prefs and is created there if absent. Errors from autoRegister go to the
        // caller.
        val deviceId = prefs.getOrCreateDeviceId()
        // Use the device model as nickname only when it is short enough.
        val nickname = Build.MODEL?.takeIf { it.isNotBlank() && it.length <= 14 }
        val r = api.autoRegister(deviceId, nickname)
        // Stores the new token together with the user, so the next cold start takes the cached
        // path above.
        prefs.saveUser(r.user, r.token)
        _user.value = r.user
        return r.user
    }

    // ---- Groups ----
    /**
     * Pull the latest group list from the server and reconcile local state.
     *
     * [selectPrimaryOnInit] — when true AND there is a primary group, snap the
     * UI's active selection to it. When false (default), keep the current
     * selection if it is still in the list.
     */
    suspend fun refreshGroups(selectPrimaryOnInit: Boolean = false): List<GroupSummary> {
        // If listGroups throws, the exception reaches the caller before any state has changed.
        var list = api.listGroups()
        // Resolve primary group with these priorities:
        //  1. Zero groups → null.
        //  2. Server returned exactly one group → treat it as the primary.
        //  3. Saved primary still valid (group still exists in server list).
        //  4. Otherwise → first group in the list.
        val saved = _primaryGroupId.value
        // Examples: a saved "b" with list [a, c] resolves to a; a list of only [b] resolves to b
        // whatever was saved.
        val resolvedPrimary: String? = when {
            list.isEmpty() -> null
            list.size == 1 -> list.first().id
            saved != null && list.any { it.id == saved } -> saved
            else -> list.first().id                    // saved missing → fall back to first
        }
        // Prefs are written only when the primary changes. The re-sort that setPrimaryGroup
        // applies to the old list is replaced at the assignment below.
        if (resolvedPrimary != saved) setPrimaryGroup(resolvedPrimary)

        // Reorder so the primary group is at the top of the list, the rest by
        // most recent activity.
        if (resolvedPrimary != null) {
            // The primary group sorts first, then the rest by newest lastMessage createdAt,
            // falling back to the group's own createdAt. A null primary means the list is empty,
            // so skipping the sort changes nothing.
            list = list.sortedWith(
                compareByDescending<GroupSummary> { it.id == resolvedPrimary }
                    .thenByDescending { it.lastMessage?.createdAt ?: it.createdAt }
            )
        }

        _groups.value = list
        // Seed the _groupCallsByGroup map from the activeCall nested on each GroupSummary.
        _groupCallsByGroup.value = buildMap {
            list.forEach { g ->
                val ac = g.activeCall
                if (ac != null && ac.active && ac.participantCount > 0)
                    put(g.id, ac)
            }
        }

        val cur = _activeGroupId.value
        // There is no else branch: when the current selection is still in the list and no snap was
        // asked for, selectGroup is not called and no message load starts.
        when {
            // Lock UI to the primary group.
            selectPrimaryOnInit && resolvedPrimary != null -> selectGroup(resolvedPrimary)

            // Normal path: keep current if still valid, else fall back to the primary or whatever the list now leads with.
            cur == null || list.none { it.id == cur } -> selectGroup(resolvedPrimary ?: list.firstOrNull()?.id)
        }
        return list
    }

    /**
     * Persist the user's "home" group and move it to the top of the cached
     * group list. Pass null to clear it.
     */
    fun setPrimaryGroup(groupId: String?) {
        // The flow is updated before prefs, so collectors see the new primary at once.
        _primaryGroupId.value = groupId
        prefs.primaryGroupId = groupId
        // Re-order the cached list so the new primary surfaces at the top.
        _groups.update { existing ->
            if (groupId == null) existing
            else existing.sortedWith(
                compareByDescending<GroupSummary> { it.id == groupId }
                    .thenByDescending { it.lastMessage?.createdAt ?: it.createdAt }
            )
        }
    }

    /**
     * A null id clears the selection and saves null, and nothing is loaded. Selecting the same
     * group twice launches two loads, and loadMessages merges their results by id.
     */
    fun selectGroup(groupId: String?) {
        _activeGroupId.value = groupId
        prefs.activeGroupId = groupId
        groupId?.let {
            markGroupRead(it)
            // Load the latest messages from the server. Idempotent (key = messageId);
            // failures are ignored.
            scope.launch {
                // Any failure, network or parsing, is swallowed inside the launched coroutine, so
                // selection never fails.
                runCatching { loadMessages(it) }
            }
        }
    }

    /**
     * Bump the unread badge for a group. Caller decides whether to call
     * (no filtering by selected group here).
     */
    fun incrementUnread(groupId: String) {
        // A missing count starts at 0, so the first call for a group gives 1.
        _unreadByGroup.update { m -> m + (groupId to ((m[groupId] ?: 0) + 1)) }
    }

    fun markGroupRead(groupId: String) {
        // Returns the same map instance when the group has no badge.
        _unreadByGroup.update { m -> if (groupId in m) m - groupId else m }
    }

    fun getActiveGroup(): GroupSummary? {
        // Falls back to the first group when there is no active id or when the active id is no
        // longer in the list; returns null for an empty list.
        val id = _activeGroupId.value ?: return _groups.value.firstOrNull()
        return _groups.value.firstOrNull { it.id == id } ?: _groups.value.firstOrNull()
    }

    // ---- Messages ----
    /**
     * Load a window of history. Returns the SAME list that was just
     * fetched and merged into `_messagesByGroup` (not a re-fetch) so callers can
     * decide whether to stay pinned-to-bottom (initial load) or restore
     * scroll-anchor (load-older) knowing which messages are NEW.
     */
    suspend fun loadMessages(groupId: String, beforeId: Long? = null): List<VoiceMessage> {
        // Exceptions from the request go to the caller, and the map stays untouched.
        val fresh = api.listMessages(groupId, beforeId, limit = 50)
        _messagesByGroup.update { currentMap ->
            val existing = currentMap[groupId] ?: emptyList()
            // A non-null beforeId means an older page is being loaded. On duplicate ids the later
            // entry in merged wins, so for an older page the cached copy survives, and for a
            // latest-page load the fresh copy replaces it.
            val merged = if (beforeId != null) fresh + existing else existing + fresh
            // De-dupe by id, then sort so all callers see a stable order.
            val byId = LinkedHashMap<Long, VoiceMessage>()
            for (m in merged) byId[m.id] = m
            // Order comes from the id sort, not from the prepend or append position.
            currentMap + (groupId to byId.values.sortedBy { it.id })
        }
        // Returns only the fetched page, e.g. 50 items even when the merged list now holds 120.
        return fresh
    }

    /** Insert or update a single message. */
    fun upsertMessage(msg: VoiceMessage) {
        _messagesByGroup.update { currentMap ->
            val list = currentMap[msg.groupId] ?: emptyList()
            // Any older copy with the same id is dropped, so the incoming message replaces it.
            val merged = list.filter { it.id != msg.id } + msg
            val sorted = merged.sortedBy { it.id }
            currentMap + (msg.groupId to sorted)
        }
        // Bump group summary's lastMessage. Keep the primary group pinned to
        // the top of the sorted list so it doesn't drift down just because
        // some other group has a new message.
        val primary = _primaryGroupId.value
        // If the message's group is not in the list, only the message map changes.
        _groups.update { groups ->
            val updated = groups.map { g ->
                if (g.id == msg.groupId) g.copy(lastMessage = msg) else g
            }
            if (primary != null) {
                updated.sortedWith(
                    compareByDescending<GroupSummary> { it.id == primary }
                        .thenByDescending { it.lastMessage?.createdAt ?: it.createdAt }
                )
            } else {
                // With no primary, the list is ordered only by newest activity.
                updated.sortedByDescending { it.lastMessage?.createdAt ?: it.createdAt }
            }
        }
    }

    /**
     * A transcript is ready. Update the cached message row (and the group's
     * lastMessage if it is the same message) with the text and status.
     */
    fun updateTranscript(groupId: String, messageId: Long, transcript: String, status: String) {
        _messagesByGroup.update { currentMap ->
            val list = currentMap[groupId] ?: return@update currentMap
            val updated = list.map { msg ->
                if (msg.id == messageId) {
                    msg.copy(transcript = transcript, transcriptStatus = status)
                } else msg
            }
            currentMap + (groupId to updated)
        }
        _groups.update { groups ->
            groups.map { g ->
                if (g.id == groupId && g.lastMessage?.id == messageId) {
                    // Safe to use without a null check because the condition above matched a
                    // non-null lastMessage id.
                    g.copy(lastMessage = g.lastMessage.copy(transcript = transcript, transcriptStatus = status))
                } else g
            }
        }
    }

    /**
     * Replace any locally cached representation of [messageId] with the
     * server-supplied [updatedMsg]. Walks both the per-group message list and
     * the GroupSummary lastMessage.
     */
    fun applyMessageRecalled(groupId: String, messageId: Long, updatedMsg: VoiceMessage) {
        _messagesByGroup.update { currentMap ->
            val list = currentMap[groupId] ?: return@update currentMap
            // The id is unchanged, so the sorted order of the list still holds without re-sorting.
            val replaced = list.map { if (it.id == messageId) updatedMsg else it }
            currentMap + (groupId to replaced)
        }
        _groups.update { groups ->
            groups.map { g ->
                if (g.id == groupId && g.lastMessage?.id == messageId) {
                    // The summary is patched only when its lastMessage is the recalled message.
                    g.copy(lastMessage = updatedMsg)
                } else g
            }
        }
    }

    /** Refresh the in-memory message row with the latest
     *  server-aggregated read/heard fields. */
    fun updateMessageReads(
        groupId: String,
        messageId: Long,
        heardCount: Int,
        heardBy: List<String>,
        readCount: Int,
        readBy: List<String>,
    ) {
        // Only the cached message row changes; GroupSummary.lastMessage keeps its earlier counts.
        _messagesByGroup.update { currentMap ->
            val list = currentMap[groupId] ?: return@update currentMap
            val updated = list.map { msg ->
                if (msg.id == messageId) {
                    msg.copy(
                        heardCount = heardCount,
                        heardBy = heardBy,
                        readCount = readCount,
                        readBy = readBy,
                    )
                } else msg
            }
            currentMap + (groupId to updated)
        }
    }

    /** Batch-mark as read on the server every voice message from other
     *  senders up to the newest cached one in the group. System messages
     *  and own messages are skipped.
     *  Idempotent: caches the maxId per group so re-calling without
     *  new content does nothing. */
    fun markGroupReadOnServer(groupId: String) {
        // Without a stored user id nothing is marked.
        val myId = prefs.userId ?: return
        val msgs = _messagesByGroup.value[groupId].orEmpty()
        // Only voice messages whose sender is known and is not the current user count. If none
        // remain, the method returns.
        val maxOtherId = msgs
            .filter { it.msgType == "voice" && it.senderId != null && it.senderId != myId }
            .maxByOrNull { it.id }
            ?.id ?: return
        val prev = lastMarkedUpToByGroup[groupId] ?: 0L
        // Example: prev 120 and maxOtherId 118 returns here; maxOtherId 125 records 125 and sends.
        if (maxOtherId <= prev) return
        // Recorded before the request, and request failures are swallowed, so a failed send is not
        // repeated until a newer message raises maxOtherId.
        lastMarkedUpToByGroup[groupId] = maxOtherId
        scope.launch {
            // Passes no id list and maxOtherId as the upper bound, so the server marks the whole
            // range.
            runCatching { api.markMessagesRead(groupId, null, maxOtherId, "read") }
        }
    }

    /** Exact per-message ack with the given status ("heard" or "read").
     *  IDs whose status hasn't changed are skipped. Upgrading heard→read
     *  re-fires. */
    fun markSingleMessageReadOnServer(groupId: String, messageId: Long, status: String = "read") {
        // Example: with nothing recorded, "heard" is sent; a later "read" sends again because prev
        // is "heard"; any call after that stops because prev is "read".
        val prev = markedSingleStatus[messageId]
        // Already at this level or deeper → skip.
        if (prev == "read" || prev == status) return
        // Recorded before the launch, and failures are swallowed, so a failed ack for this status
        // is not retried.
        markedSingleStatus[messageId] = status
        scope.launch {
            runCatching { api.markMessagesRead(groupId, listOf(messageId), null, status) }
        }
    }

    /**
     * Update the online count for one group.
     */
    fun updateGroupPresence(groupId: String, onlineCount: Int) {
        // The count is replaced as given, with no check on its range.
        _groups.update { groups ->
            groups.map { g ->
                if (g.id == groupId) g.copy(onlineCount = onlineCount) else g
            }
        }
    }

    /**
     * Optimistically bump the cached pendingCount of a group so the badge
     * appears immediately.
     */
    fun incrementPendingCount(groupId: String) {
        // Local only; the next refreshGroups replaces the list, and with it this count, with the
        // server's value.
        _groups.update { groups ->
            groups.map { g ->
                if (g.id == groupId) g.copy(pendingCount = g.pendingCount + 1) else g
            }
        }
    }

    /**
     * Locally drop a group from cached state (groups list, message map,
     * call state) without a network call, then move the primary and active
     * selection off it if needed.
     */
    fun removeGroupLocally(groupId: String) {
        // The groups list is filtered first, so remaining below already excludes the removed
        // group.
        _groups.update { groups -> groups.filterNot { it.id == groupId } }
        _messagesByGroup.update { current -> current - groupId }
        _groupCallsByGroup.update { current -> current - groupId }
        val remaining = _groups.value
        val primaryWasRemoved = _primaryGroupId.value == groupId
        // The primary moves to the first remaining group, or to null when none remain, and this is
        // saved through setPrimaryGroup.
        if (primaryWasRemoved) setPrimaryGroup(remaining.firstOrNull()?.id)
        if (_activeGroupId.value == groupId) {
            // Honour primary first; otherwise fallback to first-in-list / null.
            val nextActive = _primaryGroupId.value ?: remaining.firstOrNull()?.id
            selectGroup(nextActive)
        }
    }

    // ---- Profile patching ----
    fun updateUserLocally(profile: UserProfile) {
        // Saves to prefs before publishing; the token stored with the earlier save is not passed
        // here.
        prefs.saveUser(profile)
        _user.value = profile
    }

    // ---- PTT 操作 ----
    suspend fun uploadVoice(groupId: String, audioFile: File, durationMs: Int): VoiceMessage {
        // Upload errors go to the caller. On success the message enters the cache and bumps its
        // group's lastMessage at once.
        val msg = api.uploadVoice(groupId, audioFile, durationMs)
        upsertMessage(msg)
        return msg
    }
}
