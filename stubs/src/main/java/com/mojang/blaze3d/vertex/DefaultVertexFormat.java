// Stand-in for Minecraft's DefaultVertexFormat (com.mojang.blaze3d.vertex): the named vertex formats the mod picks.
package com.mojang.blaze3d.vertex;

/**
 * Formats here carry only a name, not Minecraft's vertex elements.
 */
public class DefaultVertexFormat {
    public static final VertexFormat POSITION = new VertexFormat("position");
    public static final VertexFormat POSITION_COLOR = new VertexFormat("position_color");
    public static final VertexFormat POSITION_TEX = new VertexFormat("position_tex");
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat("position_tex_color");
    public static final VertexFormat POSITION_COLOR_TEX_LIGHTMAP = new VertexFormat("position_color_tex_lightmap");
    public static final VertexFormat NEW_ENTITY = new VertexFormat("new_entity");
}
