/*
 * Robolectric tests of the app's sheets and dialogs: nickname, group creation and search, group
 * info for the owner and for a member, settings, permissions and the setup guide, and join
 * requests. Each test sets a fresh device id, launches MainActivity through Host, clicks through
 * ShadowDialog's latest dialog and checks both the UI and the stub server's state with Peer calls.
 * The helpers find views by id in the latest dialog or by text in a view tree. tap clicks and then
 * pumps time until a condition holds, so most steps wait on asynchronous app work.
 */
package work.qqqq.duijiangji.ui

import android.app.Dialog
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.Settings
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import com.google.android.material.slider.Slider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.Host
import stubs.Peer
import stubs.TalkServer
import work.qqqq.duijiangji.R
import work.qqqq.duijiangji.WavePttApp

/**
 * This is the last 10 hex digits of the current time in ms. For example, 0x18f3a2b4c5d gives
 * "8f3a2b4c5d", so device(0x104) is "8f3a2b4c5d0104". The search test also uses it as its query,
 * so only this run's groups match.
 */
private val run = java.lang.Long.toHexString(System.currentTimeMillis()).takeLast(10)

@RunWith(RobolectricTestRunner::class)
class SheetsTest {
    // A getter, so each use reads the instance the app holds at that moment.
    private val app get() = WavePttApp.instance
    private val ctx get() = RuntimeEnvironment.getApplication()

    // Every sheet lookup goes through whichever dialog is newest, so a helper that shows a new
    // dialog changes what sheet() finds.
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()
    private fun <T : View> Dialog.v(id: Int): T = findViewById(id)
    private fun <T : View> sheet(id: Int): T = dialog().v(id)
    // Walks the tree depth-first, parent before children, lazily, so a first{} search stops at the
    // first match.
    private fun views(v: View): Sequence<View> =
        sequenceOf(v) + if (v is ViewGroup) (0 until v.childCount).asSequence().flatMap { views(v.getChildAt(it)) } else emptySequence()
    // Matches on a substring; first{} throws NoSuchElementException when no TextView contains it.
    private fun text(root: View, text: String): TextView = views(root).filterIsInstance<TextView>().first { it.text.contains(text) }
    /** The button labelled [label] in the row (card: up = 1) of [root] that shows [rowText]. */
    private fun button(root: View, rowText: String, label: String, up: Int = 2): TextView =
        views(generateSequence(text(root, rowText) as View) { it.parent as View }.drop(up).first())
            .filterIsInstance<TextView>().first { it.text == label }
    // Returns the pump's result, so callers assert that the condition was reached within 6 s of
    // app time.
    private fun tap(v: View, until: () -> Boolean = { true }): Boolean { v.performClick(); return Host.pump(6000, until) }
    // With input it fills the first EditText in the latest AlertDialog before pressing OK; with
    // null the field is left as it is.
    private fun alertOk(input: String? = null) {
        val d = dialog() as AlertDialog
        if (input != null) views(d.window!!.decorView).filterIsInstance<EditText>().first().setText(input)
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }
    // This is for the single-field input dialogs that use the platform ids android.R.id.edit and
    // button1.
    private fun inputSheet(value: String, until: () -> Boolean): Boolean {
        sheet<EditText>(android.R.id.edit).setText(value)
        return tap(sheet(android.R.id.button1), until)
    }
    private fun group(p: Peer, gid: String) = p.call("GET", "groups/$gid").getAsJsonObject("group")
    private fun ids(p: Peer, path: String, key: String) = p.call("GET", path).getAsJsonArray(key).map { it.asJsonObject["id"].asString }
    // The Peer for device n as the app's own user: the tests read the app-set nickname back
    // through it, and it owns the groups the app shows.
    private fun me(n: Int) = Peer("and-${device(n)}", "我")
    private fun join(p: Peer, gid: String, note: String = "") = p.call("POST", "groups/$gid/join", """{"note":"$note"}""")
    private fun newGroup(p: Peer, name: String, approval: Boolean) =
        p.call("POST", "groups", """{"name":"$name","description":"","require_approval":$approval}""").getAsJsonObject("group")["id"].asString
    /** A device id no earlier run used (the stub server may outlive a run). */
    private fun device(n: Int) = "%s%04x".format(run, n)
    private fun memberIds(p: Peer, gid: String) = ids(p, "groups/$gid", "members")

    // A nickname entered from the drawer's profile card shows on the main screen and is saved on
    // the server.
    @Test
    fun nicknameFromTheProfileCard() {
        Host.device(device(1))
        val a = Host.launch().get()
        tap(a.binding.drawerProfileCard)
        alertOk("阿强")
        assertTrue(Host.pump(6000) { a.binding.tvMyNickname.text == "阿强" })
        assertEquals("阿强", me(1).call("GET", "me").getAsJsonObject("user")["nickname"].asString)
    }

    // Blank values in the nickname, create, search and rename inputs are refused with toasts, and
    // nothing changes.
    @Test
    fun blankInputsAreRefusedBeforeAnyRequest() {
        Host.device(device(2))
        newGroup(me(2), "空白测试", false)
        val a = Host.launch().get()
        tap(a.binding.drawerProfileCard); alertOk("   ")
        // Each entry opens a sheet whose submit, with its field left empty, must show the matching
        // toast.
        for ((entry, button, toast) in listOf(
            Triple(a.binding.btnDrawerCreate, R.id.btnSubmitCreate, "请输入群组名称"),
            Triple(a.binding.btnDrawerSearch, R.id.btnDoSearch, "请输入群号或群名称"),
        )) {
            tap(entry); tap(sheet(button))
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
        }
        // The rename button is visible only to the owner, so the test waits for it before tapping.
        assertTrue(tap(a.binding.btnGroupInfo) { sheet<View>(R.id.btnEditGroupName).visibility == View.VISIBLE })
        tap(sheet(R.id.btnEditGroupName))
        assertTrue(inputSheet(" ") { ShadowToast.getTextOfLatestToast() == "群名不能为空" })
        // The nickname is still the default and the repo still has exactly the one group, so none
        // of the blank inputs changed either.
        assertEquals("我" to 1, app.prefs.nickname to app.repo.groups.value.size)
    }

    // Creates a group from the empty state and another from the drawer, then checks both groups
    // and the active group on the server.
    @Test
    fun createGroupFromTheEmptyStateAndTheDrawer() {
        Host.device(device(3))
        val a = Host.launch().get()
        assertEquals(View.VISIBLE, a.binding.emptyGroupState.visibility)
        for ((entry, name) in listOf(a.binding.btnEmptyCreate to "空态新建", a.binding.btnDrawerCreate to "抽屉新建")) {
            tap(entry)
            sheet<EditText>(R.id.etGroupName).setText(name)
            // Only the drawer's group gets the approval switch turned on, which the server check
            // below expects.
            if (entry == a.binding.btnDrawerCreate) sheet<View>(R.id.swRequireApproval).performClick()
            assertTrue(tap(sheet(R.id.btnSubmitCreate)) { a.binding.tvChannelName.text.contains(name) })
        }
        // Reads each of the user's groups back from the server as a pair of name and approval
        // flag.
        val mine = ids(me(3), "groups", "groups").map { group(me(3), it).let { g -> g["name"].asString to g["require_approval"].asBoolean } }
        assertEquals(setOf("空态新建" to false, "抽屉新建" to true), mine.toSet())
        // The group made last is the active one.
        assertEquals("抽屉新建", group(me(3), app.repo.activeGroupId.value!!)["name"].asString)
    }

    // Search results show apply for a group that needs approval, join for an open group and enter
    // for the user's own group, and each does its part.
    @Test
    fun searchThenApplyWithANoteJoinAtOnceOrEnter() {
        Host.device(device(4))
        val me = me(4)
        // The owner uses a device id that differs from the app's, so it is a separate user.
        val owner = Peer(device(0x104), "群主")
        val own = newGroup(me, "$run 自己的", false)
        val closed = newGroup(owner, "$run 要审批", true)
        val open = newGroup(owner, "$run 开放的", false)
        val a = Host.launch().get()
        fun search(): View {
            tap(a.binding.btnDrawerSearch)
            sheet<EditText>(R.id.etSearchQuery).setText(run)
            // Three rows are expected, one for each group named with this run's prefix.
            assertTrue(tap(sheet(R.id.btnDoSearch)) { sheet<ViewGroup>(R.id.searchResultsContainer).childCount == 3 })
            return sheet(R.id.searchResultsContainer)
        }
        val rows = search()
        val apply = button(rows, "要审批", "申请加入")
        tap(apply); alertOk("我是小王")
        // After the note is sent, the same button reads pending and is disabled.
        assertTrue(Host.pump(6000) { apply.text == "待审批" && !apply.isEnabled })
        assertEquals("我是小王", owner.call("GET", "groups/$closed/requests").getAsJsonArray("requests")[0].asJsonObject["note"].asString)
        // The open group is joined at once and becomes the active group.
        assertTrue(tap(button(rows, "开放的", "加入")) { app.repo.activeGroupId.value == open })
        assertTrue(me.id in memberIds(owner, open))
        assertTrue(tap(button(search(), "自己的", "进入")) { app.repo.activeGroupId.value == own })
        // Entering a group closes the search sheet.
        assertFalse(dialog().isShowing)
    }

    // The owner's group-info sheet copies the code, sets the primary group, sets mute mode, edits
    // both names, turns approval on, removes a member and dissolves the group.
    @Test
    fun groupInfoGivesTheOwnerEveryControl() {
        Host.device(device(5))
        val me = me(5)
        val other = Peer(device(0x105), "小李")
        newGroup(me, "另一个", false)
        val gid = newGroup(me, "五号频道", false)
        join(other, gid)
        val a = Host.launch().get()
        // There are two groups, so the one under test is selected explicitly.
        app.repo.selectGroup(gid)
        assertTrue(tap(a.binding.btnGroupInfo) { sheet<TextView>(R.id.tvMembersTitle).text.contains("2人") })
        val info = dialog()
        tap(info.v(R.id.btnCopyCode))
        // The copied text must equal the server's group code.
        val clip = (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text
        assertEquals(group(me, gid)["group_code"].asString, clip)
        tap(info.v(R.id.btnSetPrimary))
        assertEquals(gid, app.repo.primaryGroupId.value)
        // After the normal-mode tap the test waits for the server's muted flag on this group to
        // read true.
        assertTrue(tap(info.v(R.id.btnModeNormal)) { group(me, gid)["muted"].asBoolean })
        tap(info.v(R.id.btnEditMyGroupNick))
        assertTrue(inputSheet("队长") { info.v<TextView>(R.id.tvMyGroupNickHint).text.contains("队长") })
        tap(info.v(R.id.btnEditGroupName))
        assertTrue(inputSheet("新五号") { info.v<TextView>(R.id.tvInfoGroupName).text == "新五号" })
        assertTrue(tap(info.v(R.id.swOwnerRequireApproval)) { group(me, gid)["require_approval"].asBoolean })
        // Removes the other member from its row in the member list, then confirms.
        tap(button(info.v(R.id.membersContainer), "小李", "移出")); alertOk()
        assertTrue(Host.pump(6000) { memberIds(me, gid) == listOf(me.id) && info.v<TextView>(R.id.tvMembersTitle).text.contains("1人") })
        // For the owner the danger button's label is the dissolve action, and confirming it
        // deletes the group.
        tap(info.v<TextView>(R.id.btnDangerGroupAction).also { assertEquals("解散该群组", it.text) }); alertOk()
        // The group leaves the repo and the sheet closes.
        assertTrue(Host.pump(6000) { app.repo.groups.value.none { it.id == gid } && !info.isShowing })
        assertFalse(gid in ids(me, "groups", "groups"))
    }

    // The group is deleted on the server while the sheet is open, so toggling approval must report
    // the failure from the server.
    @Test
    fun approvalSwitchSaysSoWhenTheServerDidNotSaveIt() {
        Host.device(device(12))
        val me = me(12)
        val gid = newGroup(me, "十二号频道", false)
        val a = Host.launch().get()
        assertTrue(tap(a.binding.btnGroupInfo) { sheet<TextView>(R.id.tvMembersTitle).text.contains("1人") })
        val info = dialog()
        // The owner dissolves the group on another device while this sheet is open.
        me.call("DELETE", "groups/$gid")
        assertTrue(Host.pump(6000) { "${ShadowToast.getTextOfLatestToast()}".endsWith("已被群主解散") })
        assertTrue(tap(info.v(R.id.swOwnerRequireApproval)) { ShadowToast.getTextOfLatestToast() == "设置失败：群组不存在" })
    }

    // A member sees none of the owner's controls and can leave the group, after which only the
    // owner remains.
    @Test
    fun groupInfoShowsAMemberNoOwnerControlsAndLetsThemLeave() {
        Host.device(device(6))
        val me = me(6)
        val owner = Peer(device(0x106), "群主")
        val gid = newGroup(owner, "六号频道", false)
        join(me, gid)
        val a = Host.launch().get()
        assertTrue(tap(a.binding.btnGroupInfo) { sheet<TextView>(R.id.tvMembersTitle).text.contains("2人") })
        // The rename button, the approval switch and the requests section are all hidden for a
        // member.
        for (id in listOf(R.id.btnEditGroupName, R.id.swOwnerRequireApproval, R.id.sectionRequests)) assertEquals(View.GONE, sheet<View>(id).visibility)
        assertFalse(views(sheet(R.id.membersContainer)).any { it is TextView && it.text == "移出" })
        tap(sheet<TextView>(R.id.btnDangerGroupAction).also { assertEquals("退出该群组", it.text) }); alertOk()
        assertTrue(Host.pump(6000) { app.repo.groups.value.isEmpty() })
        assertEquals(listOf(owner.id), memberIds(owner, gid))
    }

    @Test
    fun settingsWriteEachValueAndTheMainScreenFollows() {
        Host.device(device(7))
        // commit() writes synchronously, so both out-of-range values are stored before the app
        // starts and reads them.
        ctx.getSharedPreferences("waveptt_prefs", Context.MODE_PRIVATE).edit()
            .putInt("volume_boost_mult", 99).putInt("auto_play_repeat_count", 0).commit()
        val controller = Host.launch()
        val a = controller.get()
        val prefs = app.prefs
        tap(a.binding.btnSettings)
        val s = dialog()
        // Stored values out of range show clamped.
        assertEquals(10f, s.v<Slider>(R.id.sliderVolumeBoost).value)
        assertTrue(s.v<TextView>(R.id.tvRepeatLabel).text.contains("1 次"))
        // Turning the hardware-key switch off also updates the main screen's status line.
        tap(s.v(R.id.swHwKeyEnabled))
        assertEquals(false to "实体键对讲已关闭 · 点击设置", prefs.hardwareKeyEnabled to a.binding.tvHwKeyStatus.text.toString())
        // Binding the volume-up key turns the feature back on, and the status line names the key.
        tap(s.v(R.id.btnBindVolUp))
        assertEquals("当前绑定按键：音量加键", s.v<TextView>(R.id.tvCurrentBoundKey).text.toString())
        assertTrue(prefs.hardwareKeyEnabled && a.binding.tvHwKeyStatus.text.contains("音量加键"))
        tap(s.v(R.id.btnBindCustom))
        // In custom-bind mode the next key down sent to the activity becomes the bound key, and
        // the bind dialog closes.
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA))
        assertTrue(Host.pump(2000) { prefs.hardwareKeyCode == KeyEvent.KEYCODE_CAMERA && !dialog().isShowing })
        // Each of these four switches starts on, so one tap each turns all of them off.
        for (id in listOf(R.id.swLockscreenKeepAlive, R.id.swAutoPlay, R.id.swTones, R.id.swVibrate)) tap(s.v(id))
        assertEquals(listOf(false, false, false, false), listOf(prefs.lockscreenKeepAlive, prefs.autoPlayEnabled, prefs.tonesEnabled, prefs.vibrateEnabled))
        // After the toggles, the main screen's speaker button is drawn from the off icon.
        assertEquals(R.drawable.ic_volume_off, shadowOf(a.binding.btnSpeakerToggle.drawable).createdFromResId)
        tap(s.v(R.id.btnRepeat3))
        // Setting the slider's value stores it at once, as the next assert reads it from prefs.
        s.v<Slider>(R.id.sliderVolumeBoost).value = 6f
        assertEquals(3 to 6, prefs.autoPlayRepeatCount to prefs.volumeBoostMultiplier)
        // The update check shows a new dialog and closes the settings sheet.
        assertTrue(tap(s.v(R.id.btnCheckUpdate)) { dialog() !== s && !s.isShowing })
        tap(text(dialog().window!!.decorView, "立即下载更新"))
        // The download link is built on the stub server's address.
        assertEquals("${TalkServer.ensureStarted()}/download/duijiangji-1.0.41.apk", shadowOf(ctx).nextStartedActivity.dataString)
        // Night mode and an accent re-theme the activity.
        tap(a.binding.btnSettings); tap(sheet(R.id.btnThemeNight))
        assertEquals(ThemeHelper.MODE_NIGHT to AppCompatDelegate.MODE_NIGHT_YES, prefs.themeMode to AppCompatDelegate.getDefaultNightMode())
        // Night mode recreates the activity, so before holds the new instance, whose settings
        // button opens the accent choice.
        val before = controller.get()
        tap(before.binding.btnSettings)
        // The tap waits until the controller holds a newer activity, which shows that choosing an
        // accent recreated it.
        tap(views(sheet(R.id.accentSwatchesContainer)).first { it.contentDescription == "极光蓝" }) { controller.get() !== before }
        // The new theme's colorPrimary must match the chosen accent.
        val colour = TypedValue().also { controller.get().theme.resolveAttribute(com.google.android.material.R.attr.colorPrimary, it, true) }
        assertEquals("blue" to 0xFF2563EB.toInt(), prefs.accentTheme to colour.data)
    }

    // The permissions sheet and the setup guide each open the matching system settings screen.
    @Test
    fun permissionsSheetAndSetupGuideOpenTheSystemScreens() {
        Host.device(device(9))
        val a = Host.launch().get()
        tap(a.binding.btnDrawerPermissions)
        val required = sheet<ViewGroup>(R.id.requiredPermsContainer)
        // In each required row the TextView that contains two spaces starts with its status mark,
        // and both rows show it set.
        assertEquals(listOf("✓", "✓"), (0 until required.childCount).map { text(required.getChildAt(it), "  ").text.take(1) })
        tap(text(sheet(R.id.optionalPermsContainer), "去开启"))
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(ctx).nextStartedActivity.action)
        // Settings leads to permissions, and permissions leads to the setup guide.
        tap(a.binding.btnSettings); tap(sheet(R.id.btnGoPermissions)); tap(sheet(R.id.btnOpenSetupGuide))
        val guide = listOf(R.id.btnGuideAccessibility, R.id.btnGuideBatteryOpt, R.id.btnGuideBgRun, R.id.btnGuideAppDetails, R.id.btnGuideNotifSettings)
            .map { sheet<View>(it) }
        // The five guide buttons start these five settings actions, in this order.
        assertEquals(listOf(Settings.ACTION_ACCESSIBILITY_SETTINGS, Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS, Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Settings.ACTION_APP_NOTIFICATION_SETTINGS), guide.map { tap(it); shadowOf(ctx).nextStartedActivity.action })
        // A system without those two screens gets the app's details page instead.
        shadowOf(ctx).checkActivities(true)
        // With checkActivities(true), starting an intent that nothing resolves fails, and only the
        // app's details page is registered here, so the background-data and notification buttons
        // must fall back to it.
        shadowOf(ctx.packageManager).addResolveInfoForIntent(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", ctx.packageName, null)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "android.settings"; name = "AppDetails" } })
        for (btn in listOf(guide[2], guide[4])) assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, tap(btn).let { shadowOf(ctx).nextStartedActivity.action })
    }

    // A join request reaches the owner as a badge, a toast and a notification, and the requests
    // section lets the owner approve one applicant and reject the other.
    @Test
    fun ownerIsToldOfJoinRequestsAndApprovesOrRejectsThem() {
        Host.device(device(10))
        val me = me(10)
        val gid = newGroup(me, "十号频道", true)
        val a = Host.launch().get()
        val b = Peer(device(0x10a), "小王")
        val c = Peer(device(0x20a), "小张")
        join(b, gid, "我是小王")
        // The badge and a toast both appear when the request arrives, with no refresh by the user.
        assertTrue(Host.pump(6000) { a.binding.tvGroupPendingBadge.visibility == View.VISIBLE && ShadowToast.getTextOfLatestToast() != null })
        assertEquals("新入群申请：小王 申请加入「十号频道」", ShadowToast.getTextOfLatestToast())
        val nm = shadowOf(ctx.getSystemService(android.app.NotificationManager::class.java))
        assertTrue(nm.allNotifications.any { it.extras.getCharSequence("android.title")!!.contains("入群审批提醒") })
        join(c, gid)
        // The second applicant joins without a note, so the section counts two requests.
        assertTrue(tap(a.binding.btnGroupInfo) { sheet<TextView>(R.id.tvRequestsTitle).text.contains("(2)") })
        val info = dialog()
        // up = 1 climbs only to the request's row, where both the approve and the reject buttons
        // are.
        tap(button(info.v(R.id.requestsContainer), "小王", "同意入群", 1))
        assertTrue(Host.pump(6000) { b.id in memberIds(me, gid) && info.v<TextView>(R.id.tvRequestsTitle).text.contains("(1)") })
        tap(button(info.v(R.id.requestsContainer), "小张", "拒绝", 1))
        // The requests section hides once no request is left.
        assertTrue(Host.pump(6000) { info.v<View>(R.id.sectionRequests).visibility == View.GONE })
        assertFalse(c.id in memberIds(me, gid))
    }

    // An applicant is told of each decision, and only the approved group appears in its list.
    @Test
    fun applicantIsToldAndTheGroupAppearsOnlyWhenApproved() {
        Host.device(device(11))
        val me = me(11)
        val owner = Peer(device(0x10b), "群主")
        val yes = newGroup(owner, "批准的群", true)
        val no = newGroup(owner, "拒绝的群", true)
        for (g in listOf(yes, no)) join(me, g)
        Host.launch()
        // The decisions are made only after the repo reports its socket connected, so the app is
        // online when they arrive.
        assertTrue(Host.pump(5000) { app.repo.wsConnected.value })
        for ((gid, verb, toast) in listOf(Triple(yes, "approve", "已通过审批加入「批准的群」"), Triple(no, "reject", "入群申请「拒绝的群」未通过"))) {
            // Each group has only this applicant's request, so the first id is it.
            val rid = owner.call("GET", "groups/$gid/requests").getAsJsonArray("requests")[0].asJsonObject["id"].asLong
            owner.call("POST", "groups/$gid/requests/$rid/$verb", "{}")
            // showedToast looks at every toast shown, not only the latest, so a later toast does
            // not hide this one.
            assertTrue(Host.pump(6000) { ShadowToast.showedToast(toast) })
        }
        assertTrue(Host.pump(3000) { app.repo.groups.value.map { it.id } == listOf(yes) })
    }
}
