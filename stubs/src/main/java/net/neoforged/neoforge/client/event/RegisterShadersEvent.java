// Stand-in for NeoForge's RegisterShadersEvent (net.neoforged.neoforge.client.event): mod-bus event; each registered shader
// is handed to its callback at once.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class RegisterShadersEvent extends Event implements IModBusEvent {
    private final ResourceProvider resourceProvider;
    private final List<ShaderInstance> shaders = new ArrayList<>();

    public RegisterShadersEvent(ResourceProvider resourceProvider) { this.resourceProvider = resourceProvider; }

    public ResourceProvider getResourceProvider() { return resourceProvider; }

    public void registerShader(ShaderInstance shaderInstance, Consumer<ShaderInstance> onLoaded) {
        shaders.add(shaderInstance);
        // Runs the callback at once, whereas NeoForge queues the shader and callback and calls it
        // after the event.
        onLoaded.accept(shaderInstance);
    }

    public List<ShaderInstance> getShaders() { return shaders; }
}
