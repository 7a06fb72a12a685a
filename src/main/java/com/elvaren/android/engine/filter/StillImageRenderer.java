/*
 * Holds the matrices and aspect for the current frame. Its draw stores both matrices, rebuilds the
 * quad and calls the base draw with separate position and texture coordinate buffers, and onDraw,
 * run by that base draw, uploads the two matrices. The external-texture fragment source samples
 * only a texture bound to the target given to the constructor.
 */
package com.elvaren.android.engine.filter;

import android.opengl.GLES20;

import com.elvaren.android.engine.gl.GlUtils;

import java.nio.FloatBuffer;

/**
 * Draws the camera's texture (of the given target, the external OES one) on a quad of the
 * preview's aspect ratio, through the MVP matrix and the SurfaceTexture's transform.
 */
public class StillImageRenderer extends GlProgram {
    /**
     * inputTextureCoordinate is read as vec4 so that the 4x4 transform can multiply it; the two
     * supplied components get z 0 and w 1.
     */
    private static final String VERTEX_SOURCE = "uniform mat4 uMVPMatrix;\n"
            + "uniform mat4 uSTMatrix;\n"
            + "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = uMVPMatrix * position;\n"
            + "    textureCoordinate = (uSTMatrix * inputTextureCoordinate).xy;\n"
            + "}\n";
    private static final String FRAGMENT_SOURCE = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform samplerExternalOES inputImageTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "}\n";

    private final FloatBuffer quad = GlUtils.createFloatBuffer(new float[8]);
    /**
     * Plain 0..1 coordinates; uSTMatrix supplies the frame's orientation.
     */
    private final FloatBuffer texCoords = GlUtils.createFloatBuffer(new float[]{0, 0, 1, 0, 0, 1, 1, 1});
    private float[] mvpMatrix, stMatrix;

    public StillImageRenderer(int target) {
        textureTarget = target;
    }

    @Override
    protected String getVertexSource() {
        return VERTEX_SOURCE;
    }

    @Override
    protected String getFragmentSource() {
        return FRAGMENT_SOURCE;
    }

    /** The quad spans x ±aspect, y ±1: the landscape camera frame before the model rotation. */
    public void draw(int texture, float[] mvpMatrix, float[] stMatrix, float aspect) {
        this.mvpMatrix = mvpMatrix;
        this.stMatrix = stMatrix;
        // With aspect 1.5 the corners run from (-1.5,-1) to (1.5,1), so the MVP matrix must bring
        // x back inside clip space.
        GlUtils.loadVertexData(quad, new float[]{-aspect, -1, aspect, -1, -aspect, 1, aspect, 1});
        draw(texture, quad, texCoords);
    }

    @Override
    protected void onDraw() {
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMVPMatrix"), 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uSTMatrix"), 1, false, stMatrix, 0);
    }
}
