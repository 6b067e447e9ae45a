/*
 * Draws text with a flame shader over its normal glyphs, and shows up to three chant lines on the
 * HUD. Text qualifies when a glyph's style insertion reads "hellfire:" plus a tier digit 0 to 2,
 * or, on screens from the io.github.manasmods packages, when it equals a known translated Hellfire
 * string. draw() collects the glyphs and plain text, picks the tier and emphasis, draws and
 * flushes the vanilla text, then reuses or builds an offscreen coverage mask and draws one shaded
 * quad that samples it. receive() fills the chant table from network payloads, and hud() prunes
 * and shows it each frame. A resource reload drops every GPU object and the known-text cache on
 * the render thread, and clears the failure flag so drawing resumes.
 */
package com.github.prinevo.moreskills.client.fx.hellfire;

import com.github.prinevo.cosmicentropy.client.gpu.GlState;
import com.github.prinevo.cosmicentropy.client.gpu.RenderTarget;
import com.github.prinevo.cosmicentropy.client.gpu.ShaderProgram;
import com.github.prinevo.moreskills.net.msg.HellfireVfxPayload;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexSorting;

import dev.architectury.event.events.client.ClientGuiEvent;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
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
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL;
import org.slf4j.LoggerFactory;

import static org.lwjgl.opengl.GL33C.*;

/**
 * Draws Hellfire-tagged text with a flame shader.  The vanilla text is drawn first; each string's hot
 * words are written into a cached coverage mask, which is then drawn as one shaded quad over it.
 * Also shows active chant lines on the HUD.
 */
public final class HellfireText {
    /**
     * Matching is case-insensitive, Unicode-aware and limited to whole words; createMask marks
     * every character of each match as hot.
     */
    private static final Pattern HOT = Pattern.compile(
            "(?iu)\\b(hellfire|hell|burn(?:ing|s|ed)?|flames?|fire|absolution|heavenly|"
                    + "judgement|consume|consumption|injustice|justice|purged|punished|destroyed|"
                    + "authority|domainbreaker|vanir|vanitas)\\b");
    // Masks depend only on the glyphs, so they are kept for repeated draws of the same string.
    // Access ordering lets the least recently used mask be evicted first.
    private static final Map<MaskKey, RenderTarget> MASKS = new LinkedHashMap<>(64, 0.75f, true);

    /**
     * Insertion-ordered, so the first key is the oldest chant. Re-putting an existing owner and
     * kind pair replaces the value but keeps its place in that order.
     */
    private static final Map<ChantKey, Chant> CHANTS = new LinkedHashMap<>();
    /**
     * Translated skill and mode strings for the language held in language, with their tier and
     * whether they are a heading; rebuilt by knownText.
     */
    private static final List<NamedText> KNOWN = new ArrayList<>();

    private static ShaderProgram shader;
    private static GlState state;
    private static int vao;
    /**
     * Set while draw runs its own font.drawInBatch calls, so a nested call returns false and that
     * text is drawn plainly.
     */
    private static boolean drawing;
    private static boolean initialized;
    /**
     * Set on any render error; draw does nothing until resetGpu clears it.
     */
    private static boolean failed;
    private static ClientLevel level;
    /**
     * Language KNOWN was built for; resetGpu blanks it so the next knownText call sees a change
     * and rebuilds.
     */
    private static String language = "";

    /**
     * Only flames of kind 8 are used, keyed by owner and flame key. ex is the ticks already
     * elapsed, ey the total length and life the ticks left: at game time 1000 with ex 40, ey 220
     * and life 180 the chant starts at 960, lasts 220 ticks and expires at 1180. A life of 0
     * removes the chant, and past 32 entries the oldest inserted ones are dropped.
     */
    public static void receive(HellfireVfxPayload payload) {
        initialize();
        var mc = Minecraft.getInstance();
        if (mc.level != level) {
            CHANTS.clear();
            level = mc.level;
        }
        // Without a level there is no game time to anchor start and expiry to.
        if (level == null) return;
        long now = level.getGameTime();
        for (var flame : payload.flames()) {
            if (flame.kind() != 8) continue;

            var key = new ChantKey(flame.owner(), flame.key());
            if (flame.life() == 0) {
                CHANTS.remove(key);
            } else {
                CHANTS.put(key, new Chant(
                        flame.owner(),
                        flame.key(),
                        now - (long) flame.ex(),
                        (int) flame.ey(),
                        now + flame.life(),
                        flame.tier()));
            }
        }
        while (CHANTS.size() > 32) CHANTS.remove(CHANTS.keySet().iterator().next());
    }

    /**
     * Runs once, from receive or draw. The reload listener runs resetGpu directly on the render
     * thread and otherwise queues it there, since it deletes GL objects.
     */
    private static void initialize() {
        if (initialized) return;
        initialized = true;

        ClientGuiEvent.RENDER_HUD.register((graphics, delta) ->
                hud(graphics, delta.getGameTimeDeltaPartialTick(false)));

        var resources = Minecraft.getInstance().getResourceManager();
        if (resources instanceof ReloadableResourceManager reloadable) {
            // The cast makes the lambda implement the single-method reload listener interface.
            reloadable.registerReloadListener((ResourceManagerReloadListener) manager -> {
                Runnable runnable = HellfireText::resetGpu;
                if (RenderSystem.isOnRenderThread()) runnable.run();
                else RenderSystem.recordRenderCall(runnable::run);
            });
        }
    }

    /**
     * The GlState object is kept; only the mask textures, shader, vertex array and translation
     * cache are dropped and rebuilt on next use.
     */
    private static void resetGpu() {
        for (var mask : MASKS.values()) mask.close();
        MASKS.clear();
        if (shader != null) shader.close();
        if (vao != 0) glDeleteVertexArrays(vao);
        shader = null;
        vao = 0;
        failed = false;
        KNOWN.clear();
        language = "";
    }

    /**
     * A level change or a missing player clears every chant and skips that frame.
     */
    private static void hud(GuiGraphics graphics, float partial) {
        var mc = Minecraft.getInstance();
        if (mc.level != level || mc.player == null) {
            CHANTS.clear();
            level = mc.level;
            return;
        }
        if (mc.options.hideGui || mc.screen != null) return;

        long now = level.getGameTime();
        // Pruning chants whose owner is gone or dead first means the sort and the caster lookup
        // below always find the entity.
        CHANTS.values().removeIf(candidate -> candidate.until <= now
                || level.getEntity(candidate.owner) == null
                || !level.getEntity(candidate.owner).isAlive());

        var visible = new ArrayList<>(CHANTS.values());
        // The local player's own chants come first, then the others by squared distance to the
        // player.
        visible.sort(Comparator
                .comparingInt((Chant candidate) -> candidate.owner == mc.player.getId() ? 0 : 1)
                .thenComparingDouble(candidate -> mc.player.distanceToSqr(
                        level.getEntity(candidate.owner))));
        // Lines stack upwards from 83 pixels above the bottom, 36 pixels per chant.
        int y = graphics.guiHeight() - 83;
        for (int i = 0; i < Math.min(3, visible.size()); i++) {
            var chant = visible.get(i);
            float elapsed = Math.max(0f, now - chant.start + partial);
            int line = chant.kind == 7
                    ? Math.min(10, (int) (Math.min(elapsed, chant.total) * 11f / chant.total))
                    : -1;
            String key = line >= 0
                    ? "tensuramoreskills.skill.mode.hellfire.domainbreaker.chant." + line
                    : "tensuramoreskills.skill.mode.hellfire.heaven";
            // The insertion makes draw() render this line with the chant's tier and chant
            // emphasis.
            MutableComponent text = Component.translatable(key).withStyle(style ->
                    style.withInsertion("hellfire:" + chant.tier + ":chant"));
            // Phase counts ticks since the current line began: 65 % 20 = 5 in the example above;
            // once the chant is over it is pinned to a full line length so the text stays fully
            // shown.
            float phase = chant.kind == 7
                    ? elapsed >= chant.total ? chant.total / 11f : elapsed % (chant.total / 11f)
                    : elapsed;
            // Reveal ramps from 0 to 1 over 5 ticks, fading alpha from a floor of 0x40 up to 255
            // while the line slides down 2 pixels into place.
            float reveal = Math.min(1f, phase / 5f);
            int alpha = Math.max(0x40, Math.round(255f * reveal));

            var pose = graphics.pose();
            pose.pushPose();
            pose.translate(0f, -(1f - reveal) * 2f, 0f);
            graphics.drawCenteredString(mc.font, text, graphics.guiWidth() / 2, y,
                    (alpha << 24) | 0xFFF0DA);
            pose.popPose();

            var caster = level.getEntity(chant.owner);
            String name = caster.getDisplayName().getString();
            // Only the caster sees the countdown, rounded up to whole seconds at 20 ticks each:
            // 155 ticks left gives 7.75, shown as 8s, and it never goes below 0.
            if (chant.owner == mc.player.getId()) {
                name += "  [" + Math.max(0,
                        (int) Math.ceil((chant.total - elapsed) / 20f)) + "s]";
            }
            graphics.drawCenteredString(mc.font,
                    name, graphics.guiWidth() / 2, y - 12, 0xFFC09D7A);
            y -= 36;
        }
    }

    /**
     * Every early exit returns false without drawing anything; a full run returns true after
     * drawing both the vanilla text and the flame quad. On an error the result tells whether the
     * vanilla text was already emitted. The buffers must be a BufferSource so they can be flushed
     * before the GL draw.
     */
    @SuppressWarnings("deprecation")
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
            int light) {
        if (drawing || failed || background != 0 || mode != Font.DisplayMode.NORMAL
                || !(buffers instanceof MultiBufferSource.BufferSource batch)) return false;
        var mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return false;

        var glyphs = new ArrayList<Glyph>();
        // One-element arrays let the glyph lambda write these values. The last tagged glyph wins:
        // a ":name" ending gives emphasis 1, ":chant" gives 2, and anything else leaves 0.
        int[] markedTier = {-1}, emphasis = {0};
        var plain = new StringBuilder();
        sequence.accept((index, style, codepoint) -> {
            var insertion = style.getInsertion();
            if (insertion != null && insertion.length() >= 10 && insertion.startsWith("hellfire:")
                    && insertion.charAt(9) >= '0' && insertion.charAt(9) <= '2') {
                markedTier[0] = insertion.charAt(9) - '0';
                if (insertion.endsWith(":name")) emphasis[0] = 1;
                else if (insertion.endsWith(":chant")) emphasis[0] = 2;
            }
            // The offset is the char index into plain, so a surrogate pair maps to its first char.
            // Dropping the insertion lets glyph lists that differ only in their tag share a mask
            // key.
            glyphs.add(new Glyph(codepoint, style.withInsertion(null), plain.length()));
            plain.appendCodePoint(codepoint);
            return true;
        });
        String text = plain.toString();
        // Blank strings and sequences over 512 glyphs are left to the normal renderer.
        if (text.isBlank() || glyphs.size() > 512) return false;

        int tier = markedTier[0];
        // Untagged text is only considered on screens whose class name starts with
        // io.github.manasmods., and then only if knownText finds it; a heading gets emphasis 1.
        if (tier < 0) {
            if (mc.screen == null || !mc.screen.getClass().getName()
                    .startsWith("io.github.manasmods.")) return false;
            var known = knownText(text);
            if (known == null) return false;
            tier = known.tier;
            emphasis[0] = known.heading ? 1 : 0;
        }

        initialize();
        int width = font.width(sequence);
        // Limits the mask texture to at most 1072 pixels wide, the width plus 24 pixels of padding
        // on each side.
        if (width < 1 || width > 1024) return false;
        // An alpha byte of 0 counts as fully opaque; 0x80 gives 128 / 255, about 0.5.
        float opacity = (color >>> 24) == 0 ? 1f : (color >>> 24) / 255f;
        drawing = true;
        boolean fontEmitted = false;
        try {
            // Draw and flush the vanilla text first so the flame quad is blended over it.
            font.drawInBatch(sequence, x, y, color, shadow, pose, buffers, mode, background, light);
            // Flushing every buffered layer puts the glyphs on screen before the quad is blended
            // over them; fontEmitted then tells the error path that the text is already visible.
            batch.endBatch();
            fontEmitted = true;

            // The captured GL state is restored in the finally below, whether the draw succeeds or
            // throws.
            if (state == null) state = new GlState();
            state.capture();
            try {
                // Shader and vertex array are created together here and deleted together in
                // resetGpu; no vertex buffer is attached to the array.
                if (shader == null) {
                    shader = new ShaderProgram(HellfireText::read,
                            "tensuramoreskills:shaders/hellfire/text.vert",
                            "tensuramoreskills:shaders/hellfire/text.frag",
                            false);
                    vao = glGenVertexArrays();
                }

                // Looking up an access-ordered map moves a hit to the most recently used end.
                var key = new MaskKey(font, List.copyOf(glyphs), emphasis[0] != 0);
                var mask = MASKS.get(key);
                if (mask == null) {
                    mask = createMask(font, glyphs, text, width, emphasis[0] != 0);
                    MASKS.put(key, mask);
                    // Past 64 masks, the first key is the least recently used; closing it frees
                    // its texture.
                    if (MASKS.size() > 64) {
                        var oldest = MASKS.keySet().iterator().next();
                        MASKS.remove(oldest).close();
                    }
                }

                shader.use();
                shader.matrix("uProjection", RenderSystem.getProjectionMatrix());
                shader.matrix("uModelView", RenderSystem.getModelViewMatrix());
                shader.matrix("uPose", pose);
                // The mask holds the text at (24, 24), so shifting the origin back by the same 24
                // pixels lines the mask up with the text at (x, y).
                shader.v2("uOrigin", x - 24f, y - 24f);
                shader.v2("uSize", mask.width, mask.height);
                // Game time is wrapped at 1048576 ticks to keep float precision, then divided by
                // 20 to give seconds: tick 1048600 becomes 24 seconds.
                shader.f("uTime", (mc.level.getGameTime() % 1048576L
                        + mc.getTimer().getGameTimeDeltaPartialTick(false)) / 20f);
                shader.f("uTier", tier);
                // Emphasis 1 maps to 1.0, 2 to 0.9 and 0 to 0.6.
                shader.f("uEmphasis", emphasis[0] == 1 ? 1f : emphasis[0] == 2 ? 0.9f : 0.6f);
                shader.f("uPadding", 24f);
                shader.f("uOpacity", opacity);
                shader.f("uShadow", shadow ? 1f : 0f);
                shader.i("uMask", 0);

                glActiveTexture(GL_TEXTURE0);
                glBindTexture(GL_TEXTURE_2D, mask.color[0]);
                // Unbinding any sampler object on unit 0 makes the mask texture's own filtering
                // and wrap settings apply.
                if (GL.getCapabilities().OpenGL33) glBindSampler(0, 0);
                glEnable(GL_BLEND);
                glBlendEquationSeparate(GL_FUNC_ADD, GL_FUNC_ADD);
                // ONE and ONE_MINUS_SRC_ALPHA blending expects the shader output to be already
                // multiplied by its alpha.
                glBlendFuncSeparate(GL_ONE, GL_ONE_MINUS_SRC_ALPHA,
                        GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
                glDisable(GL_CULL_FACE);
                glDisable(GL_DEPTH_TEST);
                glDepthMask(false);
                glBindVertexArray(vao);
                // Six vertices make two triangles, one quad over the padded mask area.
                glDrawArrays(GL_TRIANGLES, 0, 6);
                return true;
            } finally {
                state.restore();
            }
        } catch (IOException | RuntimeException | LinkageError error) {
            // The error disables the renderer until the next resource reload runs resetGpu.
            failed = true;
            LoggerFactory.getLogger("TensuraMoreSkills/HellfireText").warn(
                    "Flame text renderer paused until resource reload", error);
            return fontEmitted;
        } finally {
            drawing = false;
        }
    }

    /**
     * Each char of text is flagged hot when burning is set or when it lies inside a HOT match, and
     * each glyph is redrawn with colour 0xFF8080 if hot or 0x108080 if cold. The result is an
     * RGBA8 target padded by 24 pixels on every side. Projection, vertex sorting, model-view,
     * shader colour and scissor are saved first and put back afterwards, and the target is closed
     * if drawing fails.
     */
    @SuppressWarnings("deprecation")
    private static RenderTarget createMask(
            Font font, List<Glyph> glyphs, String text, int width, boolean burning) {
        boolean[] hot = new boolean[text.length()];
        if (burning) Arrays.fill(hot, true);
        Matcher matcher = HOT.matcher(text);
        while (matcher.find()) Arrays.fill(hot, matcher.start(), matcher.end(), true);
        FormattedCharSequence maskText = sink -> {
            for (int i = 0; i < glyphs.size(); i++) {
                var glyph = glyphs.get(i);
                // The glyph colour in the mask marks it as hot or cold.
                Style style = glyph.style.withColor(hot[glyph.offset] ? 0xFF8080 : 0x108080);
                if (!sink.accept(i, style, glyph.codepoint)) return false;
            }
            return true;
        };

        var projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        var sorting = RenderSystem.getVertexSorting();
        var modelView = RenderSystem.getModelViewStack();
        float[] color = RenderSystem.getShaderColor().clone();
        // Scissor is saved on its own because the mask pass disables it and only the finally turns
        // it back on.
        boolean clipped = glIsEnabled(GL_SCISSOR_TEST);
        var target = new RenderTarget(width + 48, font.lineHeight + 48,
                new int[] {GL_RGBA8}, 0);
        boolean complete = false;
        boolean transformed = false;
        try (var storage = new ByteBufferBuilder(8192)) {
            // Bring the GL state back to the captured state before drawing into the mask.
            state.restore();
            target.bind();
            glDisable(GL_SCISSOR_TEST);
            glDisable(GL_FRAMEBUFFER_SRGB);
            target.clear();
            // The orthographic projection maps one unit to one texel with the origin at top left,
            // like GUI coordinates: a 100-pixel text gives a 148-pixel-wide target.
            RenderSystem.setProjectionMatrix(
                    new Matrix4f().setOrtho(0f, target.width, target.height, 0f, -1000f, 1000f),
                    VertexSorting.ORTHOGRAPHIC_Z);
            // transformed records that the push happened, so the finally pops only a matrix that
            // was pushed.
            modelView.pushMatrix().identity();
            transformed = true;
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setShaderColor(1, 1, 1, 1);

            var batch = MultiBufferSource.immediate(storage);
            // White text colour leaves the glyph style colour alone to decide each glyph's colour
            // in the mask, at full brightness.
            font.drawInBatch(maskText, 24f, 24f, 0xFFFFFFFF, false, new Matrix4f(),
                    batch, Font.DisplayMode.NORMAL, 0, LightTexture.FULL_BRIGHT);
            batch.endBatch();
            complete = true;
            return target;
        } finally {
            if (transformed) modelView.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setShaderColor(color[0], color[1], color[2], color[3]);
            RenderSystem.setProjectionMatrix(projection, sorting);
            if (clipped) glEnable(GL_SCISSOR_TEST);
            if (!complete) target.close();
            // Restoring the captured state again returns the framebuffer and other GL state for
            // draw's own quad.
            state.restore();
        }
    }

    /**
     * Loads a shader source as UTF-8 from the resource manager; a missing resource throws, and
     * draw catches that and sets failed.
     */
    private static String read(String path) throws IOException {
        var id = ResourceLocation.parse(path);
        try (InputStream input = Minecraft.getInstance().getResourceManager()
                .getResourceOrThrow(id).open()) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * For each of the three skills the tier is its array index, tried with four key prefixes and
     * three suffixes; an empty suffix marks a heading. Modes give tier 0 for unjust, 1 for
     * unjust_judgement and 2 for every other mode. Trimmed text matches on equality, or, when at
     * least 16 chars long, as a substring of a known string, as a wrapped description line would.
     * The first match in list order wins, so skill strings come before mode strings.
     */
    private static NamedText knownText(String text) {
        String current = Minecraft.getInstance().getLanguageManager().getSelected();
        if (!current.equals(language)) {
            language = current;
            KNOWN.clear();
            String[] skills = {"hellfire", "vanir_lord_of_hellfire", "vanitas_king_of_injustice"};
            for (int tier = 0; tier < skills.length; tier++) {
                for (String prefix : List.of("tensuramoreskills.skill.", "moreskills.skill.",
                        "skill.tensuramoreskills.", "skill.moreskills.")) {
                    for (String suffix : List.of("", ".description", ".desc")) {
                        String key = prefix + skills[tier] + suffix;
                        if (I18n.exists(key)) {
                            KNOWN.add(new NamedText(I18n.get(key).trim(), tier, suffix.isEmpty()));
                        }
                    }
                }
            }
            for (String mode : List.of("unjust", "unjust_judgement", "injustice", "absolution",
                    "absolution_multi", "heaven", "consume", "all_burning_flames",
                    "sentry", "domainbreaker")) {
                for (String suffix : List.of("", ".description")) {
                    String key = "tensuramoreskills.skill.mode.hellfire." + mode + suffix;
                    if (I18n.exists(key)) KNOWN.add(new NamedText(
                            I18n.get(key).trim(), mode.equals("unjust") ? 0
                            : mode.equals("unjust_judgement") ? 1 : 2, suffix.isEmpty()));
                }
            }
        }
        String clean = text.trim();
        for (var known : KNOWN) {
            if (known.text.equals(clean) || clean.length() >= 16 && known.text.contains(clean)) {
                return known;
            }
        }
        return null;
    }

    private record Glyph(int codepoint, Style style, int offset) {}

    /**
     * Record equality lets repeated draws of the same glyphs with the same font and burning flag
     * share one cached mask.
     */
    private record MaskKey(Font font, List<Glyph> glyphs, boolean burning) {}

    private record NamedText(String text, int tier, boolean heading) {}

    private record ChantKey(int owner, int kind) {}

    /**
     * start and until are game ticks; total is the chant length in ticks.
     */
    private record Chant(int owner, int kind, long start, int total,
                         long until, int tier) {}

    private HellfireText() {}
}
