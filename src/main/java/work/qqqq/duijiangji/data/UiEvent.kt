/*
 * Models one-off UI events as a sealed hierarchy, so a when over UiEvent can be exhaustive and
 * each case carries only its own data.
 */
package work.qqqq.duijiangji.data

/**
 * A rejection carries only the group name, while a received or approved join request also carries
 * the group id.
 */
sealed class UiEvent {

    /**
     * 需要申请麦克风权限。
     *
     * @param fromHardwareKey true = 来自硬件按键；false（默认）= 其他来源。
     */
    data class NeedMicPermission(val fromHardwareKey: Boolean = false) : UiEvent()

    /**
     * 一次性 Toast。
     */
    data class Toast(val message: String) : UiEvent()

    /** 别人申请加入你的群（owner 端收） */
    data class JoinRequestReceived(
        val groupId: String,
        val groupName: String,
        val applicantName: String,
    ) : UiEvent()

    /** 你申请加入的群被同意 */
    data class JoinRequestApproved(
        val groupId: String,
        val groupName: String,
    ) : UiEvent()

    /** 你申请加入的群被拒绝 */
    data class JoinRequestRejected(
        val groupName: String,
    ) : UiEvent()
}
