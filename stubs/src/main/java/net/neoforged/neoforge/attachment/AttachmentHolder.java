// Stand-in for the host (NeoForge).
package net.neoforged.neoforge.attachment;

import java.util.HashMap;
import java.util.Map;

/** Keeps attachments in a map; client and server share the holder objects here, so reads see the server's values. */
public abstract class AttachmentHolder implements IAttachmentHolder {
    private final Map<AttachmentType<?>, Object> attachments = new HashMap<>();

    @Override public boolean hasData(AttachmentType<?> type) { return attachments.containsKey(type); }
    @SuppressWarnings("unchecked")
    @Override public <T> T getData(AttachmentType<T> type) { return (T) attachments.computeIfAbsent(type, ignored -> type.defaultValue.get()); }
    @SuppressWarnings("unchecked")
    @Override public <T> T setData(AttachmentType<T> type, T value) { return (T) attachments.put(type, value); }
}
