// Stand-in for blaze3d's DefaultVertexFormat: the vertex layouts the mod and the render types name.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    public static final VertexFormat f_85815_ = new VertexFormat("position_color");
    public static final VertexFormat f_85819_ = new VertexFormat("position_tex_color");
    public static final VertexFormat f_85812_ = new VertexFormat("new_entity");
}
