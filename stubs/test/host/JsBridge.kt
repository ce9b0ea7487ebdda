// Stand-in for the React Native and Expo hosts' JS bridge: loads the app's native modules the way
// the hosts do (React Native through the app's ReactPackage, Expo through expo-module.config.json)
// and calls a method by name with JS values, answering what was resolved or the rejection's code
// and message.
package host

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.facebook.react.ReactPackage
import com.obrelia.businessapp.offlinemaps.GamnOfflineMapsPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** What a call settled with: the resolved value, or the rejection's code and message. */
class Answer(val value: Any?, val code: String? = null, val message: String? = null) {
    // A string is shown as it is; org.json's escaped slashes are shown plain.
    override fun toString() = (if (code != null) "rejected $code: $message" else "resolved ${JSONObject.wrap(value)}").replace("\\/", "/")
}

class JsBridge(activity: Activity, reactPackages: List<ReactPackage>, expoConfig: File = File("expo-module.config.json")) {
    private val nativeModules: Map<String, NativeModule>
    private val expoModules: Map<String, Pair<Module, ModuleDefinitionData>>
    private val nativeQueue = Executors.newSingleThreadExecutor()
    private val moduleQueue = Executors.newSingleThreadExecutor()

    init {
        // As Android does when it launches an activity, the activity becomes the outer context of
        // its base context, so system services created for it belong to the activity.
        activity.baseContext.javaClass.getDeclaredMethod("setOuterContext", Context::class.java)
            .apply { isAccessible = true }.invoke(activity.baseContext, activity)
        val reactContext = ReactApplicationContext(activity.applicationContext)
        nativeModules = reactPackages.flatMap { it.createNativeModules(reactContext) }.associateBy { it.getName() }
        val classes = JSONObject(expoConfig.readText()).getJSONObject("android").getJSONArray("modules")
        expoModules = (0 until classes.length()).map { i ->
            val module = Class.forName(classes.getString(i)).getDeclaredConstructor().newInstance() as Module
            module.appContext = AppContext(reactContext, activity)
            module to module.definition()
        }.associateBy { it.second.name }
    }

    /** Calls [module].[method] with the JS values [args] (numbers as Double) and waits for it to settle. */
    fun call(module: String, method: String, vararg args: Any?): Answer {
        // Unlike the real hosts, which return to JS at once, this blocks the caller until the call
        // settles or times out.
        val answer = CompletableFuture<Answer>()
        val native = nativeModules[module]
        val expo = expoModules[module]
        if (native != null) {
            val target = native.javaClass.methods.firstOrNull { it.name == method && it.isAnnotationPresent(ReactMethod::class.java) }
                ?: return Answer(null, "E_NO_METHOD", "$module.$method is not a bridge method")
            val promise = object : Promise {
                override fun resolve(value: Any?) { answer.complete(Answer(if (value is WritableMap) value.toHashMap() else value)) }
                override fun reject(code: String, message: String?) { answer.complete(Answer(null, code, message)) }
                override fun reject(code: String, throwable: Throwable?) = reject(code, throwable?.message)
                override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)
            }
            nativeQueue.execute {
                // Arguments go in as given, doubles for JS numbers. A parameter declared int
                // therefore makes invoke fail into E_BRIDGE, whereas React Native converts a JS
                // number for an int parameter.
                try { target.invoke(native, *args, promise) } catch (e: Exception) { answer.complete(Answer(null, "E_BRIDGE", (e.cause ?: e).toString())) }
            }
        } else if (expo != null) {
            val function = expo.second.functions[method] ?: return Answer(null, "E_NO_METHOD", "$module.$method is not a function")
            val run = Runnable {
                try {
                    val value = function.call(args.toList())
                    answer.complete(Answer(if (value == Unit) null else value))
                } catch (e: CodedException) {
                    answer.complete(Answer(null, e.code, e.message))
                } catch (e: Exception) {
                    answer.complete(Answer(null, "ERR_UNEXPECTED", e.toString()))
                }
            }
            if (function.queue == Queues.MAIN) Handler(Looper.getMainLooper()).post(run) else moduleQueue.execute(run)
        } else {
            return Answer(null, "E_NO_MODULE", "No native module $module")
        }
        // The host's main loop keeps running while the JS side waits, and until the print
        // dialog has spooled what the call handed it.
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60)
        while ((!answer.isDone || !PrintSpooler.idle) && System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(2)
        }
        // A call still unsettled after 60 seconds answers E_TIMEOUT, a code only this bridge
        // makes; React Native and Expo leave such a promise pending.
        return answer.getNow(Answer(null, "E_TIMEOUT", "$module.$method did not settle"))
    }

    /** A line of JS: `Module.method [JSON args]`. */
    fun callLine(line: String): Answer {
        val name = line.substringBefore(' ')
        val json = line.substringAfter(' ', "[]")
        val args = JSONArray(json).let { array -> (0 until array.length()).map { array.opt(it).let { v -> if (v == JSONObject.NULL) null else if (v is Number) v.toDouble() else v } } }
        return call(name.substringBefore('.'), name.substringAfter('.'), *args.toTypedArray())
    }

    companion object {
        /** Starts the app's native side as the hosts do: an activity, the system print service, then the bridge over the app's ReactPackage. */
        fun start(): JsBridge {
            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            PrintSpooler.install(activity.application)
            return JsBridge(activity, listOf(GamnOfflineMapsPackage()))
        }
    }

    fun destroy() {
        expoModules.values.forEach { it.second.onDestroy?.invoke() }
        nativeQueue.shutdown()
        moduleQueue.shutdown()
    }
}
