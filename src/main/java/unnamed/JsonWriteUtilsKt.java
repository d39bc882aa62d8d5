/*
 * Picks the JSON write mode for a type descriptor. Contextual and inline descriptors are unwrapped
 * through resolveDescriptor, so a map's key is judged by the kind underneath them.
 */
package unnamed;

import kotlinx.serialization.json.internal.WriteMode;

public final class JsonWriteUtilsKt {
    /**
     * Recurses until the descriptor is neither contextual nor inline. A contextual descriptor with
     * no match in the module is returned as it is. Example: an inline descriptor that wraps a
     * contextual one resolves to whatever the module registers for that contextual type.
     */
    public static final TypeDescriptor resolveDescriptor(TypeDescriptor descriptor, DescriptorModule module) {
        Intrinsics.checkNotNullParameter(descriptor, "<this>");
        Intrinsics.checkNotNullParameter(module, "module");
        Object desc;
        if (Intrinsics.areEqual(descriptor.getKind(), DescriptorKind.Contextual.INSTANCE)) {
            TypeDescriptor contextual = ContextualLookup.getContextualDescriptor(module, descriptor);
            if (contextual != null) {
                desc = resolveDescriptor(contextual, module);
                if (desc != null) {
                    return (TypeDescriptor) desc;
                }
            }
        } else if (descriptor.isInline()) {
            return resolveDescriptor(descriptor.getElementDescriptor(0), module);
        }

        return descriptor;
    }

    /**
     * Polymorphic kinds match by instanceof, and list and map are compared by equality. Anything
     * else is written as an object.
     */
    public static final WriteMode writeModeFor(JsonFormat format, TypeDescriptor desc) {
        Intrinsics.checkNotNullParameter(format, "<this>");
        Intrinsics.checkNotNullParameter(desc, "desc");
        DescriptorKind kind = desc.getKind();
        if (kind instanceof PolymorphicDescriptorKind) {
            return WriteMode.POLY_OBJ;
        } else if (Intrinsics.areEqual(kind, StructureDescriptorKind.ListKind.INSTANCE)) {
            return WriteMode.LIST;
        } else if (Intrinsics.areEqual(kind, StructureDescriptorKind.MapKind.INSTANCE)) {
            dp4Check:
            {
            }
            // Element 0 of a map descriptor is its key. Resolving it means an inline key counts by
            // the kind it wraps.
            TypeDescriptor elemDesc = resolveDescriptor(desc.getElementDescriptor(0), format.getModule());
            kind = elemDesc.getKind();
            // map keys that are neither primitive nor enum-like are written as a list
            if (!(kind instanceof PrimitiveDescriptorKind) && !Intrinsics.areEqual(kind, DescriptorKind.EnumKind.INSTANCE)) {
                if (!format.getConfiguration().allowsStructuredMapKeys()) {
                    throw JsonExceptions.invalidKeyKind(elemDesc);
                }

                return WriteMode.LIST;
            } else {
                return WriteMode.MAP;
            }
        } else {
            return WriteMode.OBJ;
        }
    }
}
