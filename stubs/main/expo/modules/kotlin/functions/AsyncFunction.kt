// Stand-in for Expo modules-core's async functions: a named body with its declared argument types,
// run by the host on its queue. JS numbers arrive as Double and are converted to a declared Int.
package expo.modules.kotlin.functions

import kotlin.reflect.KClass

enum class Queues { MAIN, DEFAULT }

class AsyncFunction(val name: String, private val types: List<KClass<*>>, private val body: (List<Any?>) -> Any?) {
    var queue = Queues.DEFAULT
        private set

    fun runOnQueue(queue: Queues): AsyncFunction {
        this.queue = queue
        return this
    }

    fun call(args: List<Any?>): Any? {
        require(args.size == types.size) { "$name takes ${types.size} arguments, got ${args.size}" }
        return body(args.mapIndexed { i, value ->
            when (types[i]) {
                Int::class -> (value as Number).toInt()
                Double::class -> (value as Number).toDouble()
                else -> types[i].javaObjectType.cast(value)
            }
        })
    }
}
