/*
 * Draws certain text with a shader effect: text is picked either by an "aquilar:" style insertion
 * or by matching the game's localized skill and mode names, and draw first renders it normally,
 * then composites a shader quad over it. The quad samples an offscreen mask of the same glyphs,
 * colored to show which words are hot, cached per font, glyph list and emphasis in a 64-entry
 * least-recently-used map. GL objects and the localized-text cache are built lazily on the render
 * thread and dropped by a resource-reload listener, which also clears the failure flag that pauses
 * the effect after any error.
 */
package com.github.prinevo.moreskills.client.fx.aquilar;

import com.github.prinevo.cosmicentropy.client.gpu.GlState;
import com.github.prinevo.cosmicentropy.client.gpu.RenderTarget;
import com.github.prinevo.cosmicentropy.client.gpu.ShaderProgram;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL33C;
import org.slf4j.LoggerFactory;

import static org.lwjgl.opengl.GL33C.*;

public final class AquilarText {
    /**
     * Case-insensitive, Unicode-aware whole-word match; the character ranges it finds are drawn in
     * the hot mask color.
     */
    private static final Pattern HOT = Pattern.compile(
        "(?iu)\\b(aquilar|spacetime|territory|victim|aggressor|shamak|shario|volcanica|realm|gravity|"
            + "storm|void|fling|infinity)\\b");
    // Access-ordered, so the first key is the least recently used mask.
    private static final Map<MaskKey, RenderTarget> MASKS =
        new LinkedHashMap<>(64, .75F, true);
    /**
     * Localized names and descriptions for the language held in language; rebuilt by knownText
     * when the selected language changes and emptied by resetGpu.
     */
    private static final List<NamedText> KNOWN = new ArrayList<>();
    private static ShaderProgram shader;
    private static GlState state;
    private static int vao;
    /**
     * drawing makes any nested draw call return false while one is in progress; failed stays true
     * after an error until resetGpu runs.
     */
    private static boolean drawing, initialized, failed;
    private static String language = "";

    /**
     * Runs only once; the reload listener runs resetGpu directly on the render thread and
     * otherwise queues it there, because it deletes GL objects.
     */
    private static void initialize() {
        if (initialized) return;
        initialized = true;
        var resources = Minecraft.getInstance().getResourceManager();
        if (resources instanceof ReloadableResourceManager reloadable) {
            reloadable.registerReloadListener((ResourceManagerReloadListener) manager -> {
                var reset = (Runnable) AquilarText::resetGpu;
                if (RenderSystem.isOnRenderThread()) reset.run();
                else RenderSystem.recordRenderCall(reset::run);
            });
        }
    }

    /**
     * Frees every cached mask, the shader and the vertex array, then clears failed, KNOWN and
     * language so the next draw rebuilds everything from reloaded resources.
     */
    private static void resetGpu() {
        for (var mask : MASKS.values()) {
            mask.close();
        }
        MASKS.clear();
        if (shader != null) {
            shader.close();
        }
        if (vao != 0) {
            GL33C.glDeleteVertexArrays(vao);
        }
        shader = null;
        vao = 0;
        failed = false;
        KNOWN.clear();
        language = "";
    }

    /**
     * Returns false without drawing anything when the text is not handled; returns true once the
     * text has been drawn, including when only the plain text got drawn before an error.
     */
    public static boolean draw(
        Font font,
        FormattedCharSequence sequence,
        float x,
        float y,
        int color,
        boolean shadow,
        Matrix4f pose,
        MultiBufferSource buffers,
        Font.DisplayMode mode,
        int background,
        int light
    ) {
        // Only plain, normal-mode text without a background is handled, and the buffers must be a
        // BufferSource so they can be flushed before the effect is drawn.
        if (drawing || failed || background != 0 || mode != Font.DisplayMode.NORMAL ||
            !(buffers instanceof MultiBufferSource.BufferSource batch)) return false;
        var mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return false;
        var glyphs = new ArrayList<Glyph>();
        // Single-element arrays let the lambda below write results that are read after it returns.
        var markedTier = new int[]{-1};
        var emphasis = new int[]{0};
        var plain = new StringBuilder();
        sequence.accept((index, style, codepoint) -> {
            var insertion = style.getInsertion();
            // An insertion such as "aquilar:1:chant" sets tier 1 and emphasis 2, and ":name" sets
            // emphasis 1; if several glyphs carry markers, the last one visited wins.
            if (insertion != null && insertion.length() >= 9 && insertion.startsWith("aquilar:") &&
                insertion.charAt(8) >= '0' && insertion.charAt(8) <= '1') {
                markedTier[0] = insertion.charAt(8) - '0';
                if (insertion.endsWith(":name")) emphasis[0] = 1;
                else if (insertion.endsWith(":chant")) emphasis[0] = 2;
            }
            // The insertion is stripped so marked and unmarked copies of the same text share a
            // mask, and offset is the glyph's UTF-16 index in plain, which the HOT matcher uses.
            glyphs.add(new Glyph(codepoint, style.withInsertion(null), plain.length()));
            plain.appendCodePoint(codepoint);
            return true;
        });
        var text = plain.toString();
        if (text.isBlank() || glyphs.size() > 512) return false;
        var tier = markedTier[0];
        if (tier < 0) {
            // Descriptions are matched only while the open screen's class is in the given package;
            // headings are matched everywhere.
            var known = knownText(
                text,
                mc.screen != null && mc.screen.getClass().getName()
                    .startsWith("io.github.manasmods.")
            );
            if (known == null) return false;
            tier = known.tier;
            emphasis[0] = known.heading ? 1 : 0;
        }
        initialize();
        var width = font.width(sequence);
        // The mask is width + 48 pixels wide, so this bounds its texture at 1072 pixels.
        if (width < 1 || width > 1024) return false;
        // An alpha byte of 0 counts as opaque; for example 0x80FFFFFF gives 128/255, about 0.50,
        // and 0x00FFFFFF gives 1.
        var opacity = (color >>> 24) == 0 ? 1F : (color >>> 24) / 255F;
        drawing = true;
        var readable = false;
        try {
            font.drawInBatch(
                sequence, x, y, color, shadow, pose, buffers,
                mode, background, light
            );
            // Flushing makes the plain text land on the target before the effect is blended over
            // it, and readable lets the error path still report the text as drawn.
            batch.endBatch();
            readable = true;
            if (state == null) state = new GlState();
            state.capture();
            try {
                if (shader == null) {
                    shader = new ShaderProgram(
                        AquilarText::read,
                        "tensuramoreskills:shaders/aquilar/text.vert",
                        "tensuramoreskills:shaders/aquilar/text.frag",
                        false
                    );
                    vao = GL33C.glGenVertexArrays();
                }
                // Records compare by value, so the same font, glyphs, styles and emphasis find the
                // cached mask; the list is copied so later changes cannot alter a stored key.
                var key = new MaskKey(font, List.copyOf(glyphs), emphasis[0] != 0);
                var mask = MASKS.get(key);
                if (mask == null) {
                    mask = createMask(font, glyphs, text, width, emphasis[0] != 0);
                    MASKS.put(key, mask);
                    // The map may hold one entry over the limit only until this eviction, which
                    // also frees the evicted mask's GL resources.
                    if (MASKS.size() > 64) {
                        var first = MASKS.keySet().iterator().next();
                        MASKS.remove(first).close();
                    }
                }
                shader.use();
                shader.matrix("uProjection", RenderSystem.getProjectionMatrix());
                shader.matrix("uModelView", RenderSystem.getModelViewMatrix());
                shader.matrix("uPose", pose);
                // The 24-pixel shift matches the padding at which createMask draws the glyphs, so
                // the quad lines up with the plain text.
                shader.v2("uOrigin", x - 24, y - 24);
                shader.v2("uSize", mask.width, mask.height);
                // Game time is wrapped every 2^20 ticks to keep float precision, then turned from
                // ticks to seconds; tick 1048577 with partial tick 0.5 becomes (1 + 0.5) / 20 =
                // 0.075.
                shader.f("uTime", (mc.level.getGameTime() % (1 << 20) +
                    mc.getTimer().getGameTimeDeltaPartialTick(false)) / 20F);
                shader.f("uTier", tier);
                // Emphasis 1 (name) maps to 1, 2 (chant) to 0.9 and anything else to 0.6.
                shader.f("uEmphasis", emphasis[0] == 1 ? 1 : emphasis[0] == 2 ? .9F : .6F);
                shader.f("uPadding", 24);
                shader.f("uOpacity", opacity);
                shader.f("uShadow", shadow ? 1 : 0);
                shader.i("uMask", 0);
                glActiveTexture(GL_TEXTURE0);
                glBindTexture(GL_TEXTURE_2D, mask.color[0]);
                // Unbinding any sampler object on unit 0 makes the mask texture's own filtering
                // apply.
                if (GL.getCapabilities().OpenGL33) glBindSampler(0, 0);
                glEnable(GL_BLEND);
                glBlendEquationSeparate(GL_FUNC_ADD, GL_FUNC_ADD);
                // Blending assumes premultiplied color in both the RGB and alpha channels.
                glBlendFuncSeparate(
                    GL_ONE, GL_ONE_MINUS_SRC_ALPHA,
                    GL_ONE, GL_ONE_MINUS_SRC_ALPHA
                );
                glDisable(GL_CULL_FACE);
                glDisable(GL_DEPTH_TEST);
                glDepthMask(false);
                glBindVertexArray(vao);
                // Six vertices give two triangles, and no vertex attributes are set on this vertex
                // array here.
                glDrawArrays(GL_TRIANGLES, 0, 6);
                return true;
            } finally {
                state.restore();
            }
        } catch (IOException | RuntimeException | LinkageError error) {
            failed = true;
            LoggerFactory.getLogger("TensuraMoreSkills/AquilarText")
                .warn("Spacetime text renderer paused until resource reload", error);
            return readable;
        } finally {
            drawing = false;
        }
    }

    /**
     * Draws the glyphs into a new target padded by 24 pixels on every side, hot characters in one
     * color and the rest in another; the caller owns the returned target.
     */
    private static RenderTarget createMask(
        Font font,
        List<Glyph> glyphs,
        String text,
        int width,
        boolean burning
    ) {
        var hot = new boolean[text.length()];
        // With emphasis on, every character counts as hot, whatever HOT finds.
        if (burning) Arrays.fill(hot, true);
        var matcher = HOT.matcher(text);
        while (matcher.find()) Arrays.fill(hot, matcher.start(), matcher.end(), true);
        var maskText = (FormattedCharSequence) sink -> {
            for (var i = 0; i < glyphs.size(); i++) {
                var glyph = glyphs.get(i);
                var style = glyph.style.withColor(hot[glyph.offset] ? 0xFF8080 : 0x108080);
                if (!sink.accept(i, style, glyph.codepoint)) return false;
            }
            return true;
        };
        // Projection, vertex sorting, shader color and scissor state are saved so the finally
        // block can restore them whether or not drawing succeeds.
        var projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        var sorting = RenderSystem.getVertexSorting();
        var modelView = RenderSystem.getModelViewStack();
        var color = RenderSystem.getShaderColor().clone();
        var clipped = glIsEnabled(GL_SCISSOR_TEST);
        var target = new RenderTarget(width + 48, font.lineHeight + 48, new int[]{GL_RGBA8}, 0);
        var complete = false;
        var transformed = false;
        try (var storage = new ByteBufferBuilder(8192)) {
            // Resets GL to the state captured in draw, so the mask pass starts from the caller's
            // state.
            state.restore();
            target.bind();
            glDisable(GL_SCISSOR_TEST);
            glDisable(GL_FRAMEBUFFER_SRGB);
            target.clear();
            // Top-left origin with y pointing down, sized exactly to the target, so GUI-style
            // coordinates (24, 24) land inside the padding.
            RenderSystem.setProjectionMatrix(new Matrix4f()
                .setOrtho(0, target.width, target.height, 0, -1000, 1000), VertexSorting.ORTHOGRAPHIC_Z);
            // transformed ensures popMatrix runs only after the push has succeeded.
            modelView.pushMatrix().identity();
            transformed = true;
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setShaderColor(1, 1, 1, 1);
            var batch = MultiBufferSource.immediate(storage);
            font.drawInBatch(
                maskText, 24, 24, -1, false, new Matrix4f(),
                batch, Font.DisplayMode.NORMAL, 0, LightTexture.FULL_BRIGHT
            );
            batch.endBatch();
            complete = true;
            return target;
        } finally {
            if (transformed) modelView.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setShaderColor(color[0], color[1], color[2], color[3]);
            RenderSystem.setProjectionMatrix(projection, sorting);
            if (clipped) glEnable(GL_SCISSOR_TEST);
            // A target that was never returned is closed here; a returned one is stored and later
            // freed by MASKS eviction or resetGpu.
            if (!complete) target.close();
            state.restore();
        }
    }

    /**
     * A missing resource throws IOException, which draw catches and treats as a failure.
     */
    private static String read(String path) throws IOException {
        var id = ResourceLocation.parse(path);
        try (var input = Minecraft.getInstance().getResourceManager()
                .getResourceOrThrow(id).open()) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Entries for the first skill get tier 0 and the second tier 1; only keys with an empty suffix
     * count as headings, and mode entries are tier 0 apart from "plan_l29".
     */
    private static NamedText knownText(String text, boolean descriptions) {
        var current = Minecraft.getInstance().getLanguageManager().getSelected();
        if (!current.equals(language)) {
            language = current;
            KNOWN.clear();
            var skills = new String[]{"aquilar", "aquilar_lord_of_spacetime"};
            for (var tier = 0; tier < skills.length; tier++) {
                for (var prefix : List.of(
                    "tensuramoreskills.skill.", "moreskills.skill.",
                    "skill.tensuramoreskills.", "skill.moreskills."
                )) {
                    for (var suffix : List.of("", ".description", ".desc")) {
                        var key = prefix + skills[tier] + suffix;
                        if (I18n.exists(key)) {
                            KNOWN.add(new NamedText(I18n.get(key).trim(), tier, suffix.isEmpty()));
                        }
                    }
                }
            }
            for (var mode : List.of(
                "victim", "aggressor", "ol_shamak", "realm_walk.0",
                "realm_walk.1", "realm_walk.2", "realm_walk.3", "realm_walk.4",
                "fling.0", "fling.1", "fling.2", "fling.3", "plan_l29"
            )) {
                for (var suffix : List.of("", ".description")) {
                    var key = "tensuramoreskills.skill.mode.aquilar." + mode + suffix;
                    if (I18n.exists(key)) {
                        KNOWN.add(new NamedText(
                            I18n.get(key).trim(), mode.equals("plan_l29") ? 1 : 0, suffix.isEmpty()
                        ));
                    }
                }
            }
        }
        // Matches exact text, or text of 16 or more characters that starts a known entry, such as
        // a wrapped first line of a description.
        var clean = text.trim();
        for (var known : KNOWN) {
            // Without descriptions, only heading entries are compared.
            if (!descriptions && !known.heading) continue;
            if (known.text.equals(clean) || (clean.length() >= 16 && known.text.startsWith(clean))) {
                return known;
            }
            // Text ending in "..." or an ellipsis counts as truncated; for example "Aquilar, Lord
            // o..." gives the prefix "Aquilar, Lord o", which matches a heading starting with it.
            var prefix = clean.endsWith("...") ? clean.substring(0, clean.length() - 3).stripTrailing() :
                clean.endsWith("\u2026") ? clean.substring(0, clean.length() - 1).stripTrailing() : "";
            if (known.heading && prefix.length() >= 7 && known.text.startsWith(prefix)) return known;
        }
        return null;
    }

    private AquilarText() {}

    private record Glyph(int codepoint, Style style, int offset) {}

    private record MaskKey(Font font, List<Glyph> glyphs, boolean burning) {}

    private record NamedText(String text, int tier, boolean heading) {}
}
