/*
 * Intercepts text drawing so that chosen strings get a shader effect on top of their normal
 * glyphs. draw decides whether a string qualifies, either through an insertion tag starting with
 * caedros: or by matching this mod's translated Caedros texts inside a Manas screen. It then draws
 * the text normally, renders the same glyphs into a cached offscreen mask with per-glyph data
 * packed into its color channels, and draws one shader quad that samples that mask. GPU objects
 * are created lazily on the render thread and released by a resource-reload listener, which also
 * clears the flag that pauses rendering after an error.
 */
package com.github.prinevo.moreskills.client.fx.caedros;

import com.github.prinevo.cosmicentropy.client.gpu.GlState;
import com.github.prinevo.cosmicentropy.client.gpu.RenderTarget;
import com.github.prinevo.cosmicentropy.client.gpu.ShaderProgram;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL33C;
import org.slf4j.LoggerFactory;

/// Draws Caedros text with a shader: the real glyphs are rendered into an offscreen mask which the fragment shader
/// then shades. Only tagged text and recognized Caedros texts in Manas screens are affected.
@SuppressWarnings("squid:S6548")
public final class CaedrosText {
    private CaedrosText() {}

    /**
     * Cache limit; the entry that pushes the size past this evicts the least recently used mask.
     */
    private static final int MAX_MASKS = 64;
    private static final int MAX_GLYPHS = 512;
    /**
     * Access-ordered map (third argument true), so get moves an entry to the end and the first key
     * is always the least recently used one, which eviction in draw removes and closes.
     */
    private static final Map<MaskKey, Mask> MASKS = new LinkedHashMap<>(MAX_MASKS, 0.75F, true);
    /**
     * Stripped translated texts for the language held in language; knownText rebuilds it when the
     * selected language changes.
     */
    private static final List<NamedText> KNOWN = new ArrayList<>();
    private static final String[] MODES = {"fang_serpent", "serpentine", "downfall", "overture", "crazed_blitz", "plague",
            "conquest", "form", "aspect"};

    private static ShaderProgram shader;
    private static GlState state;
    private static int vao;
    /**
     * Set while draw runs; a nested call returns false and takes the normal path instead of
     * recursing.
     */
    private static boolean drawing;
    private static boolean initialized;
    private static boolean queued;
    /**
     * Set after any error in the shader pass; draw then declines every string until resetGpu
     * clears it on resource reload.
     */
    private static boolean failed;
    private static String language = "";
    /**
     * Time on the time(float) clock when Caedros text was last shown in a Manas screen; it starts
     * far in the past, so sinceSeenInManas is huge until then.
     */
    private static float seenInManas = -1_000_000_000F;

    /// Registers a reload listener that releases the GPU resources.
    private static void initialize() {
        if (initialized) return;
        initialized = true;
        var resources = Minecraft.getInstance().getResourceManager();
        if (resources instanceof ReloadableResourceManager reloadable) {
            reloadable.registerReloadListener((ResourceManagerReloadListener) manager -> {
                Runnable reset = CaedrosText::resetGpu;
                // Shaders/textures are GL objects: release them on the render thread and not on a reload worker.
                if (RenderSystem.isOnRenderThread()) reset.run();
                else RenderSystem.recordRenderCall(reset::run);
            });
        }
    }

    /// Queues initialization on the render thread.
    public static void ensureInitialized() {
        if (initialized || queued) return;
        queued = true;
        RenderSystem.recordRenderCall(CaedrosText::initialize);
    }

    /**
     * Runs on the render thread via the reload listener: closes every cached mask target, the
     * shader and the vertex array, then clears the failure flag and the known-text cache so the
     * next draw rebuilds them from reloaded resources.
     */
    private static void resetGpu() {
        for (var mask : MASKS.values()) mask.target.close();
        MASKS.clear();
        if (shader != null) shader.close();
        if (vao != 0) GL33C.glDeleteVertexArrays(vao);
        shader = null;
        vao = 0;
        failed = false;
        KNOWN.clear();
        language = "";
    }

    /**
     * Seconds for shader animation. In a level, game ticks wrap every 1,048,576 before the partial
     * tick is added and the sum divided by 20, e.g. tick 1,048,580 with partial 0.5 gives (4 +
     * 0.5) / 20 = 0.225; without a level it uses wall-clock milliseconds wrapped to one hour.
     * Either clock can jump backwards, which draw treats as a reveal restart.
     */
    static float time(float partial) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return (System.nanoTime() / 1_000_000L) % 3_600_000L / 1000F;
        return (mc.level.getGameTime() % 1_048_576L + partial) / 20F;
    }

    public static float sinceSeenInManas() {
        return time(0F) - seenInManas;
    }

    /// Returns false only for text that was not drawn, letting the normal path draw it.
    @SuppressWarnings({"deprecation", "java:S107"})
    public static boolean draw(Font font, FormattedCharSequence sequence, float x, float y, int color,
                               boolean shadow, Matrix4f pose, MultiBufferSource buffers, Font.DisplayMode mode,
                               int backgroundColor, int packedLight) {
        // Only plain, background-free text sent to an immediate buffer source qualifies, because
        // draw must flush that batch before drawing over it.
        if (drawing || failed || backgroundColor != 0 || mode != Font.DisplayMode.NORMAL
                || !(buffers instanceof MultiBufferSource.BufferSource batch)) return false;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return false;

        ArrayList<Glyph> glyphs = new ArrayList<>();
        String[] tag = {null};
        StringBuilder plain = new StringBuilder();
        // Collects each code point with its style and its offset in the plain text. A glyph whose
        // insertion starts with caedros: sets the tag, and the last such glyph wins. The insertion
        // is stripped from the stored style so it does not become part of the mask key. Returning
        // false once more than MAX_GLYPHS are held stops the walk early.
        sequence.accept((index, style, codepoint) -> {
            String click = style.getInsertion();
            if (click != null && click.startsWith("caedros:")) tag[0] = click.substring(8);
            glyphs.add(new Glyph(codepoint, style.withInsertion(null), plain.length()));
            plain.appendCodePoint(codepoint);
            return glyphs.size() <= MAX_GLYPHS;
        });
        String text = plain.toString();
        // More glyphs than the limit means the walk was cut off, so the whole string goes through
        // the normal path.
        if (text.isBlank() || glyphs.size() > MAX_GLYPHS) return false;
        Look look;
        if (tag[0] != null) {
            look = look(tag[0]);
            // Only names and modes shown in a Manas screen count as seen there.
            if ((tag[0].endsWith("name") || tag[0].endsWith("mode")) && mc.screen != null
                    && mc.screen.getClass().getName().startsWith("io.github.manasmods.")) seenInManas = time(0F);
        } else if (mc.screen != null && mc.screen.getClass().getName().startsWith("io.github.manasmods.")) {
            // Untagged text in a Manas screen is promoted only when it matches this mod's own translated Caedros texts.
            NamedText known = knownText(text);
            if (known == null) return false;
            // Headings (the skill name and mode names) get the name look without reveal;
            // descriptions get the default item look.
            look = known.heading ? new Look(1.30F, 0.85F, true, false, 32) : new Look(0.50F, 0.50F, false, false, 12);
            seenInManas = time(0F);
        } else return false;

        if (!initialized) ensureInitialized();
        int width = font.width(sequence);
        // Bounds the mask texture width: a zero-width string or one wider than 1024 is left to the
        // normal path.
        if (width < 1 || width > 1024) return false;
        int alpha = color >>> 24;
        // An alpha byte of 0 counts as fully opaque, like a plain RGB color; otherwise, e.g., 0x80
        // gives 128 / 255 ≈ 0.50.
        float opacity = alpha == 0 ? 1F : alpha / 255F;
        boolean committed = false;
        drawing = true;
        try {
            // The normal text is drawn first, so it stays visible even if the shader pass fails.
            font.drawInBatch(sequence, x, y, color, shadow, pose, buffers, mode, 0, packedLight);
            // Flushing now puts the normal glyphs into the framebuffer before the shader quad
            // blends over them.
            batch.endBatch();
            // From here on a failure must still return true, because the text has already been
            // drawn once.
            committed = true;
            if (state == null) state = new GlState();
            // GL state is captured after the normal draw, so the finally block undoes every change
            // made by mask creation and the quad.
            state.capture();
            try {
                if (shader == null) {
                    shader = new ShaderProgram(CaedrosText::read, "tensuramoreskills:shaders/caedros/text.vert",
                            "tensuramoreskills:shaders/caedros/text.frag", false);
                    vao = GL33C.glGenVertexArrays();
                }
                // Glyph records include style and offset, so equal text with equal styles reuses a
                // mask; the list is copied so the key cannot change after insertion.
                MaskKey key = new MaskKey(font, List.copyOf(glyphs), look.hot, look.pad);
                Mask mask = MASKS.get(key);
                if (mask == null) {
                    mask = createMask(font, glyphs, width, look);
                    MASKS.put(key, mask);
                    // One entry past the limit: the eldest entry by access is removed and its
                    // render target freed.
                    if (MASKS.size() > MAX_MASKS) {
                        MaskKey first = MASKS.keySet().iterator().next();
                        MASKS.remove(first).target.close();
                    }
                }
                float time = time(mc.getTimer().getGameTimeDeltaPartialTick(false));
                // A mask not drawn for over a second, or a clock that went backwards, restarts its
                // reveal from now; e.g. last seen at 10.0 and drawn again at 11.5 sets born to
                // 11.5.
                if (time - mask.seen > 1F || time < mask.born) mask.born = time;
                mask.seen = time;
                // Only looks with reveal sweep in; the others show at full strength.
                float reveal = look.reveal ? Math.min(60F, time - mask.born) : 99F;
                shader.use();
                shader.matrix("uProjection", RenderSystem.getProjectionMatrix());
                shader.matrix("uModelView", RenderSystem.getModelViewMatrix());
                shader.matrix("uPose", pose);
                // The quad starts pad units above and left of the text origin, matching the
                // padding createMask leaves around the glyphs.
                shader.v2("uOrigin", x - look.pad, y - look.pad);
                shader.v2("uSize", mask.target.width, mask.target.height);
                shader.f("uTime", time);
                shader.f("uTier", look.tier);
                shader.f("uEmphasis", look.emphasis);
                shader.f("uPadding", look.pad);
                shader.f("uOpacity", opacity);
                shader.f("uShadow", shadow ? 1F : 0F);
                shader.f("uReveal", reveal);
                // The span grows by 0.03 per glyph, clamped to 0.18..1.10: 3 glyphs give 0.18, 10
                // give 0.30 and 50 give 1.10.
                shader.f("uRevealSpan", Math.max(0.18F, Math.min(1.10F, glyphs.size() * 0.030F)));
                shader.i("uMask", 0);
                GL33C.glActiveTexture(GL33C.GL_TEXTURE0);
                GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, mask.target.color[0]);
                // Unbinds any sampler object on unit 0 so the mask texture's own sampling
                // parameters apply.
                if (GL.getCapabilities().OpenGL33) GL33C.glBindSampler(0, 0);
                GL33C.glEnable(GL33C.GL_BLEND);
                // Premultiplied-alpha "over" blending.
                GL33C.glBlendEquationSeparate(GL33C.GL_FUNC_ADD, GL33C.GL_FUNC_ADD);
                GL33C.glBlendFuncSeparate(GL33C.GL_ONE, GL33C.GL_ONE_MINUS_SRC_ALPHA, GL33C.GL_ONE,
                        GL33C.GL_ONE_MINUS_SRC_ALPHA);
                GL33C.glDisable(GL33C.GL_CULL_FACE);
                GL33C.glDisable(GL33C.GL_DEPTH_TEST);
                GL33C.glDepthMask(false);
                GL33C.glBindVertexArray(vao);
                // The vertex array is fresh and has no attributes, so the positions of the two
                // triangles come from the vertex shader alone.
                GL33C.glDrawArrays(GL33C.GL_TRIANGLES, 0, 6);
                return true;
            } finally {
                state.restore();
            }
        } catch (IOException | RuntimeException | LinkageError error) {
            // Any error pauses the renderer; returning committed tells the caller whether the
            // normal text was already drawn.
            failed = true;
            LoggerFactory.getLogger("TensuraMoreSkills/CaedrosText").warn("Caedros text renderer paused until resource reload", error);
            return committed;
        } finally {
            drawing = false;
        }
    }

    /**
     * Picks a look from the text after the tag's last colon, e.g. caedros:title gives title; item
     * and unknown suffixes share the same look. The fields are tier, emphasis, hot, reveal and
     * padding.
     */
    private static Look look(String tag) {
        return switch (tag.substring(tag.lastIndexOf(':') + 1)) {
            case "title" -> new Look(2.00F, 1.10F, true, true, 40);
            case "subtitle" -> new Look(1.20F, 0.80F, true, true, 32);
            case "name" -> new Look(1.30F, 0.85F, true, true, 32);
            case "mode" -> new Look(1.00F, 0.75F, true, false, 28);
            case "button" -> new Look(0.90F, 0.65F, false, false, 14);
            case "item" -> new Look(0.50F, 0.50F, false, false, 12);
            default -> new Look(0.50F, 0.50F, false, false, 12);
        };
    }

    /// Renders the glyphs into an offscreen target: red marks hot text, green holds a per-glyph hash and blue the
    /// glyph's position in the text.
    private static Mask createMask(Font font, List<Glyph> glyphs, int width, Look look) {
        int n = glyphs.size();
        FormattedCharSequence maskText = sink -> {
            for (int i = 0; i < n; i++) {
                Glyph glyph = glyphs.get(i);
                // Red is 255 for hot looks and 32 for the others.
                int r = look.hot ? 255 : 32;
                // Green mixes the code point with the index, so repeated letters still differ;
                // hash is below 1, giving 0 to 254.
                int g = (int) (hash(glyph.codepoint * 31 + i * 7) * 255F);
                // Blue spreads positions across 0..255, e.g. n = 5 and i = 2 gives round(127.5) =
                // 128; a single glyph gets 0.
                int b = n <= 1 ? 0 : Math.round(i * 255F / (n - 1));
                Style style = glyph.style.withColor((r << 16) | (g << 8) | b);
                if (!sink.accept(i, style, glyph.codepoint)) return false;
            }
            return true;
        };
        int pad = look.pad;
        // The target is padded on every side, e.g. width 60, pad 32 and line height 9 give 124 by
        // 73.
        int height = font.lineHeight + pad * 2;
        // Projection, sorting, model-view, shader color and scissor are saved because the mask
        // pass overrides all of them, and the finally block must restore them even on failure.
        Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting sorting = RenderSystem.getVertexSorting();
        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        float[] color = RenderSystem.getShaderColor().clone();
        boolean scissor = GL33C.glIsEnabled(GL33C.GL_SCISSOR_TEST);
        var target = new RenderTarget(width + pad * 2, height, new int[]{GL33C.GL_RGBA8}, 0);
        boolean complete = false;
        boolean modelViewPushed = false;
        try (ByteBufferBuilder storage = new ByteBufferBuilder(8192)) {
            // Returns GL to the state captured in draw before the offscreen target is bound.
            state.restore();
            target.bind();
            // Scissor and sRGB conversion are turned off so the whole target is written and the
            // packed channel values are stored unchanged.
            GL33C.glDisable(GL33C.GL_SCISSOR_TEST);
            GL33C.glDisable(GL33C.GL_FRAMEBUFFER_SRGB);
            target.clear();
            // Orthographic projection in target pixels with y growing downward, matching text
            // layout coordinates.
            RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0, target.width, target.height, 0,
                    -1000F, 1000F), VertexSorting.ORTHOGRAPHIC_Z);
            modelView.pushMatrix().identity();
            modelViewPushed = true;
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
            MultiBufferSource.BufferSource batch = MultiBufferSource.immediate(storage);
            // White base color with full alpha; the per-glyph style colors carry the channel data.
            font.drawInBatch(maskText, pad, pad, 0xFFFFFFFF, false, new Matrix4f(), batch,
                    Font.DisplayMode.NORMAL, 0, 0xF000F0);
            batch.endBatch();
            complete = true;
            return new Mask(target);
        } finally {
            if (modelViewPushed) modelView.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setShaderColor(color[0], color[1], color[2], color[3]);
            RenderSystem.setProjectionMatrix(projection, sorting);
            if (scissor) GL33C.glEnable(GL33C.GL_SCISSOR_TEST);
            // A target that never became a Mask is closed here, since nothing else holds it.
            if (!complete) target.close();
            state.restore();
        }
    }

    /**
     * Integer mixing by multiply and xor-shift; the low 24 bits divided by 16,777,216 give a value
     * in [0, 1).
     */
    private static float hash(int n) {
        n *= 0x9E3779B1;
        n ^= n >>> 15;
        n *= 0x85EBCA6B;
        n ^= n >>> 13;
        return (n & 0xFFFFFF) / 16_777_216F;
    }

    /**
     * Loads shader source as UTF-8 through the resource manager; a missing resource throws
     * IOException, which draw handles as a failure.
     */
    private static String read(String path) throws IOException {
        ResourceLocation id = ResourceLocation.parse(path);
        try (InputStream input = Minecraft.getInstance().getResourceManager().getResourceOrThrow(id).open()) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static NamedText knownText(String text) {
        String current = Minecraft.getInstance().getLanguageManager().getSelected();
        // The cache is rebuilt only when the selected language changes; keys with no translation
        // in that language are skipped.
        if (!current.equals(language)) {
            language = current;
            KNOWN.clear();
            // The skill name counts as a heading and its description as body text.
            for (String suffix : List.of("", ".description"))
                if (I18n.exists("tensuramoreskills.skill.caedros_god_of_conquest" + suffix))
                    add(I18n.get("tensuramoreskills.skill.caedros_god_of_conquest" + suffix), suffix.isEmpty());
            for (String mode : MODES) for (String suffix : List.of("", ".description"))
                if (I18n.exists("tensuramoreskills.skill.mode.caedros." + mode + suffix)) add(I18n.get("tensuramoreskills.skill.mode.caedros." + mode + suffix), suffix.isEmpty());
        }
        String clean = strip(text);
        if (clean.isEmpty()) return null;
        // An exact match always counts. A line of 16 or more characters also matches inside a
        // known text, so lines of a wrapped description are recognized while short words match
        // only exactly.
        for (NamedText known : KNOWN) if (known.text.equals(clean) || clean.length() >= 16 && known.text.contains(clean)) return known;
        return null;
    }

    private static void add(String value, boolean heading) {
        String clean = strip(value);
        if (!clean.isEmpty()) KNOWN.add(new NamedText(clean, heading));
    }

    private static String strip(String value) {
        // Removes each section-sign formatting code together with the character after it, then
        // trims.
        return value == null ? "" : value.replaceAll("§.", "").trim();
    }

    /**
     * offset is the glyph's char index in the collected plain text.
     */
    private record Glyph(int codepoint, Style style, int offset) {}

    private record MaskKey(Font font, List<Glyph> glyphs, boolean hot, int pad) {}

    private record NamedText(String text, boolean heading) {}

    private record Look(float tier, float emphasis, boolean hot, boolean reveal, int pad) {}

    /**
     * Owns its render target; born and seen drive the reveal timing and start far in the past.
     */
    private static final class Mask {
        final RenderTarget target;
        float born = -1_000_000_000F;
        float seen = -1_000_000_000F;

        Mask(RenderTarget target) {
            this.target = target;
        }
    }
}
