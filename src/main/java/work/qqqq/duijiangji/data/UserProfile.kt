/*
 * Holds a user profile read with Gson; SerializedName maps the snake_case JSON keys onto the
 * camelCase fields, and createdAt defaults to 0.
 */
package work.qqqq.duijiangji.data

import com.google.gson.annotations.SerializedName

data class UserProfile(
    val id: String,
    @SerializedName("short_id") val shortId: String,
    val nickname: String,
    @SerializedName("avatar_color") val avatarColor: String,
    @SerializedName("created_at") val createdAt: Long = 0,
)
