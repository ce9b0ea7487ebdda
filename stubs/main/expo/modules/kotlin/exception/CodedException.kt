// Stand-in for Expo modules-core's CodedException: the code is what the JS side's rejection carries.
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String? = code) : Exception(message)
