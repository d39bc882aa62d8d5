/*
 * Finds the Java module name of a continuation's class through reflection, so it also runs where
 * the module API cannot be linked directly. The three reflective methods are looked up once and
 * cached. getModuleName then chains Class.getModule, Module.getDescriptor and
 * ModuleDescriptor.name, returning null at the first null step.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlin.coroutines.jvm.internal.BaseContinuationImpl
import java.lang.reflect.Method

internal object ModuleNameFinder {
    private var cachedLookup: ModuleLookup? = null
    private val fallbackLookup = ModuleLookup(null, null, null)


    class ModuleLookup(val getModuleMethod: Method?, val getDescriptorMethod: Method?, val moduleNameMethod: Method?)

    fun loadModuleLookup(continuation: BaseContinuationImpl): ModuleLookup {
        return try {
            ModuleLookup(
                Class::class.java.getDeclaredMethod("getModule"),
                continuation.javaClass.classLoader.loadClass("java.lang.Module")
                    .getDeclaredMethod("getDescriptor"),
                continuation.javaClass.classLoader.loadClass("java.lang.module.ModuleDescriptor")
                    .getDeclaredMethod("name")
            ).also { cachedLookup = it }
        } catch (ignored: Exception) {
            // When the lookup fails, the shared all-null instance is cached so later calls return
            // null without retrying.
            fallbackLookup.also { cachedLookup = it }
        }
    }

    fun getModuleName(continuation: BaseContinuationImpl): String? {
        val lookup = cachedLookup ?: loadModuleLookup(continuation)
        if (lookup === fallbackLookup) return null
        val getModuleMethod = lookup.getModuleMethod ?: return null
        val module = getModuleMethod.invoke(continuation.javaClass) ?: return null
        val getDescriptorMethod = lookup.getDescriptorMethod ?: return null
        // An unnamed module has no descriptor, so its continuations yield null.
        val descriptor = getDescriptorMethod.invoke(module) ?: return null
        return lookup.moduleNameMethod?.invoke(descriptor) as? String
    }
}
