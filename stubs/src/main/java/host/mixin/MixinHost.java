// Stand-in for the host's mod loader (NeoForge FML): starts the host with the mods' mixins applied.
package host.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.service.MixinService;

/**
 * Runs code the way the loader runs the game: Mixin boots with {@link HostMixinService}, takes the
 * configurations named by {@code [[mixins]] config=} in every {@code META-INF/neoforge.mods.toml},
 * and the code is loaded by a {@link HostClassLoader}, so the host classes it uses carry the mixins.
 */
public final class MixinHost {
    private static final Pattern CONFIG = Pattern.compile("config\\s*=\\s*\"([^\"]+)\"");
    static HostClassLoader loader;

    private MixinHost() {}

    /**
     * Runs the method of that name (on a new instance when it is not static) of the owner's copy
     * loaded with the mixins, and returns true; returns false when the owner already is that copy.
     */
    public static boolean relaunch(Class<?> owner, String method, Object... args) throws Throwable {
        if (owner.getClassLoader() instanceof HostClassLoader) return false;
        call(owner.getName(), method, args);
        return true;
    }

    private static void call(String owner, String name, Object[] args) throws Throwable {
        Class<?> type = Class.forName(owner, true, start());
        Method method = Arrays.stream(type.getDeclaredMethods()).filter(m -> m.getName().equals(name) && m.getParameterCount() == args.length)
            .findFirst().orElseThrow(() -> new NoSuchMethodException(owner + "." + name));
        method.setAccessible(true);
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(loader);
        try {
            Object target = null;
            if (!Modifier.isStatic(method.getModifiers())) {
                Constructor<?> constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                target = constructor.newInstance();
            }
            method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    /** Boots Mixin once, adds the mods' configurations and enters the default phase, which selects them. */
    private static synchronized ClassLoader start() throws IOException {
        if (loader == null) {
            loader = new HostClassLoader(MixinHost.class.getClassLoader());
            MixinBootstrap.init();
            for (URL toml : Collections.list(loader.getResources("META-INF/neoforge.mods.toml")))
                for (String config : configs(toml)) Mixins.addConfiguration(config);
            HostMixinService service = (HostMixinService) MixinService.getService();
            service.enter(Phase.INIT);
            service.enter(Phase.DEFAULT);
        }
        return loader;
    }

    /** The {@code config} of each {@code [[mixins]]} table of the mods file. */
    private static List<String> configs(URL toml) throws IOException {
        List<String> configs = new ArrayList<>();
        String table = "";
        try (InputStream in = toml.openStream()) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                line = line.strip();
                Matcher config = CONFIG.matcher(line);
                if (line.startsWith("[")) table = line;
                else if (table.equals("[[mixins]]") && config.matches()) configs.add(config.group(1));
            }
        }
        return configs;
    }
}
