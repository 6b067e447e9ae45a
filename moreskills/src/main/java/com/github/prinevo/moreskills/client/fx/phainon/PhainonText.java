/*
 * Overlays a shader effect on chosen lines of text after the normal font has drawn them. draw
 * decides whether a line qualifies, either through a "phainon:" insertion on its style or through
 * knownText matching translated strings and fixed headings. It then draws the line the vanilla
 * way, renders its glyphs once into an offscreen mask cached by font and styled glyphs, and draws
 * a padded quad that samples that mask with the shader. GL state is captured before the overlay
 * and restored after it. A resource reload frees the masks, shader and vertex array, clears the
 * known strings and clears the failure flag, so a broken shader is tried again.
 */
package com.github.prinevo.moreskills.client.fx.phainon;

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
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL33C;
import org.slf4j.LoggerFactory;

/**
 * Draws recognised Phainon text through a shader over a cached glyph mask,
 * after the normal vanilla draw of the same text.
 */
public final class PhainonText {

    /**
     * Margin in pixels added on every side of the mask and subtracted from the draw origin,
     * leaving room around the glyph outlines; a 100-pixel-wide line gets a 148-pixel-wide mask.
     */
    public static final int PADDING = 24;

    /**
     * One code point with its style stripped of the insertion, plus its char offset into the plain
     * string built in draw.
     */
    private record Glyph(int codepoint, Style style, int offset) {}

    /**
     * Equal fonts, glyph lists and burning flags reuse one mask; burning is set for the name and
     * chant roles.
     */
    private record MaskKey(Font font, List<Glyph> glyphs, boolean burning) {}

    /**
     * A string that may be intercepted; tier feeds uTier, and heading selects the strongest
     * emphasis. Off the matching screen, headings are the only entries considered.
     */
    private record NamedText(String text, int tier, boolean heading) {}

    /**
     * Access-ordered map, so iteration starts at the least recently read or written mask; draw
     * evicts from that end once the map holds more than 64.
     */
    private static final Map<MaskKey, RenderTarget> MASKS =
            new LinkedHashMap<>(64, 0.75F, true);
    /**
     * Cleaned translated strings, rebuilt by knownText whenever the selected language differs from
     * language.
     */
    private static final List<NamedText> KNOWN = new ArrayList<>();
    private static ShaderProgram shader;
    private static GlState state;
    private static int vao;
    /**
     * True while draw is inside its own rendering; any nested draw call then returns false at once
     * instead of intercepting again.
     */
    private static boolean drawing;
    private static boolean initialized;
    /**
     * Set after any rendering error; draw refuses all text until resetGpu clears it on the next
     * resource reload.
     */
    private static boolean failed;
    /**
     * Language the KNOWN list was built for; the reset value forces a rebuild on the next lookup.
     */
    private static String language = "";

    /**
     * Only the first call registers the reload listener; resetGpu never clears initialized, so
     * later reloads do not register it again.
     */
    private static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        // Free GPU resources and rearm the renderer on every resource reload.
        ResourceManager manager = Minecraft.getInstance().getResourceManager();
        if (manager instanceof ReloadableResourceManager reloadable) {
            reloadable.registerReloadListener(
                    (ResourceManagerReloadListener) ignored -> {
                        Runnable reset = PhainonText::resetGpu;
                        // GL objects have to be deleted on the render thread, so a reload running
                        // on another thread queues the reset instead of running it.
                        if (RenderSystem.isOnRenderThread()) {
                            reset.run();
                        } else {
                            RenderSystem.recordRenderCall(reset::run);
                        }
                    });
        }
    }

    /**
     * Deletes every cached mask, the shader and the vertex array, then clears the failure flag,
     * KNOWN and language so the next draw rebuilds them all; the GlState instance is kept and
     * reused.
     */
    private static void resetGpu() {
        for (RenderTarget target : MASKS.values()) {
            target.close();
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

    private PhainonText() {}

    /** Returns true when the text was drawn here; false leaves it to vanilla. */
    public static boolean draw(Font font, FormattedCharSequence text,
            float x, float y, int color, boolean shadow, Matrix4f pose,
            MultiBufferSource source, Font.DisplayMode mode, int background,
            int packedLight) {
        // Only normal-mode text with no background, drawn into an immediate BufferSource,
        // qualifies, because this method must flush that buffer with endBatch before drawing its
        // overlay.
        if (drawing || failed || background != 0 ||
                mode != Font.DisplayMode.NORMAL ||
                !(source instanceof MultiBufferSource.BufferSource buffers)) {
            return false;
        }
        var minecraft = Minecraft.getInstance();
        final var glyphs = new ArrayList<Glyph>();
        final int[] marked = {-1};
        final int[] role = {0};
        final var plain = new StringBuilder();
        // Walks every code point, collecting glyphs and the plain string; a qualifying insertion
        // anywhere sets tier and role, and a later marked glyph overrides an earlier one.
        text.accept((index, style, codePoint) -> {
            var insertion = style.getInsertion();
            // Accepts insertions like "phainon:1:name": char 8 gives tier 1 and the ":name" suffix
            // gives role 1, while ":chant" gives role 2; any other suffix leaves role unchanged.
            if (insertion != null && insertion.length() >= 9 &&
                    insertion.startsWith("phainon:") &&
                    insertion.charAt(8) >= '0' && insertion.charAt(8) <= '1') {
                marked[0] = insertion.charAt(8) - '0';
                if (insertion.endsWith(":name")) {
                    role[0] = 1;
                } else if (insertion.endsWith(":chant")) {
                    role[0] = 2;
                }
            }
            // Drop the insertion marker and remember the offset into the plain text.
            glyphs.add(new Glyph(codePoint, style.withInsertion(null),
                    plain.length()));
            plain.appendCodePoint(codePoint);
            return true;
        });
        String plainText = plain.toString();
        // Blank text and lines over 512 glyphs are left to vanilla, which bounds the mask size and
        // the cost of the key.
        if (plainText.isBlank() || glyphs.size() > 512) {
            return false;
        }
        int tier = marked[0];
        // Unmarked text qualifies only by matching known strings; a match also supplies the tier
        // and sets role 1 for headings and 0 otherwise. Non-heading entries count only while the
        // open screen's class name starts with the checked package prefix.
        if (tier < 0) {
            NamedText known = knownText(plainText,
                    minecraft.screen != null && minecraft.screen.getClass()
                            .getName().startsWith("io.github.manasmods."));
            if (known == null) {
                return false;
            }
            tier = known.tier;
            role[0] = known.heading ? 1 : 0;
        }
        initialize();
        int textWidth = font.width(text);
        // Widths outside 1 to 1024 pixels are rejected before any mask is allocated.
        if (textWidth < 1 || textWidth > 1024) {
            return false;
        }
        // A zero alpha byte is treated as opaque, so colors given without alpha still show;
        // 0x80FFFFFF gives 128/255, about 0.50.
        float alpha = (color >>> 24) == 0 ? 1.0F : (color >>> 24) / 255.0F;

        drawing = true;
        boolean vanillaDrawn = false;
        try {
            // The vanilla draw runs inside the drawing guard and is flushed at once, so the
            // overlay is drawn over finished glyphs; vanillaDrawn tells the error path whether the
            // caller must skip its own draw.
            font.drawInBatch(text, x, y, color, shadow, pose, buffers, mode,
                    background, packedLight);
            buffers.endBatch();
            vanillaDrawn = true;
            if (state == null) {
                state = new GlState();
            }
            // Snapshots GL state so the finally block can undo every binding and flag changed
            // below, including those changed by createMask.
            state.capture();
            try {
                // The shader and an empty vertex array are created together on first use or after
                // a reset; a missing shader file raises IOException from read and disables the
                // renderer.
                if (shader == null) {
                    shader = new ShaderProgram(PhainonText::read,
                            "tensuramoreskills:shaders/phainon/text.vert",
                            "tensuramoreskills:shaders/phainon/text.frag",
                            false);
                    vao = GL33C.glGenVertexArrays();
                }
                var key = new MaskKey(font, List.copyOf(glyphs),
                        role[0] != 0);
                RenderTarget mask = MASKS.get(key);
                if (mask == null) {
                    mask = createMask(font, glyphs, plainText, textWidth,
                            role[0] != 0);
                    MASKS.put(key, mask);
                    // Example: adding a 65th mask removes the first key in access order and closes
                    // its render target.
                    if (MASKS.size() > 64) {
                        // Evict the least recently used mask.
                        var eldest = MASKS.keySet().iterator().next();
                        MASKS.remove(eldest).close();
                    }
                }
                shader.use();
                shader.matrix("uProjection", RenderSystem.getProjectionMatrix());
                shader.matrix("uModelView", RenderSystem.getModelViewMatrix());
                shader.matrix("uPose", pose);
                // The quad starts PADDING pixels up and to the left of the text origin, so it
                // lines up with the mask, which spans the text plus its margins.
                shader.v2("uOrigin", x - PADDING, y - PADDING);
                shader.v2("uSize", mask.width, mask.height);
                shader.f("uTime", (Util.getMillis() % 1048576000L) / 1000.0F);
                shader.f("uTier", tier);
                // Name and heading text gets 1.0, chant text 0.9 and anything else 0.6.
                shader.f("uEmphasis", role[0] == 1 ? 1.0F : role[0] == 2 ? 0.9F : 0.6F);
                shader.f("uPadding", PADDING);
                shader.f("uOpacity", alpha);
                shader.f("uShadow", shadow ? 1.0F : 0.0F);
                shader.i("uMask", 0);
                GL33C.glActiveTexture(GL33C.GL_TEXTURE0);
                GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, mask.color[0]);
                // Unbinding sampler unit 0 lets the texture's own parameters apply instead of
                // those of any sampler object left bound.
                if (GL.getCapabilities().OpenGL33) {
                    GL33C.glBindSampler(0, 0);
                }
                GL33C.glEnable(GL33C.GL_BLEND);
                GL33C.glBlendEquationSeparate(GL33C.GL_FUNC_ADD,
                        GL33C.GL_FUNC_ADD);
                // Factors ONE and ONE_MINUS_SRC_ALPHA treat the shader's output color as
                // premultiplied by its alpha.
                GL33C.glBlendFuncSeparate(GL33C.GL_ONE, GL33C.GL_ONE_MINUS_SRC_ALPHA,
                        GL33C.GL_ONE, GL33C.GL_ONE_MINUS_SRC_ALPHA);
                GL33C.glDisable(GL33C.GL_CULL_FACE);
                GL33C.glDisable(GL33C.GL_DEPTH_TEST);
                GL33C.glDepthMask(false);
                GL33C.glBindVertexArray(vao);
                // No attribute buffers are set up on this vertex array, so the corners of the two
                // triangles come from the vertex shader.
                GL33C.glDrawArrays(GL33C.GL_TRIANGLES, 0, 6);
            } finally {
                state.restore();
            }
            return true;
        } catch (IOException | RuntimeException | LinkageError exception) {
            failed = true;
            LoggerFactory.getLogger("TensuraMoreSkills/PhainonText")
                    .warn("Golden blood text renderer paused until resource reload",
                            exception);
            // Once vanilla text is on screen, returning true stops the caller from drawing it a
            // second time; a failure before that returns false, so vanilla still draws.
            return vanillaDrawn;
        } finally {
            drawing = false;
        }
    }

    /**
     * Renders the glyphs into a new padded offscreen target and returns it; the returned target is
     * stored in MASKS and closed when evicted or reset. Requires state to hold a snapshot, because
     * it restores to it before and after drawing. Every global matrix, shader color and scissor
     * setting it changes is put back in finally, and the target is closed if drawing throws.
     */
    private static RenderTarget createMask(Font font, List<Glyph> glyphs,
            String plainText, int textWidth, boolean burning) {
        boolean[] core = new boolean[plainText.length()];
        Arrays.fill(core, true);
        FormattedCharSequence filled = sink -> {
            for (int index = 0; index < glyphs.size(); index++) {
                var glyph = glyphs.get(index);
                var style = glyph.style.withColor(core[glyph.offset]
                        ? 0xFF8080 : 0x108080);
                if (!sink.accept(index, style, glyph.codepoint)) {
                    return false;
                }
            }
            return true;
        };
        var previousProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        var previousSorting = RenderSystem.getVertexSorting();
        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        float[] previousColor = RenderSystem.getShaderColor().clone();
        boolean scissorWasEnabled = GL33C.glIsEnabled(GL33C.GL_SCISSOR_TEST);
        // Example: a text width of 100 and a line height of 9 give a 148 by 57 target.
        int width = textWidth + PADDING * 2;
        int height = font.lineHeight + PADDING * 2;
        RenderTarget target = new RenderTarget(width, height,
                new int[] {GL33C.GL_RGBA8}, 0);
        boolean finished = false;
        boolean matrixPushed = false;
        try (var allocator = new ByteBufferBuilder(8192)) {
            // Resets GL to the snapshot taken in draw before switching to the mask target.
            state.restore();
            target.bind();
            GL33C.glDisable(GL33C.GL_SCISSOR_TEST);
            GL33C.glDisable(GL33C.GL_FRAMEBUFFER_SRGB);
            target.clear();
            // A top-left-origin orthographic projection over the target maps one unit to one
            // pixel, so text drawn at (PADDING, PADDING) lands inside the margins.
            RenderSystem.setProjectionMatrix(
                    new Matrix4f().setOrtho(0.0F, target.width, target.height,
                            0.0F, -1000.0F, 1000.0F),
                    VertexSorting.ORTHOGRAPHIC_Z);
            // An identity model view keeps the caller's transforms from moving glyphs inside the
            // mask; matrixPushed guards the pop in finally.
            modelView.pushMatrix().identity();
            matrixPushed = true;
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            var bufferSource = MultiBufferSource.immediate(allocator);
            // Draws in white with no shadow and an identity pose, through a separate immediate
            // buffer, so the caller's buffers are untouched.
            font.drawInBatch(filled, PADDING, PADDING, -1, false,
                    new Matrix4f(), bufferSource, Font.DisplayMode.NORMAL,
                    0, LightTexture.FULL_BRIGHT);
            bufferSource.endBatch();
            finished = true;
            return target;
        } finally {
            if (matrixPushed) {
                modelView.popMatrix();
            }
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setShaderColor(previousColor[0], previousColor[1],
                    previousColor[2], previousColor[3]);
            RenderSystem.setProjectionMatrix(previousProjection, previousSorting);
            if (scissorWasEnabled) {
                GL33C.glEnable(GL33C.GL_SCISSOR_TEST);
            }
            if (!finished) {
                target.close();
            }
            state.restore();
        }
    }

    /**
     * Loads a resource as UTF-8 text; a missing resource throws, and draw catches that and
     * switches into the failed state.
     */
    private static String read(String path) throws IOException {
        var id = ResourceLocation.parse(path);
        try (InputStream stream = Minecraft.getInstance().getResourceManager()
                .getResourceOrThrow(id).open()) {
            return new String(stream.readAllBytes(),
                    StandardCharsets.UTF_8);
        }
    }

    /**
     * Strips section-sign formatting codes such as §6 or §l, so translations containing color
     * codes compare equal to their displayed text, then trims.
     */
    private static String clean(String value) {
        return value.replaceAll("§[0-9a-fk-orA-FK-OR]", "").trim();
    }

    /**
     * Rebuilds KNOWN only when the selected language changes, then returns the first entry that
     * matches candidate, or null. The fixed headings are checked before KNOWN and always count as
     * headings.
     */
    private static NamedText knownText(String candidate, boolean manaScreen) {
        String suppliedLanguage = net.minecraft.client.Minecraft.getInstance()
                .getLanguageManager().getSelected();
        if (!suppliedLanguage.equals(language)) {
            language = suppliedLanguage;
            KNOWN.clear();
            String[] ids = {"phainon"};
            // Every key family is tried with each suffix; an entry counts as a heading only for
            // the bare key with no suffix.
            for (int tier = 0; tier < ids.length; tier++) {
                for (String family : List.of(
                        "tensuramoreskills.skill.",
                        "moreskills.skill.",
                        "skill.tensuramoreskills.",
                        "skill.moreskills.")) {
                    for (String suffix : List.of("", ".description", ".desc")) {
                        String key = family + ids[tier] + suffix;
                        if (I18n.exists(key)) {
                            KNOWN.add(new NamedText(clean(I18n.get(key)), tier,
                                    suffix.isEmpty()));
                        }
                    }
                }
            }
            for (int line = 1; line <= 3; line++) {
                String key = "tensuramoreskills.cutscene.phainon.line_" + line;
                if (I18n.exists(key)) {
                    KNOWN.add(new NamedText(clean(I18n.get(key)), 0, true));
                }
            }
            for (String mode : List.of("core_flames", "dawnmaker", "deliverer",
                    "let_there_be_light", "soulscorch_edict",
                    "stardeath_verdict", "era_nova", "fall_to_my_name")) {
                for (String suffix : List.of("", ".description")) {
                    String key = "tensuramoreskills.skill.mode.phainon." + mode +
                            suffix;
                    if (I18n.exists(key)) {
                        KNOWN.add(new NamedText(clean(I18n.get(key)), 0,
                                suffix.isEmpty()));
                    }
                }
            }
        }
        // Compared against the trimmed but uncleaned candidate; the returned entry carries the
        // candidate exactly as given.
        for (String heading : List.of("Phainon, The Deliverer",
                "He Who Bears the World Must Burn",
                "Foundation: Stardeath Verdict",
                "Calamity: Soulscorch Edict",
                "Let There Be Light",
                "Fall to my name!")) {
            if (heading.equals(candidate.trim())) {
                return new NamedText(candidate, 0, true);
            }
        }
        String normalised = clean(candidate);
        for (NamedText known : KNOWN) {
            // Outside the matching screen, only heading entries can match.
            if (!manaScreen && !known.heading) {
                continue;
            }
            String matchable = known.text;
            // Matches when the cleaned candidate equals the entry, or is at least 16 chars long
            // and occurs inside it, such as a piece of a longer description.
            if (!matchable.equals(normalised) &&
                    (normalised.length() < 16 ||
                    !matchable.contains(normalised))) {
                // Headings may also match by a truncated ("..." or "…") prefix.
                String truncated = normalised.endsWith("...")
                        ? normalised.substring(0, normalised.length() - 3)
                                .stripTrailing()
                        : normalised.endsWith("…")
                        ? normalised.substring(0, normalised.length() - 1)
                                .stripTrailing()
                        : "";
                // Example: "Let There Be Li..." trims to "Let There Be Li" (15 chars, at least 7)
                // and matches a heading that starts with it; a non-heading entry never matches
                // this way.
                if (!known.heading || truncated.length() < 7 ||
                        !matchable.startsWith(truncated)) {
                    continue;
                }
            }
            return known;
        }
        return null;
    }
}
