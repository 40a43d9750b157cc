// Stand-in for the part of NeoForge's loader that applies mods' mixins: a Java agent that reads the
// [[mixins]] entries of every META-INF/neoforge.mods.toml on the class path, hands their configs to the
// real Mixin library, and runs each loaded class through Mixin's transformer.
package standin.agent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class MixinAgent {
    /**
     * Only a double-quoted config value alone on its line is matched, unlike a full TOML parser,
     * which also reads single-quoted and inline-table forms.
     */
    private static final Pattern CONFIG = Pattern.compile("^\\s*config\\s*=\\s*\"([^\"]+)\"");

    private MixinAgent() {
    }

    public static void premain(String args, Instrumentation instrumentation) throws Exception {
        MixinBootstrap.init();
        for (String config : mixinConfigs()) {
            Mixins.addConfiguration(config);
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = AgentMixinService.transformerFactory().createTransformer();
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                if (loader == null || className == null || className.startsWith("java/") || className.startsWith("org/spongepowered/")) {
                    return null;
                }
                String name = className.replace('/', '.');
                return transformer.transformClassBytes(name, name, bytes);
            }
        });
    }

    /** The config of each [[mixins]] entry of the mods.toml files on the class path. */
    static List<String> mixinConfigs() throws Exception {
        List<String> configs = new ArrayList<>();
        Enumeration<URL> tomls = ClassLoader.getSystemClassLoader().getResources("META-INF/neoforge.mods.toml");
        while (tomls.hasMoreElements()) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(tomls.nextElement().openStream(), StandardCharsets.UTF_8))) {
                boolean inMixins = false;
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    if (line.trim().startsWith("[")) {
                        inMixins = line.trim().equals("[[mixins]]");
                        continue;
                    }
                    Matcher matcher = CONFIG.matcher(line);
                    if (inMixins && matcher.find()) {
                        configs.add(matcher.group(1));
                    }
                }
            }
        }
        return configs;
    }
}
