// Stand-in for Minecraft's ReloadableResourceManager (net.minecraft.server.packs.resources): resources come from the
// class path (assets/<namespace>/<path>, then data/<namespace>/<path>); reload() tells the registered listeners.
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public class ReloadableResourceManager implements ResourceManager, AutoCloseable {
    private final List<PreparableReloadListener> listeners = new ArrayList<>();

    public void registerReloadListener(PreparableReloadListener listener) { listeners.add(listener); }
    public List<PreparableReloadListener> getListeners() { return listeners; }

    /**
     * Only ResourceManagerReloadListener instances run, synchronously on the calling thread; other
     * listeners are skipped, whereas the game reloads every listener asynchronously.
     */
    public void reload() {
        for (PreparableReloadListener l : List.copyOf(listeners))
            if (l instanceof ResourceManagerReloadListener r) r.onResourceManagerReload(this);
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation location) {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) cl = ReloadableResourceManager.class.getClassLoader();
        for (String root : new String[] {"assets", "data"}) {
            URL url = cl.getResource(root + "/" + location.getNamespace() + "/" + location.getPath());
            if (url != null) return Optional.of(new Resource(location.getNamespace(), url::openStream));
        }
        return Optional.empty();
    }

    @Override public void close() {}
}
