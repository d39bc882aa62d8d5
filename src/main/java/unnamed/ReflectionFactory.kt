package unnamed

import kotlin.jvm.internal.ClassReference
import kotlin.jvm.internal.FunctionBase
import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.MutablePropertyReference2
import kotlin.jvm.internal.PackageReference
import kotlin.jvm.internal.PropertyReference0
import kotlin.jvm.internal.PropertyReference1
import kotlin.jvm.internal.PropertyReference2
import kotlin.reflect.KClass
import kotlin.reflect.KDeclarationContainer
import kotlin.reflect.KFunction
import kotlin.reflect.KMutableProperty0
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KMutableProperty2
import kotlin.reflect.KProperty0
import kotlin.reflect.KProperty1
import kotlin.reflect.KProperty2

/**
 * Creates reflection objects for Kotlin declarations from raw data, such as a Java [Class] instance.
 */
open class ReflectionFactory {
    /**
     * Creates a [KClass] instance based on the raw Java class.
     */
    open fun kotlinClass(jClass: Class<*>): KClass<*> = ClassReference(jClass)

    /**
     * Creates a [KDeclarationContainer] instance based on the raw Java class and the module name.
     */
    open fun kotlinPackage(jClass: Class<*>, moduleName: String): KDeclarationContainer = PackageReference(jClass, moduleName)

    /**
     * Reference objects already implement the reflection interfaces, so they are returned
     * unchanged. A subclass may override these to return richer objects.
     */
    open fun function(reference: FunctionReference): KFunction<*> = reference

    /**
     * Property references of every arity are likewise passed through unchanged.
     */
    open fun property0(property: PropertyReference0): KProperty0<*> = property
    open fun mutableProperty0(mutableProperty: MutablePropertyReference0): KMutableProperty0<*> = mutableProperty

    open fun property1(property: PropertyReference1): KProperty1<*, *> = property
    open fun mutableProperty1(mutableProperty: MutablePropertyReference1): KMutableProperty1<*, *> = mutableProperty

    open fun property2(property: PropertyReference2): KProperty2<*, *, *> = property
    open fun mutableProperty2(mutableProperty: MutablePropertyReference2): KMutableProperty2<*, *, *> = mutableProperty

    /**
     * Returns a human-readable string of the function type, suitable for rendering a function in `toString` implementation.
     */
    open fun getFunctionName(functionBase: FunctionBase<*>): String {
        // Drops the package prefix of the implemented function interface
        val result = functionBase.javaClass.genericInterfaces[0].toString()
        // Only the first generic interface is inspected. For example,
        // "kotlin.jvm.functions.Function1<java.lang.String, kotlin.Unit>" becomes
        // "Function1<java.lang.String, kotlin.Unit>". Any other interface name is returned whole.
        return if (result.startsWith("kotlin.jvm.functions."))
            result.substring("kotlin.jvm.functions.".length)
        else
            result
    }

    /**
     * Returns a human-readable string of the lambda type, suitable for rendering a lambda in `toString` implementation.
     */
    open fun renderLambda(lambda: Lambda<*>): String =
            getFunctionName(lambda)
}
