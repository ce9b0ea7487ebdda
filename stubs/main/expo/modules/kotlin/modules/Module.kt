// Stand-in for Expo modules-core's Module and ModuleDefinition DSL: only what the app's module uses.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.functions.AsyncFunction

abstract class Module {
    lateinit var appContext: AppContext

    abstract fun definition(): ModuleDefinitionData
}

class ModuleDefinitionData(val name: String, val functions: Map<String, AsyncFunction>, val onDestroy: (() -> Unit)?)

class ModuleDefinitionBuilder {
    private var name: String? = null
    private var onDestroy: (() -> Unit)? = null
    private val functions = LinkedHashMap<String, AsyncFunction>()

    fun Name(name: String) { this.name = name }

    fun OnDestroy(body: () -> Unit) { onDestroy = body }

    @PublishedApi internal fun add(name: String, function: AsyncFunction): AsyncFunction = function.also { functions[name] = it }

    /**
     * Only one-, two- and five-argument bodies exist here; Expo's builder accepts other argument
     * counts too.
     */
    @Suppress("UNCHECKED_CAST")
    inline fun <reified P0, R> AsyncFunction(name: String, crossinline body: (P0) -> R) =
        add(name, AsyncFunction(name, listOf(P0::class)) { body(it[0] as P0) })

    @Suppress("UNCHECKED_CAST")
    inline fun <reified P0, reified P1, R> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
        add(name, AsyncFunction(name, listOf(P0::class, P1::class)) { body(it[0] as P0, it[1] as P1) })

    @Suppress("UNCHECKED_CAST")
    inline fun <reified P0, reified P1, reified P2, reified P3, reified P4, R> AsyncFunction(name: String, crossinline body: (P0, P1, P2, P3, P4) -> R) =
        add(name, AsyncFunction(name, listOf(P0::class, P1::class, P2::class, P3::class, P4::class)) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4) })

    fun build() = ModuleDefinitionData(requireNotNull(name) { "Module has no Name" }, functions, onDestroy)
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block).build()
