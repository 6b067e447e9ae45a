// Stand-in for what a frame of Minecraft's renderer puts on screen (no class of the game: the stand-in renderer shows
// nothing, so it counts instead). GameRenderer.render begins a frame and ends it; meanwhile the vertices drawn
// (BufferUploader draws, vertices added to a MultiBufferSource), GUI fills and blits (GuiGraphics) are counted, and the
// frame keeps its fog colour, camera angles and field of view, the vertices of its sky (with the dimension effects'
// id), of its level stage events and of each entity type drawn, and the texts that the open screen drew with their places on
// the screen (GuiGraphics' drawString and drawCenteredString). Draws outside a frame count toward none.
package standin.render;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public final class Frame {
    private static Frame current = new Frame();

    public int vertices, fills, blits;
    public float fogRed = 1.0F, fogGreen = 1.0F, fogBlue = 1.0F;
    public float yaw, pitch, roll;
    public double fov;
    public String sky;
    public int skyVertices, stageVertices;
    public final Map<String, Integer> entityVertices = new TreeMap<>();
    /** True while the open screen draws; its texts, as "text \"…\" at (x, y)". */
    public boolean screen;
    public final List<String> screenTexts = new ArrayList<>();

    /** The frame being drawn (a scratch one between frames). */
    public static Frame current() { return current; }

    public static Frame begin() { return current = new Frame(); }

    /** Ends the frame; returns it. */
    public static Frame end() {
        Frame done = current;
        current = new Frame();
        return done;
    }

    public static void vertices(int count) { current.vertices += count; }
    public static void fill() { current.fills++; }
    public static void blit() { current.blits++; }
    public static void text(String text, float x, float y) {
        if (current.screen) current.screenTexts.add(String.format(Locale.ROOT, "text \"%s\" at (%.0f, %.0f)", text, x, y));
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder(String.format(Locale.ROOT,
                "frame: %d vertices, %d fills, %d blits, fog (%.2f, %.2f, %.2f), camera yaw %.1f pitch %.1f roll %.1f, fov %.1f",
                vertices, fills, blits, fogRed, fogGreen, fogBlue, yaw, pitch, roll, fov));
        if (sky != null) out.append("; sky ").append(sky).append(' ').append(skyVertices).append(" vertices");
        if (stageVertices > 0) out.append("; level stages ").append(stageVertices).append(" vertices");
        entityVertices.forEach((type, count) -> out.append("; ").append(type).append(' ').append(count).append(" vertices"));
        return out.toString();
    }
}
