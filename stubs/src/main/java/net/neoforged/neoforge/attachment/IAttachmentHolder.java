// Stand-in for the host (NeoForge).
package net.neoforged.neoforge.attachment;

import java.util.function.Supplier;

/** Holds data attachments. */
public interface IAttachmentHolder {
    boolean hasData(AttachmentType<?> type);
    /** The value, creating and storing the default when there is none. */
    <T> T getData(AttachmentType<T> type);
    /** Stores the value and returns the previous one. */
    <T> T setData(AttachmentType<T> type, T value);

    default boolean hasData(Supplier<? extends AttachmentType<?>> type) { return hasData(type.get()); }
    default <T> T getData(Supplier<AttachmentType<T>> type) { return getData(type.get()); }
    default <T> T setData(Supplier<AttachmentType<T>> type, T value) { return setData(type.get(), value); }
}
