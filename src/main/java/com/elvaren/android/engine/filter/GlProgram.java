package com.elvaren.android.engine.filter;

import android.opengl.GLES20;

import com.elvaren.android.engine.gl.GlUtils;

import java.nio.FloatBuffer;

/**
 * One shader pass drawing a texture on a quad. Subclasses give other sources, set their
 * uniforms in onDraw and may use another texture target.
 */
public class GlProgram {
    private static final String VERTEX_SOURCE = "attribute vec4 position;\n"
            + "attribute vec2 inputTextureCoordinate;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate;\n"
            + "}\n";
    private static final String FRAGMENT_SOURCE = "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "}\n";

    /** Full-screen quad, x,y pairs: bottom-left, bottom-right, top-left, top-right. */
    protected static final FloatBuffer FULL_QUAD = GlUtils.createFloatBuffer(new float[]{-1, -1, 1, -1, -1, 1, 1, 1});
    /** Texture coordinates showing a bitmap-uploaded texture (first row on top) upright. */
    protected static final FloatBuffer BITMAP_COORDS = GlUtils.createFloatBuffer(new float[]{0, 1, 1, 1, 0, 0, 1, 0});

    /** Interleaved x, y, z, u, v per vertex: tl, tr, bl, br; used when no buffers are given. */
    private final FloatBuffer vertexBuffer = GlUtils.createFloatBuffer(new float[]{
            -1, 1, 0, 0, 1,
            1, 1, 0, 1, 1,
            -1, -1, 0, 0, 0,
            1, -1, 0, 1, 0});

    protected int program;
    protected int width, height;
    protected int textureTarget = GLES20.GL_TEXTURE_2D;
    private int positionAttrib, texCoordAttrib, textureUniform;

    protected String getVertexSource() {
        return VERTEX_SOURCE;
    }

    protected String getFragmentSource() {
        return FRAGMENT_SOURCE;
    }

    /** Builds the program; on the GL thread. Missing or failing sources leave it unbuilt (0). */
    public void init() {
        release();
        program = GlUtils.createProgram(getVertexSource(), getFragmentSource());
        positionAttrib = GLES20.glGetAttribLocation(program, "position");
        texCoordAttrib = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        textureUniform = GLES20.glGetUniformLocation(program, "inputImageTexture");
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public FloatBuffer getVertexBuffer() {
        return vertexBuffer;
    }

    public void draw(int texture, FloatBuffer vertices) {
        draw(texture, vertices, null);
    }

    /**
     * Draws into the bound framebuffer. Without texture coordinates the vertices are interleaved
     * x, y, z, u, v (the program's own quad when vertices is null too); otherwise both hold x,y
     * and u,v pairs.
     */
    public void draw(int texture, FloatBuffer vertices, FloatBuffer texCoords) {
        if (program == 0) {
            return;
        }
        GLES20.glUseProgram(program);
        if (texCoords == null) {
            FloatBuffer buffer = vertices != null ? vertices : vertexBuffer;
            buffer.position(0);
            GLES20.glVertexAttribPointer(positionAttrib, 3, GLES20.GL_FLOAT, false, 20, buffer);
            buffer.position(3);
            GLES20.glVertexAttribPointer(texCoordAttrib, 2, GLES20.GL_FLOAT, false, 20, buffer);
            buffer.position(0);
        } else {
            vertices.position(0);
            GLES20.glVertexAttribPointer(positionAttrib, 2, GLES20.GL_FLOAT, false, 0, vertices);
            texCoords.position(0);
            GLES20.glVertexAttribPointer(texCoordAttrib, 2, GLES20.GL_FLOAT, false, 0, texCoords);
        }
        GLES20.glEnableVertexAttribArray(positionAttrib);
        GLES20.glEnableVertexAttribArray(texCoordAttrib);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(textureTarget, texture);
        GLES20.glUniform1i(textureUniform, 0);
        onDraw();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionAttrib);
        GLES20.glDisableVertexAttribArray(texCoordAttrib);
        GLES20.glBindTexture(textureTarget, 0);
    }

    /** Sets the subclass's uniforms; the program is in use. */
    protected void onDraw() {
    }

    protected void setFloat(String name, float value) {
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, name), value);
    }

    public void release() {
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }
}
