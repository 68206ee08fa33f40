/*
 * Main push-to-talk screen: it shows the message list, the group drawer, the call banner and the
 * talk button, and routes a chosen hardware key into talking. onCreate builds the lists and
 * listeners, starts the flow observers, asks for permissions, and then signs in and starts
 * PttForegroundService. State lives in flows on app.repo. Collector objects built from this
 * activity render that state, which is why the binding and adapters are internal. onResume and
 * onPause keep the repository's foreground flag in step with the screen. Each screen action goes
 * to the service, the repository or a Dialogs sheet.
 */
package work.qqqq.duijiangji.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.view.KeyEvent
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import work.qqqq.duijiangji.R
import work.qqqq.duijiangji.WavePttApp
import work.qqqq.duijiangji.data.AppPrefs
import work.qqqq.duijiangji.databinding.ActivityMainBinding
import work.qqqq.duijiangji.service.KeyCaptureBus
import work.qqqq.duijiangji.service.PttAccessibilityService
import work.qqqq.duijiangji.service.PttForegroundService

/**
 * Single activity hosting every main-screen view. Talking itself is started and stopped through
 * PttForegroundService's static requests.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Internal so the collector and callback helpers that receive this activity can write to views
     * and adapters. It is set in onCreate before any observer starts.
     */
    internal lateinit var binding: ActivityMainBinding
    internal lateinit var messageAdapter: MessageAdapter
    internal lateinit var drawerGroupAdapter: DrawerGroupAdapter

    /**
     * True between the in-app hardware-key down that requested talking and its matching up. It
     * blocks repeat starts and stops that have no start.
     */
    private var inAppHoldingHwKey = false
    internal var lastMessageCount = 0

    /**
     * Read from the application singleton on every access, not cached.
     */
    internal val app: WavePttApp get() = WavePttApp.instance

    /**
     * Result of the permission request. The service starts if the microphone was granted now, or
     * was already granted (for example when only notifications were asked for). The chip is
     * refreshed either way.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        if (result[Manifest.permission.RECORD_AUDIO] == true ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        ) {
            PttForegroundService.startService(this, false)
        }
        refreshHardwareStatusChip()
    }

    /** Packs the five values the group header and drawer render from (see GroupStateCollector). */
    data class Quint<A, B, C, D, E>(val first: A, val second: B, val third: C, val fourth: D, val fifth: E)

    override fun onCreate(savedInstanceState: Bundle?) {
        /**
         * The theme is applied before super.onCreate and before the view is inflated, so the
         * window and views pick it up.
         */
        ThemeHelper.applyActivityTheme(this)
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        /**
         * Order matters: the adapters must exist before observeState, because its collectors push
         * data into them. A lateinit read before setup would throw.
         */
        setupRecyclerViews()
        setupControls()
        observeState()
        requestCorePermissionsIfNeeded()
        bootstrapAccountAndService()
        /**
         * Runs last, so a group named by the launching intent overrides whatever selection was
         * restored.
         */
        openGroupOf(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A later intent delivered to this running instance can also switch the shown group.
        openGroupOf(intent)
    }

    /** A voice notification opens the app on its group (extra_group_id, set by PttForegroundService). */
    private fun openGroupOf(intent: Intent?) {
        // A null intent or an absent extra does nothing.
        intent?.getStringExtra("extra_group_id")?.let { app.repo.selectGroup(it) }
    }

    /** The user views this group: its notification is cleared and its messages are marked read. */
    private fun viewGroup(groupId: String) {
        PttForegroundService.clearGroupNotification(this, groupId)
        app.repo.markGroupReadOnServer(groupId)
    }

    override fun onResume() {
        super.onResume()
        app.repo.isAppInForeground = true
        // On every return to the screen, the group on show has its notification cleared and its
        // messages marked read.
        app.repo.activeGroupId.value?.let { viewGroup(it) }
        refreshHardwareStatusChip()
        updateSpeakerIcon()
        // Without microphone permission the service is not started from here. With it, the start
        // request repeats on each resume.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            PttForegroundService.startService(this, false)
        }
    }

    override fun onPause() {
        super.onPause()
        app.repo.isAppInForeground = false
    }

    internal fun requestCorePermissionsIfNeeded() {
        // Only missing permissions are collected, so an empty list means no system dialog is
        // shown.
        val needed = mutableListOf<String>()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            needed += Manifest.permission.RECORD_AUDIO
        }
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so it is asked for only
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            needed += Manifest.permission.POST_NOTIFICATIONS
        }
        if (needed.isNotEmpty()) {
            permissionLauncher.launch(needed.toTypedArray())
        }
    }

    private fun bootstrapAccountAndService() {
        // Sign-in, service start, group refresh and message load run in sequence, and any failure
        // skips the remaining steps. The failure path still starts the service, so it runs even
        // when the server cannot be reached yet.
        lifecycleScope.launch {
            runCatching {
                app.repo.ensureAuthenticated()
                PttForegroundService.startService(this@MainActivity, false)
                app.repo.refreshGroups()
                // Messages are loaded only when a group is already active after the refresh.
                app.repo.activeGroupId.value?.let { app.repo.loadMessages(it) }
            }.onFailure {
                Toast.makeText(this@MainActivity, "连接服务器中，请稍候…", Toast.LENGTH_SHORT).show()
                PttForegroundService.startService(this@MainActivity, false)
            }
        }
    }

    private fun setupRecyclerViews() {
        // stackFromEnd fills the list from the bottom, keeping the latest messages in view.
        val layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        binding.rvMessages.layoutManager = layoutManager
        // The user id is read through a lambda at bind time, so a later sign-in is seen. It
        // becomes an empty string when no id is stored. Taps toggle manual playback in the shared
        // queue.
        messageAdapter = MessageAdapter(
            { app.prefs.userId.orEmpty() },
            { msg -> app.playbackQueue.togglePlayManual(msg) },
        )
        binding.rvMessages.adapter = messageAdapter

        binding.swipeRefresh.setColorSchemeColors(android.graphics.Color.parseColor("#FF6B2B"))
        binding.swipeRefresh.setProgressBackgroundColorSchemeColor(
            android.graphics.Color.parseColor("#1C2532")
        )
        binding.swipeRefresh.setOnRefreshListener {
            // With no active group the spinner is stopped at once, since there is nothing to
            // refresh.
            val groupId = app.repo.activeGroupId.value ?: run {
                binding.swipeRefresh.isRefreshing = false
                return@setOnRefreshListener
            }
            lifecycleScope.launch { refreshMessages(this@MainActivity, groupId) }
        }

        binding.rvDrawerGroups.layoutManager = LinearLayoutManager(this)
        // Choosing a group in the drawer selects it, clears its notification, marks it read and
        // closes the drawer.
        drawerGroupAdapter = DrawerGroupAdapter { group ->
            app.repo.selectGroup(group.id)
            viewGroup(group.id)
            binding.drawerLayout.closeDrawer(GravityCompat.START)
        }
        binding.rvDrawerGroups.adapter = drawerGroupAdapter
    }

    private fun setupControls() {
        binding.btnMenu.setOnClickListener { binding.drawerLayout.openDrawer(GravityCompat.START) }
        // With no active group, the header opens the drawer instead of the info sheet.
        binding.channelHeaderClick.setOnClickListener {
            val gid = app.repo.activeGroupId.value
            if (gid != null) Dialogs.showGroupInfoSheet(this, gid)
            else binding.drawerLayout.openDrawer(GravityCompat.START)
        }
        binding.btnSpeakerToggle.setOnClickListener {
            // The toggle flips the stored preference first, so the icon and the toast below read
            // the new value. The service's keep-alive is refreshed to match.
            app.prefs.autoPlayEnabled = !app.prefs.autoPlayEnabled
            updateSpeakerIcon()
            PttForegroundService.refreshKeepAlive(this)
            Toast.makeText(
                this,
                if (app.prefs.autoPlayEnabled) "已开启对讲机即时自动播报"
                else "已静音自动播报（仅留存文字与消息记录）",
                Toast.LENGTH_SHORT,
            ).show()
        }
        binding.btnGroupInfo.setOnClickListener {
            val gid = app.repo.activeGroupId.value
            if (gid != null) Dialogs.showGroupInfoSheet(this, gid)
            else Toast.makeText(this, "请先创建或加入一个群组", Toast.LENGTH_SHORT).show()
        }
        binding.btnScheduleVoice.setOnClickListener {
            // The full group is fetched, not just its id, because the dialog also needs the owner
            // id.
            val group = app.repo.getActiveGroup()
            if (group != null) ScheduleVoiceDialog.show(this, group.id, group.ownerId)
            else Toast.makeText(this, "请先创建或加入一个群组", Toast.LENGTH_SHORT).show()
        }
        binding.btnSettings.setOnClickListener {
            Dialogs.showSettingsSheet(this, settingsSheetCallback(this))
        }
        binding.hwKeyStatusChip.setOnClickListener {
            Dialogs.showSettingsSheet(this, hwKeySettingsCallback(this))
        }
        binding.btnStopPlayback.setOnClickListener { app.playbackQueue.stopCurrent() }
        binding.btnGroupCall.setOnClickListener {
            val gid = app.repo.activeGroupId.value
            if (gid != null) Dialogs.showGroupCallSheet(this, gid)
            else Toast.makeText(this, "请先创建或加入一个群组", Toast.LENGTH_SHORT).show()
        }
        binding.btnCallBannerAction.setOnClickListener {
            (app.repo.myCallState.value.groupId ?: app.repo.activeGroupId.value)?.let { Dialogs.showGroupCallSheet(this, it) }
        }
        binding.btnCallBannerHangup.setOnClickListener { app.callManager.leaveCall(notifyUser = true) }
        binding.btnEmptyCreate.setOnClickListener {
            Dialogs.showCreateGroupSheet(this, createGroupCallback)
        }
        binding.btnEmptySearch.setOnClickListener {
            Dialogs.showSearchGroupSheet(this, searchGroupCallback)
        }
        binding.drawerProfileCard.setOnClickListener { Dialogs.showEditNicknameDialog(this) }
        binding.btnDrawerCreate.setOnClickListener {
            binding.drawerLayout.closeDrawer(GravityCompat.START)
            Dialogs.showCreateGroupSheet(this, drawerCreateGroupCallback)
        }
        binding.btnDrawerSearch.setOnClickListener {
            binding.drawerLayout.closeDrawer(GravityCompat.START)
            Dialogs.showSearchGroupSheet(this, drawerSearchGroupCallback)
        }
        binding.btnDrawerSettings.setOnClickListener {
            binding.drawerLayout.closeDrawer(GravityCompat.START)
            Dialogs.showSettingsSheet(this, drawerSettingsSheetCallback(this))
        }
        binding.btnDrawerPermissions.setOnClickListener { binding.drawerLayout.closeDrawer(GravityCompat.START); Dialogs.showPermissionsSheet(this) }

        // Without microphone permission, a press only triggers the permission request and no
        // talking starts. The release handler below still sends its stop request.
        binding.pttButton.setOnPressStart {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                requestCorePermissionsIfNeeded()
            } else {
                // The second argument is false for the on-screen button and true on the
                // hardware-key path in dispatchKeyEvent.
                PttForegroundService.requestStartTalking(this, false)
            }
        }
        binding.pttButton.setOnCancelZoneChanged { cancelled ->
            PttForegroundService.instance?.setCancelZone(cancelled)
            if (cancelled) app.tonePlayer.vibrateShort(22)
        }
        binding.pttButton.setOnPressEnd { cancelled ->
            PttForegroundService.requestStopTalking(this, cancelled)
        }
    }

    private fun observeState() {
        // Every collector runs in lifecycleScope, so it ends when the activity is destroyed but
        // keeps running while the activity is only stopped.
        lifecycleScope.launch { app.repo.user.collect(userCollector(this@MainActivity)) }
        lifecycleScope.launch {
            // combine emits only after all five flows have emitted once, then again on any
            // change.
            combine(
                app.repo.groups, app.repo.activeGroupId, app.repo.primaryGroupId, app.repo.wsConnected,
                app.repo.unreadByGroup, ::combineGroupState,
            ).collect(groupsStateCollector(this@MainActivity))
        }
        lifecycleScope.launch {
            // Re-renders the message list whenever the active group, any group's messages or the
            // playback state changes.
            combine(app.repo.activeGroupId, app.repo.messagesByGroup, app.repo.playingState, ::combineMessages)
                .collect(messagesCollector(this@MainActivity))
        }
        lifecycleScope.launch {
            // The three values are passed as a Triple so the speaker indicator can follow both
            // playback and live speakers of the active group.
            combine(app.repo.activeGroupId, app.repo.playingState, app.repo.liveSpeakerByGroup) { activeId, playing, speakers ->
                Triple(activeId, playing, speakers)
            }.collect(speakerCollector(this@MainActivity))
        }
        lifecycleScope.launch {
            // Call rendering reacts to the active group, the live calls per group and the user's
            // own call state.
            combine(app.repo.activeGroupId, app.repo.groupCallsByGroup, app.repo.myCallState, ::combineCallState)
                .collect(CallStateCollector(this@MainActivity))
        }
        lifecycleScope.launch { app.repo.pttState.collect(pttStateCollector(this@MainActivity)) }
        lifecycleScope.launch { app.repo.uiEvents.collect(uiEventCollector(this@MainActivity)) }
    }

    internal fun updateSpeakerIcon() {
        binding.btnSpeakerToggle.setImageResource(
            if (app.prefs.autoPlayEnabled) R.drawable.ic_volume_on else R.drawable.ic_volume_off
        )
    }

    internal fun refreshHardwareStatusChip() {
        val prefs = app.prefs
        // Example: when the hardware key is enabled, the accessibility service is on and battery
        // optimisation is ignored, the chip shows the key label with a green dot. If either of
        // those is missing, it shows an amber prompt instead.
        val keyLabel = AppPrefs.keyCodeLabel(prefs.hardwareKeyCode)
        val accOn = PttAccessibilityService.isEnabledInSettings(this)
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        val batteryOk = pm.isIgnoringBatteryOptimizations(packageName)

        // A disabled hardware key wins over every other check and shows a grey dot.
        if (!prefs.hardwareKeyEnabled) {
            binding.tvHwKeyStatus.text = "实体键对讲已关闭 · 点击设置"
            binding.hwKeyStatusDot.background = circleDot("#64748B")
            return
        }
        when {
            accOn && batteryOk -> {
                binding.tvHwKeyStatus.text = "实体键：$keyLabel · 锁屏/后台已就绪"
                binding.hwKeyStatusDot.background = circleDot("#10B981")
            }
            else -> {
                binding.tvHwKeyStatus.text = "实体键：$keyLabel · 点此开启锁屏按键权限"
                binding.hwKeyStatusDot.background = circleDot("#F59E0B")
            }
        }
    }

    /**
     * The call button's badge and the call banner: the user's own call wins, otherwise a live call
     * in the active group offers to join; with neither the banner is hidden.
     */
    internal fun renderCallUi() {
        val my = app.repo.myCallState.value
        val activeId = app.repo.activeGroupId.value
        // Example: not in a call, the active group has a 3-person call, so the badge and banner
        // show, the text says 3, the action reads "加入" and hang-up is hidden. If the user is in a
        // call whose entry is missing, the count falls back to 1.
        val call = (my.groupId ?: activeId)?.let { app.repo.groupCallsByGroup.value[it] }
        binding.tvGroupCallBadge.isVisible = my.isInCall || call != null
        binding.callBanner.isVisible = my.isInCall || call != null
        binding.tvCallBannerText.text = if (my.isInCall) "群通话中 · ${my.groupName}（${call?.participantCount ?: 1}人）"
        else "群通话进行中（${call?.participantCount ?: 0}人），点加入一起通话"
        binding.btnCallBannerAction.text = if (my.isInCall) "返回" else "加入"
        binding.btnCallBannerHangup.isVisible = my.isInCall
    }

    /** The PTT hint line while idle. */
    internal fun updateIdleHintLine() {
        binding.tvPttTimer.text = "单条最长 03:00 · 按住虚拟键或实体键说话"
        binding.tvPttTimer.setTextColor(android.graphics.Color.parseColor("#64748B"))
    }

    /**
     * A new drawable is built on each call, so each dot owns its background.
     */
    private fun circleDot(hex: String): GradientDrawable = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(android.graphics.Color.parseColor(hex))
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // While a key is being captured, the first down press of any key except Back, Home or
        // Power goes to the bus and is consumed.
        if (KeyCaptureBus.isCapturing &&
            event.action == KeyEvent.ACTION_DOWN &&
            event.repeatCount == 0 &&
            event.keyCode != KeyEvent.KEYCODE_BACK &&
            event.keyCode != KeyEvent.KEYCODE_HOME &&
            event.keyCode != KeyEvent.KEYCODE_POWER
        ) {
            KeyCaptureBus.deliverKey(event.keyCode)
            return true
        }

        val prefs = app.prefs
        if (prefs.hardwareKeyEnabled && event.keyCode == prefs.hardwareKeyCode) {
            // While the accessibility service reports a connection, the chosen key is consumed
            // here with no action.
            if (PttAccessibilityService.isConnected) return true
            when (event.action) {
                KeyEvent.ACTION_DOWN -> {
                    // repeatCount and the hold flag let only the first down of a press request
                    // talking; held-key auto-repeats are consumed silently.
                    if (event.repeatCount == 0 && !inAppHoldingHwKey) {
                        inAppHoldingHwKey = true
                        PttForegroundService.requestStartTalking(this, true)
                    }
                    return true
                }
                KeyEvent.ACTION_UP -> {
                    // An up with no in-app down before it is consumed without sending a stop.
                    // Other actions of this key fall through to the default dispatch.
                    if (inAppHoldingHwKey) {
                        inAppHoldingHwKey = false
                        PttForegroundService.requestStopTalking(this, false)
                    }
                    return true
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }
}
