// Stand-in for the host's mod loader (NeoForge FML): the class loader that applies the mods' mixins.
package host.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Loads the host (the classes packed with this one, except this package's) and the mods
 * ({@code com.peldenor}) itself, each class's bytes passed through the Mixin transformer;
 * everything else comes from the parent.
 */
final class HostClassLoader extends ClassLoader {
    static { registerAsParallelCapable(); }
    private final String host = HostClassLoader.class.getProtectionDomain().getCodeSource().getLocation().toString();

    HostClassLoader(ClassLoader parent) { super("peldenor-host", parent); }

    @Override protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null) {
                URL file = getParent().getResource(name.replace('.', '/') + ".class");
                if (file == null || name.startsWith("host.mixin.") || !name.startsWith("com.peldenor.") && !file.toString().contains(host))
                    return super.loadClass(name, resolve);
                byte[] bytes = HostMixinService.transformer.transformClassBytes(name, name, read(file));
                type = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(type);
            return type;
        }
    }

    /** The class file of the class, or null when there is none. */
    byte[] bytes(String name) throws ClassNotFoundException {
        URL file = getParent().getResource(name.replace('.', '/') + ".class");
        return file == null ? null : read(file);
    }

    private static byte[] read(URL file) throws ClassNotFoundException {
        try (InputStream in = file.openStream()) { return in.readAllBytes(); }
        catch (IOException e) { throw new ClassNotFoundException(file.toString(), e); }
    }
}
