/*
 * IOException subtype that carries a numeric code alongside the error message.
 */
package com.calteto.radioarena.data

import java.io.IOException

class ApiException(val code: Int, message: String) : IOException(message)
