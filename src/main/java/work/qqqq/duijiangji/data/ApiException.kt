/*
 * IOException subtype carrying an error message and a numeric code, which defaults to 0.
 */
package work.qqqq.duijiangji.data

import java.io.IOException

class ApiException(message: String, val code: Int = 0) : IOException(message)
