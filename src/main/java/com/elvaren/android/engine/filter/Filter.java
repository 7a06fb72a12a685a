package com.elvaren.android.engine.filter;

import android.opengl.GLES20;

import com.elvaren.android.engine.ogles.GlFramebuffer;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A row of passes: each draws the previous one's output into its own framebuffer, and the last
 * draws into the target. All calls but add and size run on the GL thread.
 */
public class Filter {
    private final List<GlProgram> passes = new ArrayList<GlProgram>();
    private final List<GlFramebuffer> frames = new ArrayList<GlFramebuffer>();
    private int width, height;

    public Filter() {
    }

    public Filter(GlProgram program) {
        add(program);
    }

    public void add(GlProgram program) {
        passes.add(program);
    }

    /** Appends the other filter's passes, which then run after this one's. */
    public void add(Filter filter) {
        passes.addAll(filter.passes);
    }

    public int size() {
        return passes.size();
    }

    public void init() {
        for (GlProgram pass : passes) {
            pass.init();
        }
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        for (GlProgram pass : passes) {
            pass.setSize(width, height);
        }
        for (GlFramebuffer frame : frames) {
            frame.release();
        }
        frames.clear();
        for (int i = 1; i < passes.size(); i++) {
            GlFramebuffer frame = new GlFramebuffer();
            frame.allocate(width, height);
            frames.add(frame);
        }
    }

    public void apply(int texture, GlFramebuffer target) {
        apply(texture, target, null, null);
    }

    public void apply(int texture, GlFramebuffer target, FloatBuffer vertices, FloatBuffer texCoords) {
        draw(texture, target.getFramebuffer(), vertices, texCoords);
    }

    /** framebuffer 0 is the screen. The given buffers shape the last pass only. */
    public void draw(int texture, int framebuffer, FloatBuffer vertices, FloatBuffer texCoords) {
        for (int i = 0; i < passes.size(); i++) {
            boolean last = i == passes.size() - 1;
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, last ? framebuffer : frames.get(i).getFramebuffer());
            GLES20.glViewport(0, 0, width, height);
            if (!last) {
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            }
            passes.get(i).draw(texture, last ? vertices : null, last ? texCoords : null);
            if (!last) {
                texture = frames.get(i).getTexture();
            }
        }
    }

    public void release() {
        for (GlProgram pass : passes) {
            pass.release();
        }
        for (GlFramebuffer frame : frames) {
            frame.release();
        }
        frames.clear();
    }
}
