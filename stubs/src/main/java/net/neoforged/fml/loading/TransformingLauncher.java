// Stand-in for NeoForge's launch (the bootstrap launcher, ModLauncher's transforming class loader and FML's mixin
// service), over the real sponge-mixin and MixinExtras.
//   main(args): starts args[0]'s main(String[]) (with the remaining arguments) inside one child-first class loader over
//     the class path that runs each class through mixin's transformer (the thread's context class loader meanwhile, as the
//     game's threads have it); made once per process.
//   The mixin configs applied are those that the META-INF/neoforge.mods.toml files on the class path name
//     ([[mixins]] config = "..."), as FML adds them when it loads the mods; the side is FMLEnvironment.dist, so a
//     config's "client" mixins apply on the client dist.
//   Mixin itself lives in the child too, and finds Service/Properties through service files the loader adds.
package net.neoforged.fml.loading;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSigner;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IPropertyKey;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;

public final class TransformingLauncher extends URLClassLoader {
    private static TransformingLauncher instance;
    public volatile BiFunction<String, byte[], byte[]> transformer;
    private final Map<String, ProtectionDomain> domains = new HashMap<>();

    private TransformingLauncher(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    /** Runs args[0]'s main with the other arguments in the mixin-applied program. */
    public static void main(String[] args) throws Throwable {
        TransformingLauncher loader = launcher();
        Method main = loader.loadClass(args[0]).getMethod("main", String[].class);
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(loader);
        try {
            main.invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
        } catch (InvocationTargetException e) {
            throw e.getCause();
        } finally {
            Thread.currentThread().setContextClassLoader(context);
        }
    }

    private static synchronized TransformingLauncher launcher() throws Exception {
        if (instance != null) return instance;
        ClassLoader parent = TransformingLauncher.class.getClassLoader();
        Path extra = Files.createTempDirectory("fml-launch");
        Path services = Files.createDirectories(extra.resolve("META-INF/services"));
        Files.writeString(services.resolve("org.spongepowered.asm.service.IMixinService"), Service.class.getName());
        Files.writeString(services.resolve("org.spongepowered.asm.service.IGlobalPropertyService"), Properties.class.getName());
        List<URL> urls = new ArrayList<>(List.of(extra.toUri().toURL()));
        if (parent instanceof URLClassLoader u) urls.addAll(List.of(u.getURLs()));
        for (String entry : System.getProperty("java.class.path").split(java.io.File.pathSeparator))
            urls.add(Path.of(entry).toUri().toURL());
        TransformingLauncher loader = new TransformingLauncher(urls.toArray(URL[]::new), parent);
        loader.loadClass(Service.class.getName()).getMethod("boot").invoke(null);
        return instance = loader;
    }

    private static boolean untransformed(String name) {
        return name.startsWith("org.spongepowered.") || name.startsWith("org.objectweb.") || name.startsWith("com.llamalad7.")
                || name.startsWith("com.google.");
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // Only JDK packages and this class itself go to the parent first; every other class found
        // on this loader's URLs is defined here, child first, unlike URLClassLoader's parent-first
        // delegation.
        if (name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("jdk.") || name.startsWith("sun.")
                || name.startsWith("com.sun.") || name.equals(TransformingLauncher.class.getName())) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c != null) return c;
            String path = name.replace('.', '/') + ".class";
            URL url = findResource(path);
            if (url == null) return super.loadClass(name, resolve);
            byte[] bytes;
            try (InputStream in = url.openStream()) {
                bytes = in.readAllBytes();
            } catch (IOException e) {
                throw new ClassNotFoundException(name, e);
            }
            BiFunction<String, byte[], byte[]> t = transformer;
            if (t != null && !untransformed(name)) bytes = t.apply(name, bytes);
            String base = url.toString().substring(0, url.toString().length() - path.length());
            if (base.startsWith("jar:")) base = base.substring(4, base.length() - 2);
            ProtectionDomain domain = domains.computeIfAbsent(base, b -> {
                try {
                    return new ProtectionDomain(new CodeSource(java.net.URI.create(b).toURL(), (CodeSigner[]) null), null, this, null);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            });
            return defineClass(name, bytes, 0, bytes.length, domain);
        }
    }

    /**
     * Resources are looked up in this loader's own URLs before the parent's, the reverse of
     * URLClassLoader's order; getResources then appends only those parent URLs not already listed.
     */
    @Override
    public java.util.Enumeration<URL> getResources(String name) throws IOException {
        List<URL> all = Collections.list(findResources(name));
        for (URL url : Collections.list(getParent().getResources(name))) if (!all.contains(url)) all.add(url);
        return Collections.enumeration(all);
    }

    @Override
    public URL getResource(String name) {
        URL url = findResource(name);
        return url != null ? url : super.getResource(name);
    }

    /** The mixin service of this launch; lives inside the launcher's loader. */
    public static final class Service extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {
        private static final Pattern CONFIG = Pattern.compile("\\s*config\\s*=\\s*\"([^\"]+)\".*");

        private static TransformingLauncher loader() {
            return (TransformingLauncher) Service.class.getClassLoader();
        }

        /** Starts mixin on the dist's side with the mods' configs and hands its transformer to the loader. */
        public static void boot() throws Exception {
            MixinBootstrap.init();
            Service service = (Service) org.spongepowered.asm.service.MixinService.getService();
            IMixinTransformer transformer = service.getInternal(IMixinTransformerFactory.class).createTransformer();
            com.llamalad7.mixinextras.MixinExtrasBootstrap.init();
            MixinEnvironment.getDefaultEnvironment().setSide(FMLEnvironment.dist.isClient() ? MixinEnvironment.Side.CLIENT : MixinEnvironment.Side.SERVER);
            // Only single-line config = "..." entries after a header line that trims to exactly
            // [[mixins]] are picked up, so other TOML spellings of the table or key are missed,
            // whereas FML reads mods.toml with a TOML parser.
            for (URL toml : Collections.list(loader().getResources("META-INF/neoforge.mods.toml")))
                try (BufferedReader in = new BufferedReader(new InputStreamReader(toml.openStream(), StandardCharsets.UTF_8))) {
                    String table = "";
                    for (String line; (line = in.readLine()) != null; ) {
                        if (line.trim().startsWith("[")) table = line.trim();
                        Matcher config = CONFIG.matcher(line);
                        if (table.equals("[[mixins]]") && config.matches()) Mixins.addConfiguration(config.group(1));
                    }
                }
            Method phase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            phase.setAccessible(true);
            phase.invoke(null, MixinEnvironment.Phase.INIT);
            phase.invoke(null, MixinEnvironment.Phase.DEFAULT);
            loader().transformer = (name, bytes) -> transformer.transformClassBytes(name, name, bytes);
        }

        @Override public String getName() { return "FMLStandIn"; }
        @Override public boolean isValid() { return true; }
        @Override public IClassProvider getClassProvider() { return this; }
        @Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
        @Override public ITransformerProvider getTransformerProvider() { return null; }
        @Override public IClassTracker getClassTracker() { return null; }
        @Override public IMixinAuditTrail getAuditTrail() { return null; }
        @Override public Collection<String> getPlatformAgents() { return List.of(); }
        @Override public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }
        @Override public InputStream getResourceAsStream(String name) { return loader().getResourceAsStream(name); }
        @Override public URL[] getClassPath() { return new URL[0]; }
        @Override public Class<?> findClass(String name) throws ClassNotFoundException { return Class.forName(name, true, loader()); }
        @Override public Class<?> findClass(String name, boolean init) throws ClassNotFoundException { return Class.forName(name, init, loader()); }
        @Override public Class<?> findAgentClass(String name, boolean init) throws ClassNotFoundException { return findClass(name, init); }
        @Override public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException { return getClassNode(name, true, 0); }
        @Override public ClassNode getClassNode(String name, boolean transformers) throws ClassNotFoundException, IOException { return getClassNode(name, transformers, 0); }

        /**
         * The transformers flag is ignored here: the node always comes from the class file as
         * stored, whereas ModLauncher's mixin service can run the other transformers first when
         * asked.
         */
        @Override
        public ClassNode getClassNode(String name, boolean transformers, int flags) throws ClassNotFoundException, IOException {
            try (InputStream in = loader().getResourceAsStream(name.replace('.', '/') + ".class")) {
                if (in == null) throw new ClassNotFoundException(name);
                ClassNode node = new ClassNode();
                new ClassReader(in.readAllBytes()).accept(node, flags);
                return node;
            }
        }
    }

    /** Mixin's global properties: a plain map. */
    public static final class Properties implements IGlobalPropertyService {
        private final Map<String, Object> values = new HashMap<>();

        record Key(String name) implements IPropertyKey {
        }

        @Override public IPropertyKey resolveKey(String name) { return new Key(name); }
        @SuppressWarnings("unchecked") @Override public <T> T getProperty(IPropertyKey key) { return (T) values.get(((Key) key).name()); }
        @Override public void setProperty(IPropertyKey key, Object value) { values.put(((Key) key).name(), value); }
        @SuppressWarnings("unchecked") @Override public <T> T getProperty(IPropertyKey key, T fallback) { return (T) values.getOrDefault(((Key) key).name(), fallback); }
        @Override public String getPropertyString(IPropertyKey key, String fallback) {
            Object value = values.get(((Key) key).name());
            return value == null ? fallback : value.toString();
        }
    }
}
