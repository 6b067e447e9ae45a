/*
 * Draws marked or recognised skill text with a shader overlay, and shows progress notices for the
 * local player above the hotbar. draw collects the glyphs of a font draw call and decides whether
 * the text qualifies, either by an "ewigkeit:<tier>" style insertion or by matching a translated
 * skill text. If it does, draw renders the plain text, then covers it with a shader quad that
 * samples a cached offscreen mask. In that mask, glyph colours mark the highlighted words. receive
 * stores one Notice per kind from network payloads, and hud turns them into labelled bars. All
 * state is static and shared, and the GPU objects must only be touched on the render thread;
 * resetGpu releases them on every resource reload.
 */
package com.github.prinevo.moreskills.client.fx.ewigkeit;

import com.github.prinevo.cosmicentropy.client.gpu.GlState;
import com.github.prinevo.cosmicentropy.client.gpu.RenderTarget;
import com.github.prinevo.cosmicentropy.client.gpu.ShaderProgram;
import com.github.prinevo.moreskills.net.msg.EwigkeitVfxPayload;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexSorting;

import dev.architectury.event.events.client.ClientGuiEvent;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL33C;
import org.slf4j.LoggerFactory;

public final class EwigkeitText {
    /**
     * offset is the UTF-16 index of this code point in the plain string, which is what the HOT
     * matcher ranges index into; style has its insertion removed.
     */
    private record Glyph(int codepoint, Style style, int offset) {}
    /**
     * Record equality makes the same font, glyph list and burning flag reuse one cached mask.
     */
    private record MaskKey(Font font, List<Glyph> glyphs, boolean burning) {}
    /**
     * tier is an index into the skills array of knownText; heading is true for a bare name key and
     * false for description keys.
     */
    private record NamedText(String text, int tier, boolean heading) {}

    /**
     * Case-insensitive, Unicode-aware whole-word match; matched ranges are drawn as highlighted in
     * the mask, and "flowers?" covers both singular and plural.
     */
    private static final Pattern HOT = Pattern.compile("(?iu)\\b(ewigkeit|archivist|magic|mana|" +
            "zoltraak|flowers?|petals?|bloom|mirror|grimoire|convergence|thousand|concealment|" +
            "suppression|void|thunder|earth)\\b");
    /**
     * Transparent margin in pixels on every side of the mask, so the effect can spread past the
     * glyphs; the quad origin is shifted back by the same amount.
     */
    private static final int PAD = 24;
    /**
     * The third constructor argument selects access order, so iteration starts at the least
     * recently used mask; draw evicts from that end once there are more than 64 masks.
     */
    private static final Map<MaskKey, RenderTarget> MASKS = new LinkedHashMap<>(64, 0.75f, true);
    private static final List<NamedText> KNOWN = new ArrayList<>();
    private static ShaderProgram shader; private static GlState state; private static int vao;
    /**
     * drawing blocks re-entry while draw calls font.drawInBatch itself; failed stops all effect
     * drawing until resetGpu; an empty language forces knownText to rebuild.
     */
    private static boolean drawing, initialized, failed; private static String language = "";
    /**
     * At most one notice per kind; insertion order decides the stacking order in hud.
     */
    private static ClientLevel level; private static final Map<Integer, Notice> NOTICES = new LinkedHashMap<>();

    /**
     * Accepts only payloads for the local player and only kinds 2, 41, 42, 57 and 59; a life of 0
     * removes that kind's notice.
     */
    public static void receive(EwigkeitVfxPayload fx) {
        initialize(); var mc = Minecraft.getInstance();
        // Game times from another level are not comparable, so notices are dropped when the level
        // changes.
        if (mc.level != level) { NOTICES.clear(); level = mc.level; }
        if (level == null || mc.player == null || fx.owner() != mc.player.getId()) return;
        if (fx.kind() != 2 && fx.kind() != 41 && fx.kind() != 42 && fx.kind() != 57 && fx.kind() != 59) return;
        if (fx.life() == 0) { NOTICES.remove(fx.kind()); return; }
        var old = NOTICES.get(fx.kind());
        long now = level.getGameTime(),
                until = now + fx.life();
        // Kind 59 derives total from radius in ticks (radius 1.5 gives 30) and start from age;
        // other kinds keep the first payload's start and total, so a refresh extends until without
        // restarting the bar.
        int total = fx.kind() == 59 ? Math.max(1, Math.round(fx.radius() * 20f)) : old == null ? fx.life() : old.total();
        float bloom = (float)(fx.kind() == 59 ? fx.ex() - fx.x() : fx.ey() - fx.y());
        long start = fx.kind() == 59 ? now - fx.age() : old == null ? now : old.start();
        NOTICES.put(fx.kind(), new Notice(fx.kind(), start, until, total, bloom,
                (float)(fx.ey() - fx.y()), fx.kind() == 59 ? (float)(fx.ez() - fx.z()) : 0f));
    }
    /**
     * start and until are game ticks; bloom, extra and held come from position deltas of the
     * payload.
     */
    private record Notice(int kind, long start, long until, int total, float bloom, float extra, float held) {}

    private static void hud(GuiGraphics g, float partial) {
        var mc = Minecraft.getInstance();
        // Clears and rebinds on level change here too, because hud may run before any payload for
        // the new level.
        if (mc.level != level || mc.player == null) { NOTICES.clear(); level = mc.level; return; }
        if (mc.options.hideGui || mc.screen != null) return;
        long now = level.getGameTime();
        NOTICES.values().removeIf(n -> n.until() <= now);
        // The first bar sits 78 px above the bottom, and each further notice is drawn 26 px
        // higher.
        int y = g.guiHeight() - 78;
        for (var n : NOTICES.values()) {
            // Kind 41 has no own key and falls through to release_charge.
            String key = n.kind() == 2 ? "bloom_hud" : n.kind() == 57 ? "convergence_hud" :
                    n.kind() == 42 ? "final_charge" : n.kind() == 59 ? n.held() > 0 ? "zoltraak_power_held" : "zoltraak_power" : "release_charge";
            // Kind 2 shows bloom clamped to 0..1, kind 57 counts down (25 of 100 ticks left gives
            // 0.25), and the rest count up, capped at 1.
            float p = n.kind() == 2 ? Math.max(0, Math.min(1, n.bloom())) :
                    n.kind() == 57 ? Math.max(0F, (n.until() - now - partial) / n.total()) :
                            n.kind() == 59 ? Math.min(1F, (now - n.start() + partial) / n.total()) :
                            Math.min(1F, (now - n.start() + partial) / n.total());
            // Example for kind 59 not held: bloom 0.5, 60 ticks into a total of 40 gives rounds
            // 1.5 and stored 1.75, and the wrap below sets p to 0.5, so the bar refills each
            // round.
            float rounds = n.held() > 0 ? (n.held() - 1F) / Math.max(0.01F, n.bloom()) : (now - n.start() + partial) / n.total();
            float stored = n.held() > 0 ? n.held() : 1F + rounds * n.bloom();
            if (n.kind() == 59 && rounds > 1F) p = rounds - (float) Math.floor(rounds);
            // Percent for kind 2, stored with one decimal in the root locale for kind 59,
            // otherwise whole seconds left, rounded up (21 ticks shows 2).
            Object amount = n.kind() == 2 ? Math.round(p * 100) : n.kind() == 59 ? String.format(Locale.ROOT, "%.1f", stored) :
                    Math.max(0, (int) Math.ceil((n.until() - now) / 20F));
            // The insertion uses the tag format parsed in draw, so this line qualifies for the
            // effect as tier 0 with chant emphasis.
            var line = Component.translatable("tensuramoreskills.ewigkeit." + key, amount)
                    .withStyle(style -> style.withInsertion("ewigkeit:0:chant"));
            g.drawCenteredString(mc.font, line, g.guiWidth() / 2, y, 0xFFE8F5FF);
            int left = g.guiWidth() / 2 - 64;
            g.fill(left, y + 12, left + 128, y + 14, 0x55394358);
            // massive turns on once the stored amount reaches the payload's extra value.
            boolean massive = n.kind() == 59 && stored >= n.extra();
            if (n.kind() == 59 && n.held() > 0) p = 1F;
            // Held blinks every 6 ticks and massive every 3 ticks, both taken from the integer
            // game time.
            int color = n.kind() == 59 && n.held() > 0 ? (now / 6 % 2 == 0 ? 0xFFFF9C9C : 0xFFFFD2D2) :
                    n.kind() == 57 ? 0xFFD7A9F0 :
                    massive ? (now / 3 % 2 == 0 ? 0xFFFFFFFF : 0xFFC9F0FF) :
                    n.kind() == 59 && rounds >= 1F ? 0xFFE6F7FF :
                    0xFFAFDCEB;
            g.fill(left, y + 12, left + Math.round(p * 128), y + 14, color);
            y -= 26;
        }
    }

    /**
     * Idempotent; called from both receive and draw, so the HUD callback and the reload listener
     * are registered once.
     */
    private static void initialize() {
        if (initialized) return;
        initialized = true;
        ClientGuiEvent.RENDER_HUD.register((g, d) -> hud(g, d.getGameTimeDeltaPartialTick(false)));
        ResourceManager resources = Minecraft.getInstance().getResourceManager();
        if (resources instanceof ReloadableResourceManager reloadable)
            reloadable.registerReloadListener((ResourceManagerReloadListener) m -> {
                // GPU objects may only be released on the render thread
                Runnable reset = EwigkeitText::resetGpu;
                if (RenderSystem.isOnRenderThread()) reset.run();
                else RenderSystem.recordRenderCall(reset::run);
            });
    }
    /**
     * Besides freeing GPU objects, it clears failed so draw retries, and empties KNOWN and
     * language so translations are read again after the reload.
     */
    private static void resetGpu() {
        for (var mask : MASKS.values()) mask.close();
        MASKS.clear();
        if (shader != null) shader.close(); if (vao != 0) GL33C.glDeleteVertexArrays(vao);
        shader = null; vao = 0; failed = false; KNOWN.clear(); language = "";
    }

    /**
     * Returns false when the caller should draw the text itself, and true once the text has been
     * drawn here.
     */
    public static boolean draw(Font font, FormattedCharSequence text, float x, float y, int color, boolean shadow,
                               Matrix4f pose, MultiBufferSource buffers, Font.DisplayMode mode, int background, int light) {
        // The buffers must be a BufferSource so the plain text can be flushed before raw GL calls.
        if (drawing || failed || background != 0 || mode != Font.DisplayMode.NORMAL ||
                !(buffers instanceof MultiBufferSource.BufferSource batch)) return false;
        var mc = Minecraft.getInstance(); if (mc.level == null || mc.player == null) return false;
        var glyphs = new ArrayList<Glyph>(); var plain = new StringBuilder();
        // Single-element arrays let the visitor lambda write results back.
        int[] marked = {-1}; int[] kind = {0};
        // An insertion of the form "ewigkeit:<tier>[:name|:chant]" marks text for the effect
        text.accept((index, style, code) -> {
            var insertion = style.getInsertion();
            // Only tier digits 0 and 1 are accepted; a later tagged glyph overrides an earlier
            // one; kind becomes 1 for ":name", 2 for ":chant" and otherwise stays 0.
            if (insertion != null && insertion.length() >= 10 && insertion.startsWith("ewigkeit:")
                    && insertion.charAt(9) >= '0' && insertion.charAt(9) <= '1') {
                marked[0] = insertion.charAt(9) - '0';
                if (insertion.endsWith(":name")) kind[0] = 1;
                else if (insertion.endsWith(":chant")) kind[0] = 2;
            }
            glyphs.add(new Glyph(code, style.withInsertion(null), plain.length())); plain.appendCodePoint(code);
            return true;
        });
        String value = plain.toString(); if (value.isBlank() || glyphs.size() > 512) return false;
        int tier = marked[0];
        // Untagged text qualifies only if it matches a known translation; description entries
        // count only when the open screen's class name starts with "io.github.manasmods.".
        if (tier < 0) {
            var found = knownText(value, mc.screen != null &&
                    mc.screen.getClass().getName().startsWith("io.github.manasmods."));
            if (found == null) return false; tier = found.tier(); kind[0] = found.heading() ? 1 : 0;
        }
        initialize();
        // Widths outside 1..1024 would give an empty or oversized mask target.
        int width = font.width(text); if (width < 1 || width > 1024) return false;
        // A zero alpha byte is treated as opaque; 0x80 in the top byte gives about 0.50.
        float alpha = color >>> 24 == 0 ? 1F : (color >>> 24) / 255F; drawing = true; boolean consumed = false;
        try {
            // Draw the plain text first so it stays readable, then overlay the shader effect
            font.drawInBatch(text, x, y, color, shadow, pose, buffers, mode, background, light);
            // After this flush the text is already on screen, so a later failure returns consumed
            // as true and the caller does not draw it twice.
            batch.endBatch(); consumed = true;
            // GL state captured here is restored in the finally, whether the overlay succeeds or
            // throws.
            if (state == null) state = new GlState(); state.capture();
            try {
                if (shader == null) {
                    shader = new ShaderProgram(EwigkeitText::read,
                            "tensuramoreskills:shaders/ewigkeit/text.vert",
                            "tensuramoreskills:shaders/ewigkeit/text.frag", false);
                    vao = GL33C.glGenVertexArrays();
                }
                // The glyph list is copied so the cached key cannot be changed through the local
                // list.
                var key = new MaskKey(font, List.copyOf(glyphs), kind[0] != 0);
                var mask = MASKS.get(key);
                if (mask == null) {
                    mask = createMask(font, glyphs, value, width, kind[0] != 0);
                    MASKS.put(key, mask);
                    // Evict the least recently used mask
                    if (MASKS.size() > 64) { var oldest = MASKS.keySet().iterator().next(); MASKS.remove(oldest).close(); }
                }
                shader.use(); shader.matrix("uProjection", RenderSystem.getProjectionMatrix());
                shader.matrix("uModelView", RenderSystem.getModelViewMatrix()); shader.matrix("uPose", pose);
                shader.v2("uOrigin", x - PAD, y - PAD); shader.v2("uSize", mask.width, mask.height);
                // Game time is wrapped at 1048576 ticks so the float keeps sub-tick precision,
                // then converted to seconds.
                shader.f("uTime", (mc.level.getGameTime() % 1048576L + mc.getTimer().getGameTimeDeltaPartialTick(false)) / 20F);
                shader.f("uTier", tier);
                // Emphasis is 1 for names, 0.9 for chants and 0.6 for untagged matches.
                shader.f("uEmphasis", kind[0] == 1 ? 1F : kind[0] == 2 ? 0.9F : 0.6F);
                shader.f("uPadding", PAD); shader.f("uOpacity", alpha); shader.f("uShadow", shadow ? 1F : 0F); shader.i("uMask", 0);
                GL33C.glActiveTexture(GL33C.GL_TEXTURE0); GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, mask.color[0]);
                // Unbinding texture unit 0's sampler lets the mask texture's own parameters apply.
                if (GL.getCapabilities().OpenGL33) GL33C.glBindSampler(0, 0);
                GL33C.glEnable(GL33C.GL_BLEND); GL33C.glBlendEquationSeparate(GL33C.GL_FUNC_ADD, GL33C.GL_FUNC_ADD);
                // ONE and ONE_MINUS_SRC_ALPHA blend as premultiplied alpha.
                GL33C.glBlendFuncSeparate(GL33C.GL_ONE, GL33C.GL_ONE_MINUS_SRC_ALPHA, GL33C.GL_ONE, GL33C.GL_ONE_MINUS_SRC_ALPHA);
                GL33C.glDisable(GL33C.GL_CULL_FACE); GL33C.glDisable(GL33C.GL_DEPTH_TEST); GL33C.glDepthMask(false);
                // No vertex buffer is bound in the VAO, so the six vertices of the quad must come
                // from the vertex shader alone.
                GL33C.glBindVertexArray(vao); GL33C.glDrawArrays(GL33C.GL_TRIANGLES, 0, 6); return true;
            } finally { state.restore(); }
        } catch (IOException | RuntimeException | LinkageError e) {
            // Any shader, resource or linkage failure disables the effect until resetGpu runs on
            // the next reload.
            failed = true; LoggerFactory.getLogger("TensuraMoreSkills/EwigkeitText")
                    .warn("Flower text renderer paused until resource reload", e); return consumed;
        } finally { drawing = false; }
    }

    /**
     * Renders the glyphs at PAD, PAD into an RGBA8 target of text size plus padding; highlighted
     * characters get colour 0xFF8080 and the rest 0x108080.
     */
    private static RenderTarget createMask(Font font, List<Glyph> glyphs, String text, int width, boolean burning) {
        boolean[] hot = new boolean[text.length()];
        if (burning) Arrays.fill(hot, true); Matcher ranges = HOT.matcher(text);
        while (ranges.find()) Arrays.fill(hot, ranges.start(), ranges.end(), true);
        // Projection, sorting, model-view, shader colour and scissor are saved here and put back
        // in the finally.
        var projection = new Matrix4f(RenderSystem.getProjectionMatrix()); var sorting = RenderSystem.getVertexSorting();
        var stack = RenderSystem.getModelViewStack(); var shaderColor = RenderSystem.getShaderColor().clone();
        boolean scissor = GL33C.glIsEnabled(GL33C.GL_SCISSOR_TEST); var target = new RenderTarget(width + PAD * 2,
                font.lineHeight + PAD * 2, new int[]{GL33C.GL_RGBA8}, 0);
        boolean done = false, pushed = false;
        // Glyph colours encode which characters belong to highlighted words
        FormattedCharSequence marked = sink -> {
            for (int i = 0; i < glyphs.size(); i++) {
                var glyph = glyphs.get(i); var style = glyph.style.withColor(hot[glyph.offset] ? 0xFF8080 : 0x108080);
                if (!sink.accept(i, style, glyph.codepoint)) return false;
            }
            return true;
        };
        try (var buffer = new ByteBufferBuilder(8192)) {
            // Restores the state captured in draw, then renders into the target with scissor and
            // sRGB conversion off.
            state.restore(); target.bind(); GL33C.glDisable(GL33C.GL_SCISSOR_TEST);
            GL33C.glDisable(GL33C.GL_FRAMEBUFFER_SRGB); target.clear();
            // Pixel-space orthographic projection with the origin at the top left of the mask.
            RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0, target.width, target.height,
                    0, -1000, 1000), VertexSorting.ORTHOGRAPHIC_Z);
            stack.pushMatrix().identity(); pushed = true; RenderSystem.applyModelViewMatrix();
            RenderSystem.setShaderColor(1, 1, 1, 1); var masks = MultiBufferSource.immediate(buffer);
            font.drawInBatch(marked, PAD, PAD, 0xFFFFFFFF, false, new Matrix4f(), masks,
                    Font.DisplayMode.NORMAL, 0, LightTexture.FULL_BRIGHT); masks.endBatch();
            // done keeps the finally from closing the target that is being returned.
            done = true; return target;
        } finally {
            if (pushed) stack.popMatrix(); RenderSystem.applyModelViewMatrix();
            RenderSystem.setShaderColor(shaderColor[0], shaderColor[1],
                    shaderColor[2], shaderColor[3]);
            RenderSystem.setProjectionMatrix(projection, sorting);
            if (scissor) GL33C.glEnable(GL33C.GL_SCISSOR_TEST); if (!done) target.close(); state.restore();
        }
    }
    /**
     * Loads a shader source as UTF-8; a missing resource throws and draw handles it.
     */
    private static String read(String id) throws IOException {
        var location = ResourceLocation.parse(id);
        try (InputStream input = Minecraft.getInstance().getResourceManager().getResourceOrThrow(location).open())
        { return new String(input.readAllBytes(), StandardCharsets.UTF_8); }
    }
    /**
     * Returns the first known entry matching the trimmed text, or null.
     */
    private static NamedText knownText(String text, boolean description) {
        String selected = Minecraft.getInstance().getLanguageManager().getSelected();
        // Rebuild the list of translated skill texts whenever the language changes
        if (!selected.equals(language)) {
            language = selected; KNOWN.clear();
            // The array index becomes the tier, so with one entry every match is tier 0.
            String[] skills = {"ewigkeit"};
            for (int tier = 0; tier < skills.length; tier++) {
                for (var prefix : java.util.List.of("tensuramoreskills.skill.", "moreskills.skill.",
                        "skill.tensuramoreskills.", "skill.moreskills.")) {
                    for (var suffix : java.util.List.of("", ".description", ".desc")) {
                        String key = prefix + skills[tier] + suffix;
                        if (I18n.exists(key)) KNOWN.add(new NamedText(I18n.get(key).trim(), tier, suffix.isEmpty()));
                    }
                }
            }
            // Mode names and their descriptions are added as tier 0 entries.
            for (var mode : java.util.List.of("archivist", "mirror", "suppression", "concealment",
                    "zoltraak", "analysis", "echo", "mana_release", "flower_field", "domain",
                    "grimoire", "black_hole", "lightning", "golem", "mirror_copy", "feint",
                    "final_reveal", "convergence")) for (var suffix : java.util.List.of("", ".description")) {
                String key = "tensuramoreskills.skill.mode.ewigkeit." + mode + suffix;
                if (I18n.exists(key)) KNOWN.add(new NamedText(I18n.get(key).trim(), 0, suffix.isEmpty()));
            }
        }
        String needle = text.trim();
        for (var known : KNOWN) {
            if (!description && !known.heading()) continue;
            // Match rules: an exact match, or a needle of at least 16 characters that starts a
            // known text, such as the first wrapped line of a description.
            if (known.text().equals(needle) || (needle.length() >= 16 && known.text().startsWith(needle))) return known;
            // Truncated headings ending in an ellipsis still match their full text
            String prefix = needle.endsWith("...") ? needle.substring(0, needle.length() - 3).stripTrailing() :
                    needle.endsWith("\u2026") ? needle.substring(0, needle.length() - 1).stripTrailing() : "";
            if (known.heading() && prefix.length() >= 7 && known.text().startsWith(prefix)) return known;
        }
        return null;
    }
    private EwigkeitText() {}
}
