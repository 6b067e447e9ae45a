/*
 * Replaces ordinary font drawing for selected text with a shader effect, and draws timed chant
 * captions for some Ronova effects. The draw method first lets the font draw the text normally. It
 * then renders a coloured mask of the same glyphs into an offscreen target, where red marks
 * keyword glyphs, green holds a per-glyph hash and blue the position along the line, and finally
 * draws one quad that samples that mask. Masks, the shader and its vertex array are shared static
 * GPU state cached across frames, and a resource reload closes and clears them all through
 * resetGpu. Captions from hud carry "ronova:" style insertions, which is how draw recognises them;
 * untagged text is only picked up on screens whose class name starts with io.github.manasmods. and
 * only when it matches translated skill strings.
 */
package com.github.prinevo.moreskills.client.fx.ronova;

import com.github.prinevo.cosmicentropy.client.gpu.GlState;
import com.github.prinevo.cosmicentropy.client.gpu.RenderTarget;
import com.github.prinevo.cosmicentropy.client.gpu.ShaderProgram;
import com.github.prinevo.moreskills.client.fx.RonovaFinalityVfxClient;
import com.github.prinevo.moreskills.handler.ronova.RonovaTimeline;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexSorting;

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
import net.minecraft.world.entity.Entity;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL33C;
import org.slf4j.LoggerFactory;

public final class RonovaText {
    /**
     * Case-insensitive, Unicode-aware keyword list; the English words need word boundaries, while
     * the Chinese terms match anywhere in the text.
     */
    private static final Pattern HOT = Pattern.compile("(?iu)\\b(ronova|death|deaths|dead|die|dies|dying|underworld|crimson|reaper|reap|gates?|domains?|chains?|souls?|eyes?|grave|graves|finality|abides|defied|incarnate|immortal|severance|scythe|ruler|corpses?|blood)\\b|(罗诺威|死亡|死神|冥界|深红|猩红|收割者|之门|领域|锁链|灵魂|之眼|终焉|墓|亡者|鲜血)");
    /**
     * Access-ordered map used as a cache of at most 64 masks: every get moves the entry to the
     * end, so the first key is always the least recently used one and is the one evicted.
     */
    private static final Map<MaskKey, Mask> MASKS = new LinkedHashMap<>(64, .75F, true);
    /**
     * Translated skill names and descriptions for the selected language, rebuilt by knownText
     * whenever the language changes.
     */
    private static final List<NamedText> KNOWN = new ArrayList<>();
    /**
     * Mode names that knownText combines with translation key prefixes to find the strings that
     * count as Ronova text.
     */
    private static final String[] MODES = { "death_incarnate", "chains_of_the_underworld", "dislodged_life", "crimson_0", "crimson_1", "crimson_2", "crimson_3", "crimson", "gate_of_death", "domain_of_death", "death_abides_no_reason", "immortal_principle", "eye_of_the_underworld", "reaper", "finality", "death_field" };
    private static final int GATE_LINES = 5, FINALITY_LINES = 6, DOMAIN_LINES = 2, MAX_EYES = 6;
    /**
     * Reused upload buffer for the uEyes uniform, holding up to six eyes of four floats each (x,
     * y, size, seed); it is zero-filled before each draw so unused slots carry no stale data.
     */
    private static final float[] EYE_BUFFER = new float[MAX_EYES * 4];
    private static ShaderProgram shader;
    private static GlState state;
    private static int vao;
    /**
     * drawing stops nested draw calls, failed disables the effect until resetGpu, and queued keeps
     * ensureInitialized from scheduling more than one initialize.
     */
    private static boolean drawing, initialized, queued, failed;
    private static String language = "";

    private RonovaText() {}

    /**
     * Registers a reload listener that runs resetGpu on the render thread: directly if already
     * there, otherwise as a recorded render call, so GL objects are deleted on the thread that
     * owns the context. Later calls return at once.
     */
    public static void initialize() {
        if (initialized) return;
        initialized = true;
        ResourceManager resources = Minecraft.getInstance().getResourceManager();
        if (resources instanceof ReloadableResourceManager reloadable) reloadable.registerReloadListener((ResourceManagerReloadListener) manager -> {
            Runnable reset = RonovaText::resetGpu;
            if (RenderSystem.isOnRenderThread()) reset.run(); else RenderSystem.recordRenderCall(reset::run);
        });
    }
    /**
     * Called from draw before initialize has run; it defers initialize to the render queue once.
     */
    private static void ensureInitialized() {
        if (!initialized && !queued) {
            queued = true;
            RenderSystem.recordRenderCall(RonovaText::initialize);
        }
    }

    /**
     * Closes every cached mask target and the shader and deletes the vertex array. It then clears
     * failed so draw tries again, and empties KNOWN so translations are reloaded from the new
     * resources.
     */
    private static void resetGpu() {
        for (Mask mask : MASKS.values()) mask.target.close();
        MASKS.clear();
        if (shader != null) shader.close();
        if (vao != 0) GL33C.glDeleteVertexArrays(vao);
        shader = null; vao = 0; failed = false; KNOWN.clear(); language = "";
    }

    /**
     * Collects active gate, finality and domain visuals whose caster is alive and either is the
     * local player or is within range. It then draws at most two chant captions, the local
     * player's first and then the nearest.
     */
    private static void hud(GuiGraphics graphics, float partial) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.options.hideGui || mc.screen != null || mc.level == null || mc.player == null) return;
        // Game time in ticks plus the partial tick, so ages are continuous between ticks.
        double now = (double) mc.level.getGameTime() + partial;
        ArrayList<Chant> chants = new ArrayList<>();
        for (RonovaVisual visual : new ArrayList<>(RonovaFinalityVfxClient.visuals())) {
            // A visual is kept 12 ticks past its until time so its caption can fade out; the list
            // is copied before iterating.
            if (visual == null || visual.fx == null || now >= visual.until + 12L) continue;
            int id = visual.fx.effect();
            // effect ids: 7 = gate, 0 = finality, 6 = domain
            boolean gate = id == 7, finality = id == 0, domain = id == 6;
            if ((gate || finality || domain) && visual.fx.ownerId() >= 0) {
                Entity caster = mc.level.getEntity(visual.fx.ownerId());
                if (caster == null || !caster.isAlive()) continue;
                // Age in seconds since the visual appeared; a non-finite or negative age is
                // skipped.
                float age = (float) (now - visual.born) / 20F;
                if (!Float.isFinite(age) || age < 0F) continue;
                boolean self = caster == mc.player;
                float total, tail; int lines; String key;
                // Each kind sets how long its lines take (total), how long the fade lasts (tail),
                // how many lines it has and its translation key group. Finality's duration comes
                // from the timeline in ticks divided by 20, and a target y above .5 selects the
                // sacrifice variant.
                if (gate) { if (now >= visual.until) continue; total = 5F; tail = .6F; lines = GATE_LINES; key = "gate"; }
                else if (finality) { boolean sacrifice = visual.fx.target().y > .5; total = RonovaTimeline.finalityStrike(sacrifice) / 20F; tail = 1.4F; lines = FINALITY_LINES; key = "finality"; }
                else { if (visual.length() > 20F) continue; total = 4.5F; tail = .8F; lines = DOMAIN_LINES; key = "domain"; }
                // Dropped once the whole chant and its fade have finished; for example, a gate
                // caption ends at 5.6 s.
                if (age >= total + tail) continue;
                // Range in blocks, compared against the squared distance; finality reaches further
                // for large radii, so radius 40 gives 64 blocks.
                double range = finality ? Math.max(48F, visual.fx.radius() + 24F) : 48D;
                double distance = mc.player.distanceToSqr(caster);
                if (self || distance <= range * range) chants.add(new Chant(caster, key, lines, age, total, tail, self, finality ? .8F : 1F, distance));
            }
        }
        if (chants.isEmpty()) return;
        // The player's own chants sort first, then the rest by squared distance.
        chants.sort(Comparator.<Chant>comparingInt(chant -> chant.self ? 0 : 1).thenComparingDouble(chant -> chant.distance));
        // Captions stack upward from 100 px above the bottom of the screen, 44 px apart.
        int y = graphics.guiHeight() - 100;
        for (int i = 0; i < Math.min(2, chants.size()); i++) { drawChant(graphics, mc.font, chants.get(i), y); y -= 44; }
    }

    private static void drawChant(GuiGraphics graphics, Font font, Chant chant, int y) {
        float age = chant.age, total = chant.total; int last = chant.lines - 1, line; float start;
        if (last <= 0) { line = 0; start = 0F; } else if (chant.split >= 1F) { float step = total / chant.lines; line = Math.min(last, (int) (age / step)); start = line * step; }
        else { float body = total * chant.split, step = body / last; line = age >= body ? last : Math.min(last - 1, (int) (age / step)); start = line == last ? body : line * step; }
        // reveal eases in over .45 s after the line starts, while fade stays 1 until total and
        // then falls to 0 over tail seconds.
        float phase = Math.max(0F, age - start), reveal = ease(Math.min(1F, phase / .45F)), fade = age > total ? 1F - Math.min(1F, (age - total) / chant.tail) : 1F;
        // The final line starts at 1.5x scale and shrinks to 1.3x as it reveals.
        boolean finale = line == last; float scale = finale ? 1.3F + .2F * (1F - reveal) : 1F;
        int cx = graphics.guiWidth() / 2; String base = "tensuramoreskills.ronova.chant." + chant.key + ".";
        // For .9 s after a line change, the previous line is redrawn above, drifting up 9 px and
        // fading out from 45% opacity.
        if (line > 0 && phase < .9F) {
            float ghost = 1F - phase / .9F, ghostAlpha = .45F * ghost * fade;
            // Alpha is floored at 8, so the packed colour's alpha byte never drops to the lowest
            // values even when fully faded.
            int ga = Math.max(8, Math.round(255F * ghostAlpha));
            // The insertion tag makes draw render this component with the matching Look, and the
            // key is the translation prefix plus the line index.
            MutableComponent previous = Component.translatable(base + (line - 1)).withStyle(style -> style.withInsertion("ronova:subtitle"));
            graphics.pose().pushPose(); graphics.pose().translate(cx, y - phase * 9F, 0F);
            graphics.drawCenteredString(font, previous, 0, 0, ga << 24 | 0xC8B4B0); graphics.pose().popPose();
        }
        int alpha = Math.max(8, Math.round(255F * reveal * fade));
        MutableComponent text = Component.translatable(base + line).withStyle(style -> style.withInsertion(finale ? "ronova:title" : "ronova:chant"));
        graphics.pose().pushPose(); graphics.pose().translate(cx, y + (1F - reveal) * 3F, 0F); graphics.pose().scale(scale, scale, 1F);
        graphics.drawCenteredString(font, text, 0, finale ? -2 : 0, alpha << 24 | 0xF2E6DC); graphics.pose().popPose();
        // The underline grows over .8 s until each side reaches half the scaled text width; it is
        // skipped while under 3 px or nearly transparent.
        int width = Math.round(font.width(text) * scale), grow = Math.round(width * .5F * ease(Math.min(1F, phase / .8F))), lineY = y + (finale ? 12 : 10), la = Math.round(170F * fade);
        if (grow > 2 && la > 4) {
            graphics.fill(cx - grow, lineY, cx + grow, lineY + 1, la << 24 | 0xB0102A);
            graphics.fill(cx - grow - 2, lineY, cx - grow, lineY + 1, Math.round(la * .7F) << 24 | 0xFF6060);
            graphics.fill(cx + grow, lineY, cx + grow + 2, lineY + 1, Math.round(la * .7F) << 24 | 0xFF6060);
        }
        String label = chant.caster.getDisplayName().getString();
        // For the caster, appends the whole seconds left, rounded up and never negative.
        if (chant.self) label += "  ·  " + Math.max(0, (int) Math.ceil(total - age)) + "s";
        int labelAlpha = Math.max(8, Math.round(200F * fade));
        graphics.drawCenteredString(font, label, cx, lineY + 4, labelAlpha << 24 | 0xA88C8C);
    }

    /**
     * Cubic ease-out on a clamped input; for example, ease(.5) = 1 - .5³ = .875.
     */
    private static float ease(float x) { x = Math.max(0F, Math.min(1F, x)); return 1F - (1F - x) * (1F - x) * (1F - x); }

    /**
     * Returns true when the text has been drawn here, so the caller should not draw it again, and
     * false when drawing is left to the caller. After the normal text has been drawn, a later
     * failure still returns true.
     */
    public static boolean draw(Font font, FormattedCharSequence sequence, float x, float y, int color, boolean shadow, Matrix4f pose, MultiBufferSource buffers, Font.DisplayMode mode, int background, int light) {
        if (!initialized) ensureInitialized();
        // Only plain batched text qualifies: no background, normal mode, and an immediate buffer
        // source that can be flushed here.
        if (drawing || failed || sequence == null || background != 0 || mode != Font.DisplayMode.NORMAL || !(buffers instanceof MultiBufferSource.BufferSource source)) return false;
        Minecraft client = Minecraft.getInstance();
        if (client.level == null || client.player == null) return false;
        ArrayList<Glyph> glyphs = new ArrayList<>(); String[] tag = new String[1]; StringBuilder plain = new StringBuilder();
        // Walks the sequence once, keeping the last "ronova:" insertion as the tag. Each glyph is
        // stored with its insertion removed and its UTF-16 offset into plain, so regex indices can
        // be mapped back to glyphs; the walk stops after the 513th glyph.
        sequence.accept((index, style, codepoint) -> { String insertion = style.getInsertion(); if (insertion != null && insertion.startsWith("ronova:")) tag[0] = insertion.substring(7); glyphs.add(new Glyph(codepoint, style.withInsertion(null), plain.length())); plain.appendCodePoint(codepoint); return glyphs.size() <= 512; });
        // More than 512 glyphs means the walk was cut short, so such text is left alone.
        String text = plain.toString(); if (text.isBlank() || glyphs.size() > 512) return false;
        Look look;
        // Untagged text qualifies only on matching screens and only when knownText finds it among
        // translated Ronova names and descriptions, with names getting the stronger look.
        if (tag[0] != null) look = look(tag[0]);
        else if (client.screen == null || !client.screen.getClass().getName().startsWith("io.github.manasmods.")) return false;
        else {
            NamedText known = knownText(text);
            if (known == null) return false;
            look = known.heading ? new Look(1.2F, .85F, false, true, true) : new Look(.5F, .55F, false, false, false);
        }
        // The mask target is sized from this width, so empty or very wide text is rejected.
        int width = font.width(sequence); if (width < 1 || width > 1024) return false;
        // A zero alpha byte in the colour is treated as fully opaque.
        float opacity = color >>> 24 == 0 ? 1F : (color >>> 24) / 255F; drawing = true; boolean readable = false;
        try {
            // The normal text is drawn and flushed first, so it is already visible under the
            // effect; readable records that it was drawn.
            font.drawInBatch(sequence, x, y, color, shadow, pose, source, mode, background, light);
            source.endBatch(); readable = true;
            // Captures the current GL state, which the inner finally block restores after the quad
            // is drawn or on error.
            if (state == null) state = new GlState(); state.capture();
            try {
                // The shader and vertex array are created on first use and live until resetGpu.
                if (shader == null) { shader = new ShaderProgram(RonovaText::read, "tensuramoreskills:shaders/ronova/text.vert", "tensuramoreskills:shaders/ronova/text.frag", false); vao = GL33C.glGenVertexArrays(); }
                // Masks are looked up by font, by glyphs with their styles and by the two Look
                // flags. Tier, emphasis and reveal are uniforms, so they need no separate mask.
                MaskKey key = new MaskKey(font, List.copyOf(glyphs), look.hot, look.gapEyes); Mask mask = MASKS.get(key);
                // On a miss the new mask is stored, and past 64 entries the least recently used
                // one is removed and its render target closed.
                if (mask == null) { mask = createMask(font, glyphs, text, width, look); MASKS.put(key, mask); if (MASKS.size() > 64) { MaskKey eldest = MASKS.keySet().iterator().next(); MASKS.remove(eldest).target.close(); } }
                // Seconds derived from game time modulo 1,048,576 ticks, which keeps the value
                // below about 52,429 s, where float precision is enough for smooth animation.
                float time = (client.level.getGameTime() % 1_048_576L + client.getTimer().getGameTimeDeltaPartialTick(false)) / 20F;
                // Restarts the mask's reveal clock when it went unseen for over a second or time
                // wrapped backwards, so text that reappears animates in again.
                if (time - mask.seen > 1F || time < mask.born) mask.born = time; mask.seen = time;
                shader.use(); shader.matrix("uProjection", RenderSystem.getProjectionMatrix()); shader.matrix("uModelView", RenderSystem.getModelViewMatrix()); shader.matrix("uPose", pose);
                shader.v2("uOrigin", x - 24F, y - 24F); shader.v2("uSize", mask.target.width, mask.target.height); shader.f("uTime", time); shader.f("uTier", look.tier);
                shader.f("uEmphasis", look.emphasis); shader.f("uPadding", 24F); shader.f("uOpacity", opacity); shader.f("uShadow", shadow ? 1F : 0F);
                // Without reveal a large constant is passed. The reveal span scales with glyph
                // count and is clamped to .25..1.3 s, so 20 glyphs give .7 s.
                shader.f("uReveal", look.reveal ? Math.min(60F, time - mask.born) : 99F); shader.f("uRevealSpan", Math.max(.25F, Math.min(1.3F, glyphs.size() * .035F)));
                // The eye count is taken from the mask, and at most six eyes are copied.
                shader.f("uEyeCount", mask.eyes.length / 4); Arrays.fill(EYE_BUFFER, 0F); System.arraycopy(mask.eyes, 0, EYE_BUFFER, 0, Math.min(EYE_BUFFER.length, mask.eyes.length));
                int eyes = shader.location("uEyes"); if (eyes >= 0) GL33C.glUniform4fv(eyes, EYE_BUFFER); shader.i("uMask", 0);
                // The mask's colour attachment is bound to unit 0 with any sampler object cleared,
                // so the texture's own parameters apply.
                GL33C.glActiveTexture(GL33C.GL_TEXTURE0); GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, mask.target.color[0]);
                if (GL.getCapabilities().OpenGL33) GL33C.glBindSampler(0, 0);
                // Premultiplied alpha blending for both colour and alpha.
                GL33C.glEnable(GL33C.GL_BLEND); GL33C.glBlendEquationSeparate(GL33C.GL_FUNC_ADD, GL33C.GL_FUNC_ADD); GL33C.glBlendFuncSeparate(GL33C.GL_ONE, GL33C.GL_ONE_MINUS_SRC_ALPHA, GL33C.GL_ONE, GL33C.GL_ONE_MINUS_SRC_ALPHA);
                // Draws six vertices from a vertex array that carries no attribute data, with
                // depth test and depth writes off so depth does not hide the quad.
                GL33C.glDisable(GL33C.GL_CULL_FACE); GL33C.glDisable(GL33C.GL_DEPTH_TEST); GL33C.glDepthMask(false); GL33C.glBindVertexArray(vao); GL33C.glDrawArrays(GL33C.GL_TRIANGLES, 0, 6);
                return true;
            } finally { state.restore(); }
        } catch (IOException | RuntimeException | LinkageError error) {
            // Any failure disables the effect until the next resource reload calls resetGpu.
            failed = true;
            LoggerFactory.getLogger("TensuraMoreSkills/RonovaText").warn("Ronova text renderer paused until resource reload", error);
            return readable;
        } finally { drawing = false; }
    }

    /**
     * One codepoint, its style with the insertion removed, and its UTF-16 offset in the collected
     * plain text.
     */
    private record Glyph(int codepoint, Style style, int offset) {}
    private record NamedText(String text, boolean heading) {}
    private record Look(float tier, float emphasis, boolean reveal, boolean hot, boolean gapEyes) {}
    /**
     * Cache key; the glyph list is an immutable copy, so later changes to the caller's list cannot
     * alter a stored key.
     */
    private record MaskKey(Font font, List<Glyph> glyphs, boolean hot, boolean gapEyes) {}
    private record Chant(Entity caster, String key, int lines, float age, float total, float tail, boolean self, float split, double distance) {}
    private static final class Mask {
        /**
         * born and seen start far in the past, so the first draw always resets born to the current
         * time.
         */
        final RenderTarget target; final float[] eyes; float born = -1_000_000_000F, seen = -1_000_000_000F;
        Mask(RenderTarget target, float[] eyes) { this.target = target; this.eyes = eyes; }
    }

    /**
     * Maps the last colon-separated part of a tag to a Look. Titles, chants and names get higher
     * tiers, and unknown kinds get a plain look with no keyword emphasis or eyes.
     */
    private static Look look(String tag) {
        String kind = tag.substring(tag.lastIndexOf(':') + 1);
        return switch (kind) {
            case "title" -> new Look(2F, 1F, true, true, true);
            case "subtitle" -> new Look(1.4F, .85F, true, false, true);
            case "chant" -> new Look(1.6F, .9F, true, false, true);
            case "name" -> new Look(1.3F, .85F, false, true, true);
            case "mode" -> new Look(1F, .75F, false, true, true);
            default -> new Look(1F, .75F, false, false, false);
        };
    }

    /**
     * Renders the glyphs into a new offscreen target, with colours that encode per-glyph data for
     * the shader, and computes the eye list. It expects state to hold the GL state captured by
     * draw, since it restores that before binding its own target. Every render-system setting it
     * changes is put back in the finally block, and the target is closed if drawing did not
     * finish.
     */
    private static Mask createMask(Font font, List<Glyph> glyphs, String text, int width, Look look) {
        // Indexed by UTF-16 offset; with look.hot every glyph is a keyword glyph.
        boolean[] hot = new boolean[text.length() + 1];
        if (look.hot) Arrays.fill(hot, true);
        ArrayList<int[]> matches = new ArrayList<>(); Matcher matcher = HOT.matcher(text);
        // All matches are marked, but only the first four are kept as candidates for eyes.
        while (matcher.find()) { Arrays.fill(hot, matcher.start(), matcher.end(), true); if (matches.size() < 4) matches.add(new int[] { matcher.start(), matcher.end() }); }
        int n = glyphs.size();
        FormattedCharSequence maskText = sink -> {
            for (int i = 0; i < n; i++) {
                // Red is 255 for keyword glyphs and 32 otherwise, green is a hash of codepoint and
                // index, and blue ramps from 0 to 255 across the line. For example, glyph 2 of 5
                // gives 128, and a single glyph gets 0.
                Glyph glyph = glyphs.get(i); int r = hot[glyph.offset] ? 255 : 32, g = (int) (hash(glyph.codepoint * 31 + i * 7) * 255F), b = n <= 1 ? 0 : Math.round(255F * i / (n - 1));
                Style style = glyph.style.withColor(r << 16 | g << 8 | b);
                if (!sink.accept(i, style, glyph.codepoint)) return false;
            }
            return true;
        };
        // Leaves 24 px of padding above, below and on both sides, matching uPadding and the 24 px
        // origin offset in draw.
        int height = font.lineHeight + 48;
        float[] eyes = eyes(font, glyphs, matches, width, height, look);
        // Saved before any change, so the finally block can restore projection, vertex sorting,
        // model-view, shader colour and scissor.
        Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix()); VertexSorting sorting = RenderSystem.getVertexSorting(); Matrix4fStack modelView = RenderSystem.getModelViewStack(); float[] color = RenderSystem.getShaderColor().clone(); boolean clipped = GL33C.glIsEnabled(GL33C.GL_SCISSOR_TEST);
        RenderTarget target = new RenderTarget(width + 48, height, new int[] { GL33C.GL_RGBA8 }, 0); boolean complete = false, transformed = false;
        try (ByteBufferBuilder storage = new ByteBufferBuilder(8192)) {
            // Scissor and sRGB conversion are turned off, so the whole target is cleared and the
            // encoded colour bytes are written unchanged.
            state.restore(); target.bind(); GL33C.glDisable(GL33C.GL_SCISSOR_TEST); GL33C.glDisable(GL33C.GL_FRAMEBUFFER_SRGB); target.clear();
            RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0F, target.width, target.height, 0F, -1000F, 1000F), VertexSorting.ORTHOGRAPHIC_Z);
            modelView.pushMatrix().identity(); transformed = true; RenderSystem.applyModelViewMatrix(); RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
            MultiBufferSource.BufferSource white = MultiBufferSource.immediate(storage);
            // The colour -1 is overridden by each glyph's own style colour, and full brightness
            // keeps lighting from scaling the encoded values.
            font.drawInBatch(maskText, 24F, 24F, -1, false, new Matrix4f(), white, Font.DisplayMode.NORMAL, 0, LightTexture.FULL_BRIGHT); white.endBatch(); complete = true;
            return new Mask(target, eyes);
        } finally {
            if (transformed) modelView.popMatrix();
            RenderSystem.applyModelViewMatrix(); RenderSystem.setShaderColor(color[0], color[1], color[2], color[3]); RenderSystem.setProjectionMatrix(projection, sorting);
            // Scissor is re-enabled only if it was on before, an unfinished target is closed so it
            // does not leak, and the captured GL state is restored last.
            if (clipped) GL33C.glEnable(GL33C.GL_SCISSOR_TEST); if (!complete) target.close(); state.restore();
        }
    }

    /**
     * Builds eye positions in mask pixel coordinates as (x, y, size, seed). It makes up to three
     * from keyword matches, one centred fallback when none were made, and then small eyes in the
     * spaces between words, at most six in all.
     */
    private static float[] eyes(Font font, List<Glyph> glyphs, List<int[]> matches, int width, int height, Look look) {
        ArrayList<float[]> out = new ArrayList<>(); int n = glyphs.size();
        for (int[] match : matches) {
            if (out.size() >= 3) break;
            // Match offsets are mapped to glyph indices, and an empty range is skipped.
            int from = glyphAt(glyphs, match[0]), to = glyphAt(glyphs, match[1]); if (to <= from) continue;
            float left = advance(font, glyphs, 0, from), word = advance(font, glyphs, from, to); if (word < 4F) continue;
            // Eye size is a fifth of the word width clamped to 3..6.5, placed over the word's
            // centre. For example, a 20 px word gives size 4 at y = height - 19.5.
            float half = Math.max(3F, Math.min(6.5F, word * .2F));
            out.add(new float[] { 24F + left + word * .5F, height - (21.5F - half * .5F), half, hash(from * 13 + n) });
        }
        // Fallback when no keyword eye was made: one eye at the centre, sized 8% of the width and
        // clamped to 3..6.
        if (out.isEmpty() && look.gapEyes && width >= 12) out.add(new float[] { 24F + width * .5F, height - 19F, Math.max(3F, Math.min(6F, width * .08F)), hash(n * 3 + 1) });
        if (look.gapEyes) {
            ArrayList<Integer> gaps = new ArrayList<>();
            // Interior whitespace and ideographic spaces are candidate gaps; the first and last
            // glyphs are never used.
            for (int i = 1; i < n - 1; i++) if (Character.isWhitespace(glyphs.get(i).codepoint) || glyphs.get(i).codepoint == 0x3000) gaps.add(i);
            // Without spaces, text of four or more glyphs gets gaps at a third and two thirds of
            // its length.
            if (gaps.isEmpty() && n >= 4) { gaps.add(n / 3); gaps.add(2 * n / 3); }
            // Gap eyes take up to three of the slots left out of six.
            int room = Math.min(3, 6 - out.size());
            for (int k = 0; k < room && k < gaps.size(); k++) {
                // Spreads picks evenly over the gaps: with 5 gaps and room 3, k = 0, 1 and 2
                // select gaps 0, 2 and 4.
                int index = gaps.get(Math.min(gaps.size() - 1, (int) ((k + .5F) * gaps.size() / Math.min(room, gaps.size()))));
                boolean space = Character.isWhitespace(glyphs.get(index).codepoint) || glyphs.get(index).codepoint == 0x3000;
                float left = advance(font, glyphs, 0, index), gap = space ? advance(font, glyphs, index, index + 1) : 0F, cx = 24F + left + gap * .5F;
                // Gap eyes carry a seed of 100 or more, which tells them apart; a new one within 3
                // px of an existing gap eye is skipped.
                if (out.stream().anyMatch(eye -> Math.abs(eye[0] - cx) < 3F && eye[3] >= 100F)) continue;
                // Placed 42% of the line height above the bottom of the text and sized from the
                // space width, so a 4 px space gives 2.2.
                out.add(new float[] { cx, height - (24F + font.lineHeight * .42F), space ? Math.max(1.8F, Math.min(3F, gap * .55F)) : 2F, 100F + hash(index * 17 + n * 5) });
            }
        }
        // Flattens at most MAX_EYES entries into quadruples of x, y, size and seed.
        float[] flat = new float[Math.min(MAX_EYES, out.size()) * 4]; for (int i = 0; i < flat.length / 4; i++) System.arraycopy(out.get(i), 0, flat, i * 4, 4); return flat;
    }

    /**
     * Returns the first glyph whose offset is at or beyond the given UTF-16 offset, or the glyph
     * count. This also handles surrogate pairs that span two chars.
     */
    private static int glyphAt(List<Glyph> glyphs, int offset) { for (int i = 0; i < glyphs.size(); i++) if (glyphs.get(i).offset >= offset) return i; return glyphs.size(); }
    /**
     * Font width of the glyphs from index from up to to, each with its own style, so bold text or
     * other fonts change the result.
     */
    private static float advance(Font font, List<Glyph> glyphs, int from, int to) {
        if (to <= from) return 0F; final int start = Math.max(0, from), end = Math.min(glyphs.size(), to);
        return font.width(sink -> { for (int i = start; i < end; i++) if (!sink.accept(i, glyphs.get(i).style, glyphs.get(i).codepoint)) return false; return true; });
    }
    /**
     * Integer mixing that turns a seed into a float in [0, 1) from the low 24 bits, so masks and
     * eyes stay the same from frame to frame.
     */
    private static float hash(int n) { int h = n * -1_640_531_535; h ^= h >>> 15; h *= -2_048_144_789; h ^= h >>> 13; return (h & 0xFF_FFFF) / 16_777_216F; }
    /**
     * Loads shader source from the resource manager as UTF-8; a missing resource throws, which
     * draw catches.
     */
    private static String read(String path) throws IOException { ResourceLocation id = ResourceLocation.parse(path); try (InputStream input = Minecraft.getInstance().getResourceManager().getResourceOrThrow(id).open()) { return new String(input.readAllBytes(), StandardCharsets.UTF_8); } }

    /**
     * Returns the known entry that matches the text once formatting codes are removed, rebuilding
     * the list only when the selected language changes.
     */
    private static NamedText knownText(String text) {
        String current = Minecraft.getInstance().getLanguageManager().getSelected();
        if (!current.equals(language)) {
            language = current; KNOWN.clear();
            // Probes several key layouts; the bare key is a name and counts as a heading, while
            // the description suffixes do not.
            for (String prefix : List.of("tensuramoreskills.skill.", "moreskills.skill.", "skill.tensuramoreskills.", "skill.moreskills.")) for (String suffix : List.of("", ".description", ".desc")) {
                String key = prefix + "ronova" + suffix; if (I18n.exists(key)) add(I18n.get(key), suffix.isEmpty());
            }
            for (String mode : MODES) for (String prefix : List.of("tensuramoreskills.skill.mode.ronova.", "skill.tensuramoreskills.ronova.")) for (String suffix : List.of("", ".description", ".desc")) {
                    String key = prefix + mode + suffix; if (I18n.exists(key)) add(I18n.get(key), suffix.isEmpty());
            }
        }
        String clean = strip(text); if (clean.isEmpty()) return null;
        // Matches exactly, or by containment for text of at least 16 characters, so a wrapped
        // description line still matches its full entry; the first entry in insertion order wins.
        for (NamedText known : KNOWN) if (known.text.equals(clean) || clean.length() >= 16 && known.text.contains(clean)) return known;
        return null;
    }
    private static void add(String value, boolean heading) {
        String clean = strip(value); if (!clean.isEmpty()) KNOWN.add(new NamedText(clean, heading));
        // Descriptions also add each of their lines of four or more characters as a separate
        // entry, for text split at line breaks.
        if (!heading) for (String part : value.split("\n")) { String line = strip(part); if (line.length() >= 4 && !line.equals(clean)) KNOWN.add(new NamedText(line, false)); }
    }
    /**
     * Removes § formatting codes together with the following character and trims; null becomes
     * empty.
     */
    private static String strip(String value) { return value == null ? "" : value.replaceAll("§.", "").trim(); }

}
