/*
 * Compiles a vertex and fragment shader pair into a GL program and draws a texture through it as a
 * four-vertex triangle strip. init must run first, on a thread with a current GL context. It loads
 * and links the shaders, caches the attribute and uniform locations, sets the initialized flag and
 * then calls the onInit hook. drawInViewport sets the viewport, optionally clears, and binds the
 * program; only after init does it feed both coordinate buffers, bind the input texture to unit 0
 * and draw. destroy clears the flag, deletes the program and then calls onDestroy.
 */
package com.elvaren.android.engine.video.ogles.core;

import android.annotation.SuppressLint;
import android.opengl.GLES20;

import com.elvaren.android.engine.video.gl.ShaderUtils;

import java.nio.Buffer;
import java.nio.FloatBuffer;

/**
 * A wrapper around an OpenGL vertex/fragment shader pair plus the logic to draw a texture with it.
 */
public class GlFilter {


    private final String fragmentSource;
    private final String vertexSource;
    private boolean initialized;
    private int vertexShader;
    private int fragmentShader;
    /**
     * These hold 0 until init looks them up, and they are protected so subclasses can read them in
     * onInit or in their own draw code.
     */
    protected int program;
    protected int texCoordAttrib;
    protected int positionAttrib;
    protected int inputTextureUniform;


    /**
     * The default pair passes the texture through: the vertex stage forwards position and the xy
     * of the texture coordinate, and the fragment stage outputs the sampled texel unchanged.
     */
    public GlFilter() {
        this("attribute vec4 position;" +
                     "attribute vec4 inputTextureCoordinate;" +
                     "varying vec2 textureCoordinate;" +
                     "void main()" +
                     "{" +
                     "    gl_Position = position;" +
                     "    textureCoordinate = inputTextureCoordinate.xy;" +
                     "}",
             "varying highp vec2 textureCoordinate;" +
                     "uniform sampler2D inputImageTexture;" +
                     "void main()" +
                     "{" +
                     "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);" +
                     "}"
        );
    }

    /**
     * Custom shaders must declare attributes named position and inputTextureCoordinate and a
     * sampler named inputImageTexture, because loadProgram looks them up by those names; a name
     * that is absent gives location -1.
     */
    public GlFilter(String vertexSource, String fragmentSource) {
        this.vertexSource = vertexSource;
        this.fragmentSource = fragmentSource;
    }

    public final void init() {
        loadProgram();
        initialized = true;
        onInit();
    }

    private void loadProgram() {
        vertexShader = ShaderUtils.loadShader(vertexSource, GLES20.GL_VERTEX_SHADER);
        fragmentShader = ShaderUtils.loadShader(fragmentSource, GLES20.GL_FRAGMENT_SHADER);
        program = ShaderUtils.linkProgram(vertexShader, fragmentShader);
        positionAttrib = GLES20.glGetAttribLocation(program, "position");
        inputTextureUniform = GLES20.glGetUniformLocation(program, "inputImageTexture");
        texCoordAttrib = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");

        initialized = true;
    }

    /**
     * Runs at the end of init, after the program and its locations exist; empty by default.
     */
    public void onInit() {

    }

    public final void destroy() {
        initialized = false;
        GLES20.glDeleteProgram(program);
        onDestroy();
    }

    /**
     * Runs at the end of destroy, after the program is deleted; empty by default.
     */
    public void onDestroy() {

    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Draws the filter into the currently active
     * output (either the bound frame buffer or the default system window display).
     *
     * @param textureId            the input texture to work on
     * @param vertexColorsCoords   the vertices locations
     * @param textureVertices      the texture coordinates
     * @param inputWidth           the viewport width
     * @param inputHeight          the viewport height
     * @param shouldClearFramebuffer indicates if the active framebuffer should be cleared
     */
    @SuppressLint("WrongCall")
    public void draw(int textureId, FloatBuffer vertexColorsCoords, FloatBuffer textureVertices, int inputWidth, int inputHeight, boolean shouldClearFramebuffer) {
        // Draws over the full viewport from the origin, the same as drawInViewport with x and y of
        // 0.
        drawInViewport(textureId, vertexColorsCoords, textureVertices, 0, 0, inputWidth, inputHeight, shouldClearFramebuffer);
    }

    public void drawInViewport(int textureId, FloatBuffer vertexColorsCoords, FloatBuffer textureVertices, int x, int y, int inputWidth, int inputHeight, boolean shouldClearFramebuffer) {
        GLES20.glViewport(x, y, inputWidth, inputHeight);

        if (shouldClearFramebuffer) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }

        GLES20.glUseProgram(program);

        // Before init the program id is 0, so glUseProgram binds no program and this block is
        // skipped; only the viewport and the optional clear take effect.
        if (isInitialized()) {
            ((Buffer) vertexColorsCoords).position(0);
            // The Android binding reads vertex data from the buffer's current position, which is
            // why each buffer is rewound first. Each vertex takes two floats, so the four strip
            // vertices need at least eight floats per buffer.
            GLES20.glVertexAttribPointer(positionAttrib, 2, GLES20.GL_FLOAT, false, 0, vertexColorsCoords);
            GLES20.glEnableVertexAttribArray(positionAttrib);
            ((Buffer) textureVertices).position(0);
            GLES20.glVertexAttribPointer(texCoordAttrib, 2, GLES20.GL_FLOAT, false, 0, textureVertices);
            GLES20.glEnableVertexAttribArray(texCoordAttrib);

            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

            // Bind the texture
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            // Linear magnification filter
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            // Points the sampler at texture unit 0, the unit that was just activated.
            GLES20.glUniform1i(inputTextureUniform, 0);

            // Four vertices in strip order form two triangles that cover the quad.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

            GLES20.glDisableVertexAttribArray(positionAttrib);
            GLES20.glDisableVertexAttribArray(texCoordAttrib);

            // Unbinds the input so later texture calls on unit 0 leave it untouched.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
    }
}
