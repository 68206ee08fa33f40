/*
 * Pairs a user profile with a token string in one response object.
 */
package work.qqqq.duijiangji.data

data class AuthResponse(
    val user: UserProfile,
    val token: String,
)
