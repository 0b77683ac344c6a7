/*
 * Describes a serializable type as a whole and each of its elements by position, where
 * getElementIndex maps an element name back to the position used by the per-index lookups. The
 * nested SerialDescriptorDefaults supplies static fallbacks that implementations can delegate to:
 * not nullable, not inline, and an empty annotation list.
 */
package app.serialization.descriptors;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlinx.serialization.descriptors.SerialKind;

public interface SerialDescriptor {
    public String getSerialName();
    public SerialKind getKind();
    public boolean isNullable();
    public boolean isInline();
    public int	getElementsCount();
    public String getElementName(int field);
    public int getElementIndex(String name);
    public List getAnnotations();
    public List getElementAnnotations(int index);
    public SerialDescriptor getElementDescriptor(int field);
    public boolean isElementOptional(int field);

    public abstract class SerialDescriptorDefaults {
        public static boolean isNullableDefault(SerialDescriptor serialDescriptor) {
            return false;
        }
        public static boolean isInlineDefault(SerialDescriptor serialDescriptor) {
            return false;
        }

        public static List getAnnotationsDefault(SerialDescriptor serialDescriptor) {
            return CollectionsKt.emptyList();
        }
    }
}
