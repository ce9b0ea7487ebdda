// Stand-in for React Native's bridge types (react-android is not served here): only the members
// that the app's native modules call. The JS-bridge stand-in in stubs/test drives them.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

interface NativeModule {
    fun getName(): String
}

interface Promise {
    fun resolve(value: Any?)
    fun reject(code: String, message: String?)
    fun reject(code: String, throwable: Throwable?)
    fun reject(code: String, message: String?, throwable: Throwable?)
}

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ReactMethod

class ReactApplicationContext(base: Context) : ContextWrapper(base)

/**
 * The context is dropped here, while React Native's class keeps it for getReactApplicationContext.
 */
abstract class ReactContextBaseJavaModule(context: ReactApplicationContext) : NativeModule

interface WritableMap {
    fun putBoolean(key: String, value: Boolean)
    fun putInt(key: String, value: Int)
    fun putString(key: String, value: String?)
    fun toHashMap(): HashMap<String, Any?>
}

object Arguments {
    @JvmStatic
    fun createMap(): WritableMap = object : WritableMap {
        private val values = LinkedHashMap<String, Any?>()
        override fun putBoolean(key: String, value: Boolean) { values[key] = value }
        override fun putInt(key: String, value: Int) { values[key] = value }
        override fun putString(key: String, value: String?) { values[key] = value }
        override fun toHashMap() = HashMap(values)
    }
}
