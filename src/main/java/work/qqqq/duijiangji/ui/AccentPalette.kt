package work.qqqq.duijiangji.ui

/**
 * 强调色预设：key、显示名、hex 颜色值与对应的主题资源 id。
 * 本类不持有 Context。
 */
data class AccentPalette(
    val key: String,
    val name: String,
    val hex: String,
    val themeResId: Int,
)
