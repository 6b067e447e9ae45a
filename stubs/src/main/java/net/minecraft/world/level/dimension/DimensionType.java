// Stand-in for Minecraft's DimensionType (net.minecraft.world.level.dimension): the few traits a dimension has, with the id of its
// client sky/fog effects. forDimension finds a level's type as the datapack names it: data/<ns>/dimension/<path>.json's "type",
// a built-in one or data/<ns>/dimension_type/<path>.json (has_skylight, has_ceiling, ultrawarm, natural, min_y, height, effects).
package net.minecraft.world.level.dimension;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public record DimensionType(boolean hasSkyLight, boolean hasCeiling, boolean ultraWarm, boolean natural, int minY, int height,
                            ResourceLocation effectsLocation) {
    public static final DimensionType OVERWORLD = new DimensionType(true, false, false, true, -64, 384, ResourceLocation.withDefaultNamespace("overworld"));
    public static final DimensionType NETHER = new DimensionType(false, true, true, false, 0, 256, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final DimensionType END = new DimensionType(false, false, false, false, 0, 256, ResourceLocation.withDefaultNamespace("the_end"));

    public static DimensionType forDimension(ResourceKey<Level> dimension) {
        JsonObject level = read("dimension", dimension.location());
        ResourceLocation type = level != null && level.has("type") ? ResourceLocation.parse(level.get("type").getAsString()) : dimension.location();
        // Vanilla nether and end types are fixed here, so a datapack file replacing them is never
        // read.
        if (type.equals(NETHER.effectsLocation)) return NETHER;
        if (type.equals(END.effectsLocation)) return END;
        JsonObject json = read("dimension_type", type);
        if (json == null) return OVERWORLD;
        // Missing keys fall back to overworld-like defaults here; Minecraft's dimension type codec
        // requires these fields, all but effects, which defaults to the overworld.
        return new DimensionType(flag(json, "has_skylight", true), flag(json, "has_ceiling", false), flag(json, "ultrawarm", false), flag(json, "natural", true),
                json.has("min_y") ? json.get("min_y").getAsInt() : OVERWORLD.minY, json.has("height") ? json.get("height").getAsInt() : OVERWORLD.height,
                json.has("effects") ? ResourceLocation.parse(json.get("effects").getAsString()) : OVERWORLD.effectsLocation);
    }

    private static boolean flag(JsonObject json, String name, boolean fallback) { return json.has(name) ? json.get(name).getAsBoolean() : fallback; }

    private static JsonObject read(String folder, ResourceLocation id) {
        String path = "data/" + id.getNamespace() + "/" + folder + "/" + id.getPath() + ".json";
        try (InputStream in = DimensionType.class.getClassLoader().getResourceAsStream(path)) {
            return in == null ? null : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            return null;
        }
    }
}
