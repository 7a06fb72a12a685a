/*
 * Converts an RGBA input texture into packed Y, U and V bytes by drawing one full-viewport quad
 * through a fragment shader into its own offscreen texture. createProgram builds the shader and
 * coordinate buffers. allocate creates the output texture and framebuffer, sized from the input
 * dimensions. render binds them, draws and returns the output texture id. Both setup calls need a
 * current GL context and must precede render, which returns -1 until allocate has run.
 */
package com.elvaren.android.engine.video.ogles.core;

import android.opengl.GLES20;

import com.elvaren.android.engine.filter.ImageRotation;
import com.elvaren.android.engine.filter.TextureCoords;
import com.elvaren.android.engine.video.gl.ShaderUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Renders an RGBA texture into an offscreen RGBA texture holding its packed
 * Y, U and V planes (four bytes per output pixel).
 */
public class YuvRenderer {

    /**
     * Clip-space corners in triangle-strip order (bottom-left, bottom-right, top-left, top-right),
     * covering the whole viewport.
     */
    private static final float[] VERTEX_COORDS = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };

    private FloatBuffer vertexBuffer;
    private FloatBuffer normalTexCoords;
    private FloatBuffer flippedTexCoords;
    private int program;
    private int positionLocation;
    private int texCoordLocation;
    private int samplerLocation;
    private int imageSizeLocation;

    private int[] framebuffers;
    private int[] textures;

    private int width;
    private int height;


    public YuvRenderer() {
        width = -1;
        height = -1;
        imageSizeLocation = -1;
    }


    /**
     * Takes the input size. Every GL call is followed by checkGlError, which throws on the first
     * error, so a failure stops partway with the new ids already stored in the fields.
     */
    public void allocate(int width, int height) {
        this.width = width;
        this.height = height;

        deleteBuffers();

        // Generate texture/framebuffer for output
        framebuffers = new int[1];
        textures = new int[1];

        GLES20.glGenFramebuffers(1, framebuffers, 0);
        MultiFramebuffer.checkGlError("etcFB.create");
        GLES20.glGenTextures(1, textures, 0);
        MultiFramebuffer.checkGlError("etcFB.create");

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        MultiFramebuffer.checkGlError("etcFB.create");

        // With GL_NEAREST set below, sampling this output returns whole texels, never a blend of
        // two packed groups.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, getOutputWidth(), getOutputHeight(), 0,
                            GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null
        );
        MultiFramebuffer.checkGlError("etcFB.create");

        // Set filtering
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                               GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST
        );
        MultiFramebuffer.checkGlError("etcFB.create");

        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                               GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST
        );
        MultiFramebuffer.checkGlError("etcFB.create");

        // Set wrapping mode
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                               GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE
        );
        MultiFramebuffer.checkGlError("etcFB.create");
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                               GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE
        );
        MultiFramebuffer.checkGlError("etcFB.create");

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[0]);
        MultiFramebuffer.checkGlError("etcFB.create");

        GLES20.glFramebufferTexture2D(
                GLES20.GL_FRAMEBUFFER,
                GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D,
                textures[0],
                0
        );
        MultiFramebuffer.checkGlError("etcFB.create");

        // Clears through the new framebuffer while it is still bound, so the texture starts at the
        // current clear color instead of undefined data.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        MultiFramebuffer.checkGlError("etcFB.create");

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        MultiFramebuffer.checkGlError("etcFB.create");
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        MultiFramebuffer.checkGlError("etcFB.create");
    }

    /**
     * Frees the program and the output objects; createProgram and allocate must both run again
     * before render.
     */
    public void deleteProgram() {
        GLES20.glDeleteProgram(program);
        deleteBuffers();
    }

    public void deleteBuffers() {
        if (textures != null) {
            GLES20.glDeleteTextures(textures.length, textures, 0);
            textures = null;
        }
        if (framebuffers != null) {
            GLES20.glDeleteFramebuffers(framebuffers.length, framebuffers, 0);
            framebuffers = null;
        }
    }

    /**
     * For a 1280×720 input, this gives 360 + 180 = 540 rows at 640 texels, or 640×540×4 =
     * 1,382,400 bytes, which is 1.5 bytes per input pixel. The first 360 rows carry one byte per
     * input pixel, and each following 90-row band carries one byte per 2×2 block. Integer division
     * truncates, so a height of 722 gives 361 + 180.
     */
    public int getOutputHeight() {
        return height / 2 + height / 4;
    }

    /**
     * Half the input width, because each output texel packs four bytes; one 640-texel row holds
     * 2,560 Y bytes, which is two 1280-pixel input rows.
     */
    public int getOutputWidth() {
        return width / 2;
    }

    /**
     * When v_texCoord.y is below 2/3, the shader takes the Y branch: output texel column c, row r
     * reads input pixels 4c to 4c+3 along a doubled row 2r, wrapping into the next input row past
     * the right edge. For 1280×720 with c = 400 and r = 10, x = 1600.5 folds through fract to
     * 320.5, and y becomes 20.5 + 1, so pixels 320 to 323 of row 21 feed the four channels. Each
     * channel is the y weights dotted with one RGB sample, plus the Y offset.
     */
    public void createProgram() {
        String vertexShader =
                "attribute vec4 position;\n" +
                        "attribute vec4 inputTextureCoordinate;\n" +
                        "varying vec2 v_texCoord;\n" +
                        "void main()\n" +
                        "{\n" +
                        "    gl_Position = position;\n" +
                        "    v_texCoord = inputTextureCoordinate.xy;\n" +
                        "}";

        // The upper two thirds of the output hold Y, the next sixth U and the last sixth V.
        String fragmentShader =
                "varying highp vec2 v_texCoord; \n" +
                        "uniform sampler2D srcTexture; \n" +
                        "uniform highp vec2 imageSize; \n" +
                        "highp vec3 y = vec3( 0.25678823529411765, 0.5041294117647058, 0.09790588235294118);  \n" +
                        "highp vec3 u = vec3(-0.14822650980392155, -0.29098917647058825, 0.4392156862745098); \n" +
                        "highp vec3 v = vec3( 0.4392156862745098, -0.3677904313725491, -0.07142525490196078); \n" +
                        "\n" +
                        "void main (void){ \n" +
                        "    highp vec3 colorVec; \n" +
                        "    highp vec2 srcVec; \n" +
                        " " +
                        "    highp float resultAdd = 0.0; \n" +
                        "    highp float posMul; \n" +
                        "    if (2.0 > 3.0 * v_texCoord.y) { \n" +
                        "        colorVec = y; \n" +
                        "        srcVec = floor(v_texCoord.xy * (imageSize / vec2(2.0, 2.0 / 1.5))) * vec2(4.0, 2.0) + vec2(0.5, 0.5); \n" +
                        "        resultAdd = 0.064453125; \n" +
                        "        posMul = 1.0; \n" +
                        "    } else { \n" +
                        "        if (5.0 > 6.0 * v_texCoord.y) {" +
                        "            \t\t\t   colorVec = u; \n" +
                        "            srcVec = v_texCoord.xy - vec2(0.0, 2.0 / 3.0); \n" +
                        "        } else {" +
                        "            \t\t\t   colorVec = v; \n" +
                        "            srcVec = v_texCoord.xy - vec2(0.0, 5.0 / 6.0); \n" +
                        "        } \n" +
                        "        srcVec = floor(srcVec * (imageSize / vec2(2.0, 8.0 / 6.0))) * vec2(8.0, 8.0) + vec2(1.0, 1.0); \n" +
                        "        resultAdd = 0.501953125; \n" +
                        "        posMul = 2.0; \n" +
                        "    } \n" +
                        "    srcVec.y += floor(srcVec.x / imageSize.x) * posMul; \n" +
                        "    highp vec2 pos = srcVec; \n" +
                        "    highp vec3 p0 = texture2D(srcTexture, fract(pos / imageSize)).rgb; \n" +
                        "    highp vec3 p1 = texture2D(srcTexture, fract((pos + (vec2(1.0, 0.0) * posMul)) / imageSize)).rgb; \n" +
                        "    highp vec3 p2 = texture2D(srcTexture, fract((pos + (vec2(2.0, 0.0) * posMul)) / imageSize)).rgb; \n" +
                        "    highp vec3 p3 = texture2D(srcTexture, fract((pos + (vec2(3.0, 0.0) * posMul)) / imageSize)).rgb; \n" +
                        "    gl_FragColor = vec4(" +
                        "        \t\t   dot(colorVec, p0) + resultAdd, \n" +
                        "        dot(colorVec, p1) + resultAdd, \n" +
                        "        dot(colorVec, p2) + resultAdd, \n" +
                        "        dot(colorVec, p3) + resultAdd  \n" +
                        "    ); \n" +
                        "} \n";

        // Calculate variable locations
        program = ShaderUtils.createProgram(vertexShader, fragmentShader);

        positionLocation = GLES20.glGetAttribLocation(program, "position");
        texCoordLocation = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        samplerLocation = GLES20.glGetUniformLocation(program, "srcTexture");
        imageSizeLocation = GLES20.glGetUniformLocation(program, "imageSize");

        // Initiate buffers
        int texCoordsCount = TextureCoords.COORDS.length;
        // Sizes are in bytes, four per float. After each put, the buffer is rewound to position 0
        // because glVertexAttribPointer reads from the current position.
        vertexBuffer = ByteBuffer.allocateDirect((texCoordsCount * 4)).order(
                ByteOrder.nativeOrder()
        ).asFloatBuffer();
        normalTexCoords = ByteBuffer.allocateDirect((texCoordsCount * 4)).order(
                ByteOrder.nativeOrder()
        ).asFloatBuffer();
        flippedTexCoords = ByteBuffer.allocateDirect((texCoordsCount * 4)).order(
                ByteOrder.nativeOrder()
        ).asFloatBuffer();

        ((Buffer) vertexBuffer.put(VERTEX_COORDS)).position(0);
        ((Buffer) normalTexCoords.put(TextureCoords.getCoords(ImageRotation.NORMAL, false, false)))
                       .position(0);
        ((Buffer) flippedTexCoords.put(TextureCoords.getCoords(ImageRotation.NORMAL, false, true)))
                        .position(0);

    }

    /**
     * Binds the output framebuffer and re-attaches its texture; render calls this itself when
     * useOwnFramebuffer is true. The arrays must already exist, which requires allocate.
     */
    public void bindOutput() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[0]);
        GLES20.glFramebufferTexture2D(
                GLES20.GL_FRAMEBUFFER,
                GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D,
                textures[0],
                0
        );
    }

    public void unbindOutput() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * When useOwnFramebuffer is false, the draw goes into whatever framebuffer the caller has
     * bound, but the viewport is still the output size and the returned id is still this
     * renderer's texture.
     */
    public int render(int inputTexture, boolean useOwnFramebuffer) {
        if (framebuffers == null || textures == null) {
            return -1;
        }
        if (useOwnFramebuffer) {
            bindOutput();
        }

        GLES20.glViewport(0, 0, getOutputWidth(), getOutputHeight());

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        GLES20.glUseProgram(program);

        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false,
                                     0, vertexBuffer
        );
        GLES20.glEnableVertexAttribArray(positionLocation);

        // The shader's band tests run on these texture coordinates, so their orientation decides
        // which end of the output holds Y.
        GLES20.glVertexAttribPointer(
                texCoordLocation, 2, GLES20.GL_FLOAT, false, 0,
                flippedTexCoords
        );
        GLES20.glEnableVertexAttribArray(texCoordLocation);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTexture);
        GLES20.glUniform1i(samplerLocation, 0);

        GLES20.glUniform2fv(
                imageSizeLocation, 1,
                new float[]{getOutputWidth(), getOutputHeight()}, 0
        );
        // The shader uses imageSize as the input size to map output texels to input pixels. In the
        // U and V branches posMul is 2, so the channels read every other pixel and a row wrap
        // advances two rows. For 1280×720, a U texel at band column 200, row 5 gives x = 1601,
        // which fract folds to 321, and y = 41 + 2 = 43, so it samples at x = 321, 323, 325 and
        // 327 on y = 43. V does the same from v_texCoord.y = 5/6 onward.
        GLES20.glUniform2fv(
                imageSizeLocation, 1,
                FloatBuffer.wrap(new float[]{width, height})
        );

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(texCoordLocation);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        if (useOwnFramebuffer) {
            unbindOutput();
        }

        GLES20.glUseProgram(0);

        return textures[0];
    }

}
