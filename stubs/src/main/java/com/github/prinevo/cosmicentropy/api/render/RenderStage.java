// Stand-in for cosmicentropy's RenderStage (com.github.prinevo.cosmicentropy.api.render): where in the frame a feature runs.
package com.github.prinevo.cosmicentropy.api.render;

public enum RenderStage { AFTER_SKY, AFTER_OPAQUE_TERRAIN, BEFORE_ENTITIES, AFTER_ENTITIES, PRE_COMPOSITE, FINAL }
