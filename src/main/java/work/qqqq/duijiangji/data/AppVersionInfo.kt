package work.qqqq.duijiangji.data

import com.google.gson.annotations.SerializedName

/**
 * 应用版本信息
 *
 * - versionCode: 版本号
 * - versionName: 版本名
 * - updatedAt: 更新时间
 * - releaseNotes: 更新时的公告
 * - downloadUrl: APK 下载地址
 */
data class AppVersionInfo(
    @SerializedName("version_code")
    val versionCode: Int = 0,
    @SerializedName("version_name")
    val versionName: String = "",
    @SerializedName("updated_at")
    val updatedAt: String = "",
    @SerializedName("release_notes")
    val releaseNotes: String = "",
    @SerializedName("download_url")
    val downloadUrl: String = "https://app.example/download",
)
