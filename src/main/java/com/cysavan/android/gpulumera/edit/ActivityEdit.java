/*
 * Edits one photo. loadPhoto decodes the intent's Uri into AppConfig.resultBitmap, and preview()
 * scales that bitmap into the area above the bottom menu for the GL view. showMenu keeps one of
 * the four panels visible. The filter strip sets filterShader and the decoration fragment sets
 * effectGroup; showShaders combines both on screen, and save renders the two in the same order at
 * full size. A beauty tool is a view added to toolLayer and driven by the slider. saveTool or
 * closeTool ends it, and the photo is then previewed again from the working bitmap. On success
 * save writes a JPEG and finishes the screen.
 */
package com.cysavan.android.gpulumera.edit;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.AppConfig;
import com.cysavan.android.gpulumera.edit.beauty.BeautyCallback;
import com.cysavan.android.gpulumera.edit.beauty.BeautyListener;
import com.cysavan.android.gpulumera.edit.effect.EffectFragment;
import com.cysavan.android.gpulumera.ui.BulgeEyeView;
import com.cysavan.android.gpulumera.ui.DarkCircleView;
import com.cysavan.android.gpulumera.ui.EditDrawView;
import com.cysavan.android.gpulumera.ui.FaceLiftView;
import com.cysavan.android.gpulumera.ui.LegView;
import com.cysavan.android.gpulumera.ui.MosaicImageView;
import com.cysavan.android.gpulumera.ui.NoseLiftView;
import com.cysavan.android.gpulumera.ui.PelvisView;
import com.cysavan.android.gpulumera.ui.SmileView;
import com.cysavan.android.gpulumera.ui.SpringImageView;
import com.cysavan.android.gpulumera.ui.TiltView;
import com.cysavan.android.gpulumera.ui.WaistView;
import com.elvaren.android.engine.filter.Filter;
import com.elvaren.android.engine.filter.FilterChain;
import com.elvaren.android.engine.filter.GlProgram;
import com.elvaren.android.filter.manager.FilterManager;
import com.elvaren.android.filter.model.FilterVo;
import com.elvaren.android.filter.ui.FilterAdapter;
import com.elvaren.android.filter.ui.FilterPagerAdapter;
import com.elvaren.android.engine.ogles.BitmapInput;
import com.elvaren.android.engine.ogles.EglOffscreenRenderer;
import com.elvaren.android.engine.view.GLTextureBase;
import com.elvaren.base.BaseActivity;
import com.elvaren.base.display.DisplayHelper;
import com.elvaren.base.fragment.LayoutSizes;
import com.elvaren.base.helper.log.Logger;
import com.elvaren.base.tint.TintManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The photo editor: shows the image of the intent's Uri through the engine and offers, from its bottom menu,
 * the filter strip, the decoration panel, the face menu of the beauty tools and save. The working bitmap is
 * AppConfig.resultBitmap; the extra nav_target ("menu[ tool]") opens a menu at start.
 */
public class ActivityEdit extends BaseActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, EffectFragment.EffectCallback {
    /**
     * Its value is the menu name, optionally followed by a space and a second word, which is read
     * by navigate.
     */
    public static final String EXTRA_NAV_TARGET = "nav_target";
    /** The caller asked for the result: save hands it the saved file's Uri. */
    public static final String EXTRA_RETURN_RESULT = "return_result";
    /**
     * A cap on the long side of the working bitmap; loadPhoto halves the sample size until the
     * decoded image fits under it.
     */
    private static final int MAX_SIZE = 2048;

    private GLTextureBase photoView;
    private FrameLayout toolLayer;
    private View bottomMenu, faceMenu, toolBar;
    private ViewPager filterStrip;
    private SeekBar slider;
    private ProgressBar progress;
    /**
     * The beauty view now open, or null. onProgressChanged, undoRedo and saveTool choose what to
     * do by its type.
     */
    private View tool;
    /** Taller's last stretch that fitted, since the last one kept. */
    private int springFitted;
    /**
     * Null when no effect is applied. save and showShaders then use only the filter.
     */
    Filter effectGroup;
    private EffectFragment effectFragment;
    /**
     * Every beauty tool gets this one callback, which has no overrides.
     */
    private final BeautyCallback beautyCallback = new BeautyCallback() {
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);
        // Set before the first call to preview(), which subtracts this height from the screen.
        AppConfig.bottomMenuHeight = getResources().getDimensionPixelSize(R.dimen.edit_bottom_menu_height);
        photoView = (GLTextureBase) findViewById(R.id.gl_edit_photo);
        toolLayer = (FrameLayout) findViewById(R.id.ly_edit_tool);
        bottomMenu = findViewById(R.id.ly_edit_menu);
        faceMenu = findViewById(R.id.ly_face_menu);
        toolBar = findViewById(R.id.ly_tool_bar);
        filterStrip = (ViewPager) findViewById(R.id.vp_edit_filter);
        slider = (SeekBar) findViewById(R.id.sb_tool);
        progress = (ProgressBar) findViewById(R.id.pb_tool);
        slider.setOnSeekBarChangeListener(this);
        // One listener serves all these buttons; onClick tells them apart by view id.
        for (int id : new int[]{R.id.btn_edit_filter, R.id.btn_edit_decoration, R.id.btn_edit_face, R.id.btn_edit_save,
                R.id.btn_tool_undo, R.id.btn_tool_redo, R.id.btn_tool_save, R.id.btn_tool_cancel}) {
            findViewById(id).setOnClickListener(this);
        }
        LinearLayout faceTools = (LinearLayout) findViewById(R.id.ly_face_tools);
        String[] names = getResources().getStringArray(R.array.face_tools);
        // Each face button is tagged with its index in face_tools, and openTool maps that index to
        // a tool. The array's order must match the cases of the switch in openTool.
        for (int i = 0; i < names.length; i++) {
            Button button = new Button(this);
            button.setText(names[i]);
            button.setTag(i);
            button.setOnClickListener(this);
            faceTools.addView(button);
        }
        // If the photo cannot be read the screen closes before anything is shown.
        if (!loadPhoto(getIntent().getData())) {
            finish();
            return;
        }
        photoView.setImage(preview());
        String target = getIntent().getStringExtra(EXTRA_NAV_TARGET);
        if (target != null) {
            // For example, "nav_filter sepia" splits into ["nav_filter", "sepia"]; only the first
            // word is read here.
            navigate(target.split(" "));
        }
    }

    /** The working bitmap: the image at most MAX_SIZE pixels on its long side, mutable. */
    private boolean loadPhoto(Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the image size, without decoding pixels.
            options.inJustDecodeBounds = true;
            InputStream in = getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            // For a 4000x3000 image: 4000 / 1 > 2048, so the sample size becomes 2; 4000 / 2 =
            // 2000 fits, and the image decodes at 2000x1500.
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIZE) {
                options.inSampleSize *= 2;
            }
            in = getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            // A mutable ARGB_8888 copy, so that the tools and the renders can work on it.
            AppConfig.resultBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            return true;
        } catch (Exception e) {
            Logger.e("loadPhoto " + uri + " : " + e);
            return false;
        }
    }

    /** The working bitmap fitted into the area above the bottom menu. */
    private Bitmap preview() {
        Bitmap b = AppConfig.resultBitmap;
        // The smaller of the two ratios, so the whole image fits. On a 1080x1920 screen with a
        // 240-pixel menu the area is 1080x1680. A 2000x1500 bitmap gives min(0.54, 1.12) = 0.54,
        // so 1080x810.
        float scale = Math.min((float) AppConfig.screenSize.x / b.getWidth(), (float) (AppConfig.screenSize.y - AppConfig.bottomMenuHeight) / b.getHeight());
        // Each side stays at least 1 pixel, because createScaledBitmap needs positive sizes.
        return Bitmap.createScaledBitmap(b, Math.max(1, Math.round(b.getWidth() * scale)), Math.max(1, Math.round(b.getHeight() * scale)), true);
    }

    /** Opens the menu of a nav target: nav_face_edit, nav_decoration [tab], nav_filter [tool]; nav_default_edit is home. */
    void navigate(String[] target) {
        // Any other first word, nav_default_edit included, leaves the bottom menu as laid out.
        if ("nav_decoration".equals(target[0])) {
            openDecoration();
        } else if ("nav_face_edit".equals(target[0])) {
            showMenu(faceMenu);
        } else if ("nav_filter".equals(target[0])) {
            openFilterStrip();
        }
    }

    private void showMenu(View menu) {
        // Only the given view is shown. With null, all four panels are hidden, which
        // openDecoration uses.
        for (View v : new View[]{bottomMenu, faceMenu, toolBar, filterStrip}) {
            v.setVisibility(v == menu ? View.VISIBLE : View.GONE);
        }
    }

    // ----- the filter strip (the filter part's classic, selfie and unique pages): a tap filters the photo

    private FilterManager filterManager;
    Filter filterShader;

    void openFilterStrip() {
        showMenu(filterStrip);
        // The pages are built on the first call only; later calls just show the strip.
        if (filterManager != null) {
            return;
        }
        filterManager = FilterManager.getInstance(this);
        ArrayList<FilterAdapter> pages = new ArrayList<>();
        // One page for each of the filter categories 0, 1 and 2, in that order.
        for (final int category : new int[]{0, 1, 2}) {
            FilterAdapter page = new FilterAdapter(filterManager, DisplayHelper.getInstance(this), category, false);
            page.setClickListener(new FilterAdapter.FilterItemListener() {
                @Override
                public void onItemClick(View view, int position) {
                    FilterVo filter = (FilterVo) filterManager.getFilterList(category).getItems().get(position);
                    // A locked filter opens the download popup instead of being applied.
                    if (filter.isLocked()) {
                        filterManager.showDownloadPopup(ActivityEdit.this, filter, 0);
                    } else {
                        // The engine's FilterManager, not the filter part's, builds the shader on
                        // a new FilterChain. Each tap replaces the filter applied before.
                        filterShader = com.elvaren.android.engine.filter.FilterManager.getInstance()
                                .applyFilter(ActivityEdit.this, filter.getCategory(), filter.getId(), new FilterChain(), false);
                        showShaders();
                    }
                }

                @Override
                public FilterVo getFilterAt(View view, int position) {
                    return null;
                }

                @Override
                public void onItemSelected(Integer item) {
                    // A selection takes the same path as a tap, with no view.
                    onItemClick(null, item);
                }

                @Override
                public boolean canSelect() {
                    return false;
                }
            });
            pages.add(page);
        }
        // Keeps every page alive so the strip does not rebuild pages while swiping.
        filterStrip.setOffscreenPageLimit(pages.size());
        filterStrip.setAdapter(new FilterPagerAdapter(this, pages, new RecyclerView.OnScrollListener() {
        }));
    }

    /** The decoration panel (stickers, light effects, frames), opening on its light tab. */
    void openDecoration() {
        // Hides all four panels while the decoration panel is open.
        showMenu(null);
        // The fragment is made once; later opens only show it again.
        if (effectFragment != null) {
            getSupportFragmentManager().beginTransaction().show(effectFragment).commitNow();
            return;
        }
        // A bottomHeight of zero means LayoutSizes is not set up yet, so it is filled from these
        // dimens.
        if (LayoutSizes.bottomHeight == 0) {
            DisplayHelper.getInstance(this).configureDefaultSizes(R.dimen.di_12, R.dimen.di_10, R.drawable.pic_btn_w, R.dimen.di_btn_camera_circle_size);
        }
        effectFragment = new EffectFragment();
        // The same area that preview() fits the photo into.
        effectFragment.setPreviewSize(AppConfig.screenSize.x, AppConfig.screenSize.y - AppConfig.bottomMenuHeight);
        effectFragment.setEffectCallback(this);
        effectFragment.setTintManager(new TintManager(this));
        // commitNow lets isDecorationShown and handleBackPress see the fragment at once.
        getSupportFragmentManager().beginTransaction().add(R.id.ly_edit_effect, effectFragment).commitNow();
    }

    private boolean isDecorationShown() {
        return effectFragment != null && !effectFragment.isHidden();
    }

    @Override
    public void applyEffectGroup(Filter group) {
        // A group without passes is no effect: the photo shows and saves through its filter alone.
        effectGroup = group.size() > 0 ? group : null;
        showShaders();
    }

    /** The photo shows what save renders: the filter's passes, then the effect's (a plain pass without either). */
    private void showShaders() {
        // The filter comes before the effect, in the same order that save renders them.
        Filter shown = new Filter();
        for (Filter f : new Filter[]{filterShader, effectGroup}) {
            if (f != null) {
                shown.add(f);
            }
        }
        // With neither a filter nor an effect, a plain GlProgram pass still draws the photo.
        photoView.setShader(shown.size() > 0 ? shown : new Filter(new GlProgram()));
    }

    @Override
    public void setBottomVisible(boolean visible) {
    }

    @Override
    public boolean isEffectReady() {
        return AppConfig.resultBitmap != null;
    }

    /** The layer positions of the light and the frame in the photo's effects: both kept, the frame drawn first. */
    @Override
    public int getLightIndex() {
        return 0;
    }

    @Override
    public int getFrameIndex() {
        return 1;
    }

    @Override
    public void onClick(View v) {
        // The menu and tool-bar buttons are matched by id first. The face buttons, created without
        // an id, reach the last branch by their Integer tag.
        int id = v.getId();
        if (id == R.id.btn_edit_face) {
            showMenu(faceMenu);
        } else if (id == R.id.btn_edit_decoration) {
            openDecoration();
        } else if (id == R.id.btn_edit_filter) {
            openFilterStrip();
        } else if (id == R.id.btn_edit_save) {
            save();
        } else if (id == R.id.btn_tool_undo || id == R.id.btn_tool_redo) {
            undoRedo(id == R.id.btn_tool_undo);
        } else if (id == R.id.btn_tool_save) {
            saveTool();
        } else if (id == R.id.btn_tool_cancel) {
            closeTool();
        } else if (v.getTag() instanceof Integer) {
            openTool((Integer) v.getTag());
        }
    }

    /** Opens beauty tool i of the face menu on the working bitmap's preview. */
    void openTool(int i) {
        // Each tool gets a new preview of the current working bitmap, at the size the photo view
        // shows it.
        Bitmap preview = preview();
        int[] size = {preview.getWidth(), preview.getHeight()};
        int[] full = {AppConfig.resultBitmap.getWidth(), AppConfig.resultBitmap.getHeight()};
        // The slider starts at 0 for each tool; dark circles gets that value as its first
        // progress.
        slider.setProgress(0);
        switch (i) {
            case 0: tool = new BulgeEyeView(this, preview, size, progress, beautyCallback); break;
            case 1:
                DarkCircleView circles = new DarkCircleView(this, preview, size, progress, beautyCallback);
                circles.setProgress(slider.getProgress());
                tool = circles;
                break;
            case 2:
                EditDrawView draw = new EditDrawView(this);
                // setMode centres the image area in the view's size, known once laid out
                draw.post(new Runnable() {
                    @Override
                    public void run() {
                        draw.setMode(EditDrawView.EditMode.SMOOTHSKIN, AppConfig.resultBitmap, size[0], size[1], beautyCallback);
                    }
                });
                tool = draw;
                break;
            case 3:
                FaceLiftView lift = new FaceLiftView(this, progress, beautyCallback);
                lift.setActivity(this);
                lift.setData(preview, size, 20, progress, false, beautyCallback);
                tool = lift;
                break;
            case 4:
                LegView leg = new LegView(this, preview, full, size, 20, progress, beautyCallback);
                leg.setActivity(this);
                tool = leg;
                break;
            case 5:
                MosaicImageView mosaic = new MosaicImageView(this);
                mosaic.setData(preview, size, progress, beautyCallback, null);
                tool = mosaic;
                break;
            case 6: tool = new NoseLiftView(this, preview, size, 20, progress, beautyCallback); break;
            case 7: tool = new PelvisView(this, preview, size, 20, beautyCallback); break;
            case 8:
                SmileView smile = new SmileView(this, preview, size, 20, progress, beautyCallback);
                smile.setActivity(this);
                tool = smile;
                break;
            case 9:
                // Taller works on the full working bitmap, not on the preview.
                SpringImageView spring = new SpringImageView(this, AppConfig.resultBitmap, 0, size, 0, 0x8000ff00, progress, beautyCallback);
                // the band's rows come from the view's height, known once laid out
                spring.post(new Runnable() {
                    @Override
                    public void run() {
                        spring.setPosition(spring.getHeight() / 3, spring.getHeight() * 2 / 3, 0);
                    }
                });
                tool = spring;
                break;
            case 10: tool = new TiltView(this, preview, size, progress, 2); break;
            // Any index above 10 opens the waist tool.
            default: tool = new WaistView(this, preview, size, 20, beautyCallback); break;
        }
        // Each tool spans the area above the menu, where it places its marks, and shows the preview (size) centred in it at
        // its own pixels, over the photo. Dark circles, which draws itself into its preview for undo, has the preview's size;
        // Taller, which centres its photo in the preview's width, has that width.
        boolean circles = tool instanceof DarkCircleView, narrow = circles || tool instanceof SpringImageView;
        // With the 1080x810 preview, dark circles gets a 1080x810 view and Taller a 1080-wide view
        // that fills the height. The other tools fill the whole layer.
        toolLayer.addView(tool, new FrameLayout.LayoutParams(narrow ? size[0] : ViewGroup.LayoutParams.MATCH_PARENT,
                circles ? size[1] : ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // The layer is made visible here and hidden again in closeTool.
        toolLayer.setVisibility(View.VISIBLE);
        showMenu(toolBar);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int p, boolean fromUser) {
        // The slider value p is mapped for each tool. Bulge gets 5p, smooth skin p/4 and mosaic
        // bubbles p+12, and Taller stretches by 3p rows. Tilt gets p-10, so p=10 gives 0 and p=0
        // gives -10.
        if (tool instanceof BulgeEyeView) ((BulgeEyeView) tool).processBulgeEye(p * 5);
        else if (tool instanceof DarkCircleView) ((DarkCircleView) tool).setProgress(p);
        else if (tool instanceof EditDrawView) ((EditDrawView) tool).setSmoothSkinLevel(p / 4);
        else if (tool instanceof FaceLiftView) ((FaceLiftView) tool).setProgress(p);
        else if (tool instanceof LegView) ((LegView) tool).setProgress(p);
        else if (tool instanceof MosaicImageView) ((MosaicImageView) tool).setBubbleSize(p + 12);
        else if (tool instanceof NoseLiftView) ((NoseLiftView) tool).setProgress(p);
        else if (tool instanceof PelvisView) ((PelvisView) tool).setProgress(p);
        else if (tool instanceof SmileView) ((SmileView) tool).setProgress(p);
        else if (tool instanceof SpringImageView) stretch((SpringImageView) tool, p * 3);
        else if (tool instanceof TiltView) ((TiltView) tool).setProgress(p - 10);
        else if (tool instanceof WaistView) ((WaistView) tool).setProgress(p);
    }

    /** Taller stretches by the slider; past the view's height the tool throws ("size max"), and the last stretch that fitted stays. */
    private void stretch(SpringImageView spring, int rows) {
        try {
            // For example, p=40 asks for 120 rows. If that throws, the last fitting row count is
            // applied again.
            spring.initSpring(rows);
            springFitted = rows;
        } catch (Exception e) {
            spring.initSpring(springFitted);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /** A stretch is kept (and goes into the history) when the finger leaves the slider. */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (tool instanceof SpringImageView) {
            // The band is reset to the middle third of the area above the menu.
            int h = AppConfig.screenSize.y - AppConfig.bottomMenuHeight;
            ((SpringImageView) tool).processSpring(false, true);
            ((SpringImageView) tool).setMoving(false, h / 3, h * 2 / 3, true);
            // After a stretch is kept, the next one starts from zero on the stretched image, with
            // the slider back at 0.
            springFitted = 0;
            seekBar.setProgress(0);
        }
    }

    private void undoRedo(boolean undo) {
        // Only dark circles, face lift, mosaic and Taller react to undo and redo; with any other
        // tool both buttons do nothing.
        if (tool instanceof DarkCircleView) {
            if (undo) ((DarkCircleView) tool).undo(); else ((DarkCircleView) tool).redo();
        } else if (tool instanceof FaceLiftView) {
            if (undo) ((FaceLiftView) tool).undo(); else ((FaceLiftView) tool).redo();
        } else if (tool instanceof MosaicImageView) {
            if (undo) ((MosaicImageView) tool).undo(); else ((MosaicImageView) tool).redo();
        } else if (tool instanceof SpringImageView) {
            if (undo) ((SpringImageView) tool).undo(); else ((SpringImageView) tool).redo();
        }
    }

    /** The open tool's edit goes into the working bitmap, and the photo shows it. */
    void saveTool() {
        // Mosaic saves through a listener, so the tool closes only when onSaveComplete is called.
        if (tool instanceof MosaicImageView) {
            ((MosaicImageView) tool).saveBitmap(new BeautyListener.SaveCompleteListener() {
                @Override
                public void onSaveComplete(Bitmap bitmap) {
                    closeTool();
                }
            });
            return;
        }
        // Leg and Taller return a new bitmap that replaces the working one. The return values of
        // the other save calls are not used here.
        if (tool instanceof BulgeEyeView) ((BulgeEyeView) tool).saveBitmap();
        else if (tool instanceof DarkCircleView) ((DarkCircleView) tool).saveBitmap();
        else if (tool instanceof EditDrawView) ((EditDrawView) tool).drawToOrigin();
        else if (tool instanceof FaceLiftView) ((FaceLiftView) tool).saveBitmap();
        else if (tool instanceof LegView) AppConfig.resultBitmap = ((LegView) tool).saveBitmap();
        else if (tool instanceof NoseLiftView) ((NoseLiftView) tool).saveBitmap();
        else if (tool instanceof PelvisView) ((PelvisView) tool).saveBitmap();
        else if (tool instanceof SmileView) ((SmileView) tool).saveBitmap();
        else if (tool instanceof SpringImageView) AppConfig.resultBitmap = ((SpringImageView) tool).saveBitmap();
        else if (tool instanceof TiltView) ((TiltView) tool).saveBitmap();
        else if (tool instanceof WaistView) ((WaistView) tool).saveBitmap();
        // closeTool then previews the working bitmap again, so the saved edit shows.
        closeTool();
    }

    void closeTool() {
        // Removing the views drops the tool, and the slider and undo buttons stop reaching it once
        // tool is null.
        toolLayer.removeAllViews();
        toolLayer.setVisibility(View.GONE);
        tool = null;
        photoView.setImage(preview());
        showMenu(bottomMenu);
    }

    @Override
    public boolean handleBackPress() {
        // Back first closes an open tool without saving it, then goes to the decoration panel,
        // then to other menus.
        if (tool != null) {
            closeTool();
            return true;
        }
        if (isDecorationShown()) {
            // The fragment first handles Back itself. Only when it does not is the fragment hidden
            // and the bottom menu shown.
            if (!effectFragment.handleBackPressed()) {
                getSupportFragmentManager().beginTransaction().hide(effectFragment).commitNow();
                showMenu(bottomMenu);
            }
            return true;
        }
        // When the filter strip, the face menu or the tool bar is showing, Back returns to the
        // bottom menu.
        if (bottomMenu.getVisibility() != View.VISIBLE) {
            showMenu(bottomMenu);
            return true;
        }
        return false;
    }

    /**
     * The edited photo: the working bitmap through the applied filter and effects at full size, written as a new JPEG to
     * the save folder; handed back to the caller when asked.
     */
    File save() {
        // Passes the photo's rectangle within the preview area. With the 1080x810 preview in a
        // 1080x1680 area, that is left 0, top 435 and bottom 1245.
        if (effectFragment != null) {
            Bitmap preview = preview();
            int left = (AppConfig.screenSize.x - preview.getWidth()) / 2, top = (AppConfig.screenSize.y - AppConfig.bottomMenuHeight - preview.getHeight()) / 2;
            effectFragment.captureStickerBitmap(left, top, top + preview.getHeight());
        }
        // Filter first, then effect, in the same order showShaders uses on screen.
        Bitmap result = filterShader != null ? render(AppConfig.resultBitmap, filterShader) : AppConfig.resultBitmap;
        result = effectGroup != null ? render(result, effectGroup) : result;
        File folder = AppConfig.saveFolder(this);
        // Creates the folder when the chosen name does not exist yet.
        folder.mkdirs();
        // The file name comes from the current time in milliseconds, so each save gets a new file.
        File file = new File(folder, "IMG_" + System.currentTimeMillis() + ".jpg");
        try {
            OutputStream out = new FileOutputStream(file);
            result.compress(Bitmap.CompressFormat.JPEG, 95, out);
            out.close();
        } catch (Exception e) {
            Logger.e("save " + file + " : " + e);
            // If writing fails, null is returned and the editor stays open.
            return null;
        }
        // The media scan adds the new file to the media store, so galleries list it.
        MediaScannerConnection.scanFile(this, new String[]{file.getPath()}, null, null);
        if (getIntent().getBooleanExtra(EXTRA_RETURN_RESULT, false)) {
            // The caller receives a file Uri of the saved JPEG only when it asked with
            // EXTRA_RETURN_RESULT.
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        }
        // The editor closes after each successful save.
        finish();
        return file;
    }

    /** The bitmap drawn through the filter off screen, at its own size. */
    private static Bitmap render(Bitmap bitmap, final Filter filter) {
        final BitmapInput input = new BitmapInput(bitmap, false);
        final int w = bitmap.getWidth(), h = bitmap.getHeight();
        // The offscreen surface has the bitmap's size, so the result keeps the input's resolution.
        EglOffscreenRenderer renderer = new EglOffscreenRenderer(w, h);
        renderer.setRenderer(new android.opengl.GLSurfaceView.Renderer() {
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            }

            public void onSurfaceChanged(GL10 gl, int width, int height) {
            }

            // The input is processed before the filter is set up and drawn on it; drawFrame below
            // draws this one frame.
            public void onDrawFrame(GL10 gl) {
                input.process();
                filter.init();
                filter.setSize(w, h);
                filter.draw(input.getOutputTexture(), 0, null, null);
            }
        });
        renderer.drawFrame();
        // The pixels are read back before the renderer is released.
        Bitmap result = renderer.getBitmap();
        renderer.release();
        return result;
    }

    @Override
    protected void onDestroy() {
        // Releases the GL photo view before the activity is torn down.
        photoView.release();
        super.onDestroy();
    }
}
