/*
 * Collects effects in order and turns them into a single shader pass. getFragmentSource joins the
 * pieces for the effects present when init runs, and init builds the program and uploads each
 * effect's Bitmap arguments as textures. onDraw hands each effect's arguments to its uniforms by
 * name and position, then fills the rest from defaults, and release frees the program and those
 * textures. The program is built only in init, so effects added later are missing from the shader
 * until init runs again.
 */
package com.elvaren.android.engine.filter;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLES20;

import com.cysavan.android.jni.ImageNativeLibrary;

import java.util.ArrayList;
import java.util.List;

/**
 * One pass whose shader is put together from the registered source pieces: the common
 * declarations, each added effect's declarations, the main start, each effect's body in the
 * order added, the main end. FilterManager registers the pieces; until then nothing is built.
 */
public class FilterChain extends GlProgram {

    /**
     * Each effect with the uniforms its pieces use: textures for Bitmap arguments, then numbers,
     * "name:default" for those with a default.
     */
    public enum FilterType {
        LOOKUP("lookupTexture", "lookup_intensity:1"),
        EXPOSURE("exposure:0"),
        VIGNETTE("vignetteCenter", "vignetteColorR", "vignetteColorG", "vignetteColorB", "vignetteStart:0.3", "vignetteEnd:0.75"),
        NORMALBLEND("nblendTexture"),
        LIGHTENBLEND("lblendTexture"),
        OVERAYBLEND("oblendTexture"),
        MULTIPLYBLEND("mblendTexture"),
        SOFTLIGHTBLEND("slblendTexture"),
        SCREENBLEND("sblendTexture"),
        HARDBLEND("hblendTexture"),
        STRETCHDISTORTION("sdCenter", "sdIntensity:1"),
        SKETCH("texelWidth", "texelHeight"),
        CROSSHATCH("crossHatchSpacing:0.03", "crossHatchLineWidth:0.003"),
        GRAYSCALE,
        CGACOLORSPACE,
        INVERT,
        SATURATION("saturation:1"),
        PIXELLATE("pixelFractionalWidthOfPixel:0.05", "pixelAspectRatio:1");

        /**
         * Names are matched to arguments by position. A name without a ":default" suffix that gets
         * no argument is not set by onDraw, except the texel sizes of SKETCH and the centre of
         * STRETCHDISTORTION.
         */
        final String[] uniforms;

        FilterType(String... uniforms) {
            this.uniforms = uniforms;
        }
    }

    /**
     * Each constant shares its name with a FilterType, which setBlend looks up.
     */
    public enum BlendMode {
        NORMALBLEND, SCREENBLEND
    }

    public static String deVertexShader, mainStartVertexShader, mainEndVertexShader;
    public static String deFragmentShader, mainStartFragmentShader, mainEndFragmentShader;
    public static String exposureDeShader, exposureMainShader, contrastDeShader, contrastMainShader;
    public static String brightnessDeShader, brightnessMainShader, invertMainShader, sgMainShader, sccMainShader;
    public static String saturationDeShader, saturationMainShader, vignetteDeShader, vignetteMainShader;
    public static String previewVignetteDeShader, previewVignetteMainShader, sdDeShader, sdMainShader;
    public static String ipDeShader, ipMainShader, csDeShader, csMainShader, ksDeShader, ksMainShader;
    public static String hsDeShader, hsMainShader, ulDeShader, ulMainShader, bnDeShader, bnMainShader;
    public static String blDeShader, blMainShader, boDeShader, boMainShader, bmDeShader, bmMainShader;
    public static String bslDeShader, bslMainShader, bsDeShader, bsMainShader, bhDeShader, bhMainShader;
    public static String ssDeShader, ssMainShader;

    private static class Effect {
        final FilterType type;
        final Object[] args;
        final int[] textures;

        Effect(FilterType type, Object[] args) {
            this.type = type;
            this.args = args;
            // Slot i holds the texture uploaded for args[i] when that is a Bitmap, else 0.
            this.textures = new int[args.length];
        }
    }

    /**
     * Their order is the order of the body pieces in the shader and the order in which uniforms
     * are set.
     */
    private final List<Effect> effects = new ArrayList<Effect>();

    /** Arguments: Bitmaps (textures), then an int mode (not a uniform), then PointF, float[] or float values. */
    public void addFilter(FilterType type, Object... args) {
        effects.add(new Effect(type, args));
    }

    public void setBlend(BlendMode mode, Bitmap bitmap) {
        addFilter(FilterType.valueOf(mode.name()), bitmap);
    }

    /** The declarations and body pieces of an effect. */
    private static String[] pieces(FilterType type) {
        switch (type) {
            case LOOKUP: return new String[]{ulDeShader, ulMainShader};
            case EXPOSURE: return new String[]{exposureDeShader, exposureMainShader};
            case VIGNETTE: return new String[]{vignetteDeShader, vignetteMainShader};
            case NORMALBLEND: return new String[]{bnDeShader, bnMainShader};
            case LIGHTENBLEND: return new String[]{blDeShader, blMainShader};
            case OVERAYBLEND: return new String[]{boDeShader, boMainShader};
            case MULTIPLYBLEND: return new String[]{bmDeShader, bmMainShader};
            case SOFTLIGHTBLEND: return new String[]{bslDeShader, bslMainShader};
            case SCREENBLEND: return new String[]{bsDeShader, bsMainShader};
            case HARDBLEND: return new String[]{bhDeShader, bhMainShader};
            case STRETCHDISTORTION: return new String[]{sdDeShader, sdMainShader};
            case SKETCH: return new String[]{ksDeShader, ksMainShader};
            case CROSSHATCH: return new String[]{csDeShader, csMainShader};
            // These three effects declare nothing of their own and add only a body piece.
            case GRAYSCALE: return new String[]{"", sgMainShader};
            case CGACOLORSPACE: return new String[]{"", sccMainShader};
            case INVERT: return new String[]{"", invertMainShader};
            case SATURATION: return new String[]{saturationDeShader, saturationMainShader};
            // Reached for PIXELLATE.
            default: return new String[]{ipDeShader, ipMainShader};
        }
    }

    /** null (no program) while a piece is missing. */
    @Override
    protected String getVertexSource() {
        if (deVertexShader == null || mainStartVertexShader == null || mainEndVertexShader == null) {
            return null;
        }
        return deVertexShader + mainStartVertexShader + mainEndVertexShader;
    }

    @Override
    protected String getFragmentSource() {
        // GlProgram.init then leaves the program at 0, so draw returns at once; a missing piece of
        // any added effect has the same result.
        if (deFragmentShader == null || mainStartFragmentShader == null || mainEndFragmentShader == null) {
            return null;
        }
        // With EXPOSURE then INVERT added, the source is deFragmentShader, exposureDeShader, "",
        // mainStartFragmentShader, exposureMainShader, invertMainShader, mainEndFragmentShader; a
        // type added twice appends its declarations twice too.
        StringBuilder declarations = new StringBuilder(deFragmentShader);
        StringBuilder body = new StringBuilder(mainStartFragmentShader);
        for (Effect effect : effects) {
            String[] pieces = pieces(effect.type);
            if (pieces[0] == null || pieces[1] == null) {
                return null;
            }
            declarations.append(pieces[0]);
            body.append(pieces[1]);
        }
        return declarations.append(body).append(mainEndFragmentShader).toString();
    }

    @Override
    public void init() {
        super.init();
        for (Effect effect : effects) {
            for (int i = 0; i < effect.args.length; i++) {
                // A recycled Bitmap gets no texture, and its slot stays 0.
                if (effect.args[i] instanceof Bitmap && !((Bitmap) effect.args[i]).isRecycled()) {
                    effect.textures[i] = ImageNativeLibrary.glTexImage2D((Bitmap) effect.args[i], -1);
                }
            }
        }
    }

    @Override
    protected void onDraw() {
        // Unit 0 holds the input image, bound by GlProgram.draw before onDraw, so effect textures
        // start at 1 and keep counting across effects: two blend Bitmaps take units 1 and 2.
        int unit = 1;
        for (Effect effect : effects) {
            String[] uniforms = effect.type.uniforms;
            int next = 0;
            // Arguments of other types, such as the int mode, consume no name. The loop stops once
            // every name is used, so surplus arguments are ignored.
            for (int i = 0; i < effect.args.length && next < uniforms.length; i++) {
                Object arg = effect.args[i];
                if (arg instanceof Bitmap) {
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, effect.textures[i]);
                    GLES20.glUniform1i(location(uniforms[next++]), unit++);
                } else if (arg instanceof PointF) {
                    GLES20.glUniform2f(location(uniforms[next++]), ((PointF) arg).x, ((PointF) arg).y);
                } else if (arg instanceof float[]) {
                    // Each value takes the next name, so the array must not hold more values than
                    // names remain. VIGNETTE with PointF(0.5,0.5) and {1,0,0} fills vignetteCenter
                    // and the three colour channels, leaving next at 4.
                    for (float value : (float[]) arg) {
                        GLES20.glUniform1f(location(uniforms[next++]), value);
                    }
                } else if (arg instanceof Float) {
                    GLES20.glUniform1f(location(uniforms[next++]), (Float) arg);
                }
            }
            // Names not given an argument get their default; continuing the VIGNETTE case,
            // vignetteStart becomes 0.3 and vignetteEnd 0.75.
            for (; next < uniforms.length; next++) {
                String[] nameAndDefault = uniforms[next].split(":");
                // SKETCH derives texel sizes from the pass size: at 720x1280 they are 1/720 and
                // 1/1280.
                if (effect.type == FilterType.SKETCH) {
                    setFloat(nameAndDefault[0], next == 0 ? 1f / width : 1f / height);
                } else if (effect.type == FilterType.STRETCHDISTORTION && next == 0) {
                    GLES20.glUniform2f(location(nameAndDefault[0]), 0.5f, 0.5f);
                } else if (nameAndDefault.length > 1) {
                    setFloat(nameAndDefault[0], Float.parseFloat(nameAndDefault[1]));
                }
            }
        }
        // GlProgram.draw unbinds its texture on the active unit after drawing, so unit 0 is made
        // active again for that unbind to reach the input image.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }

    private int location(String uniform) {
        // Drops the ":default" suffix, since names reach here with it.
        return GLES20.glGetUniformLocation(program, uniform.split(":")[0]);
    }

    @Override
    public void release() {
        super.release();
        for (Effect effect : effects) {
            for (int i = 0; i < effect.textures.length; i++) {
                // Zeroing each slot keeps a second release from deleting the same name again.
                if (effect.textures[i] != 0) {
                    GLES20.glDeleteTextures(1, effect.textures, i);
                    effect.textures[i] = 0;
                }
            }
        }
    }
}
