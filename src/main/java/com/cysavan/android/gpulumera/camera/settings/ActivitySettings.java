/*
 * Builds the settings screen as a list of five rows, each under its own section header. A tap
 * reaches onClick through the row's tag, the row's title string id, and onClick picks the action.
 * The FAQ row swaps the list's adapter. The save-folder row opens a MkdirDialog, whose
 * confirmPathName stores the new name and refreshes that row. The filter and sticker rows add a
 * panel fragment over the whole content view. While such a panel is open its field is non-null, so
 * handleBackPress sends Back to the open panel first, then to the FAQ list, and only after that
 * reports Back as not handled.
 */
package com.cysavan.android.gpulumera.camera.settings;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.AppConfig;
import com.cysavan.android.gpulumera.ui.CustomSendMailDialog;
import com.elvaren.android.filter.manager.FilterManager;
import com.elvaren.android.filter.ui.FilterSettingFragment;
import com.elvaren.android.sticker.ad.StickerLoader;
import com.elvaren.android.sticker.adapter.StickerSettingFragment;
import com.elvaren.base.BaseActivity;
import com.elvaren.base.display.DisplayHelper;
import com.elvaren.base.fragment.LayoutSizes;
import com.elvaren.base.ui.flexibleadapter.FlexibleAdapter;
import com.elvaren.base.ui.flexibleadapter.items.BaseItem;
import com.elvaren.base.ui.flexibleadapter.items.IFlexible;
import com.elvaren.base.ui.flexibleadapter.items.ISectionable;
import com.elvaren.base.ui.flexibleadapter.items.SectionHeader;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings screen, opened from the camera: one section a setting (FAQ, save folder, feedback,
 * filter settings, sticker settings), each a HeaderItem over one row. The FAQ row shows the FAQ
 * list in the same RecyclerView; Back returns to the sections.
 */
public class ActivitySettings extends BaseActivity implements View.OnClickListener, MkdirDialog.PathConfirmListener {
    /**
     * Shows either adapter or a FaqAdapter; handleBackPress compares the current adapter with
     * adapter to tell which is on screen.
     */
    private RecyclerView listView;
    private FlexibleAdapter<IFlexible> adapter;
    /**
     * Kept so that confirmPathName can change this row's text after the folder changes.
     */
    private SettingItem folderItem;
    private MkdirDialog mkdirDialog;
    /**
     * Non-null only while the filter panel is open; onClosed clears it, so handleBackPress stops
     * routing Back there.
     */
    private FilterSettingFragment filterSettings;
    /**
     * Non-null only while the sticker panel is open; its close click removes the fragment and
     * clears this field.
     */
    private StickerSettingFragment stickerSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // The order of these rows is the order of the sections on screen.
        List<IFlexible> items = new ArrayList<>();
        items.add(new SettingItem(R.string.setting_faq, getString(R.string.setting_faq_open)));
        // Shows the whole path, DCIM followed by the folder name, not the name alone.
        items.add(folderItem = new SettingItem(R.string.setting_save_folder, AppConfig.saveFolder(this).getPath()));
        items.add(new SettingItem(R.string.setting_feedback, getString(R.string.setting_feedback_open)));
        items.add(new SettingItem(R.string.setting_filter, getString(R.string.setting_filter_open)));
        items.add(new SettingItem(R.string.setting_sticker, getString(R.string.setting_sticker_open)));
        adapter = new FlexibleAdapter<>(items, this);
        // Without this the HeaderItem of each row would not be drawn, and the list would show bare
        // rows.
        adapter.setDisplayHeaders(true);

        listView = (RecyclerView) findViewById(R.id.rv_settings);
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        // The tag is the title id that bindViewHolder put on the row, so these cases match the ids
        // given to the SettingItem constructors.
        switch ((Integer) v.getTag()) {
            case R.string.setting_faq:
                // The FAQ replaces the rows in the same RecyclerView instead of opening a new
                // screen; handleBackPress puts the rows back.
                listView.setAdapter(new FaqAdapter(this));
                break;
            case R.string.setting_save_folder:
                // A new dialog is made on each tap; the field is kept so that confirmPathName can
                // dismiss it.
                mkdirDialog = new MkdirDialog(this);
                mkdirDialog.setPathConfirmListener(this);
                mkdirDialog.show();
                break;
            case R.string.setting_feedback:
                openFeedback();
                break;
            case R.string.setting_filter:
                openFilterSettings();
                break;
            case R.string.setting_sticker:
                openStickerSettings();
                break;
        }
    }

    /** Opens the feedback form (ui.CustomSendMailDialog). */
    public void openFeedback() {
        new CustomSendMailDialog().show(getSupportFragmentManager(), "send_mail");
    }

    /** Opens the filter part's settings panel (filter.ui.FilterSettingFragment). */
    public void openFilterSettings() {
        filterSettings = new FilterSettingFragment();
        filterSettings.setFilterManager(FilterManager.getInstance(this));
        filterSettings.setCallback(new FilterSettingFragment.Callback() {
            @Override
            public void onClosed() {
                filterSettings = null;
            }
        });
        // Added over android.R.id.content, so the panel covers the whole screen.
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, filterSettings).commit();
    }

    /** Opens the sticker part's settings (the sticker packs shown). */
    public void openStickerSettings() {
        // Fills LayoutSizes from these dimens when it has not been measured yet, before the
        // sticker fragment is built.
        if (LayoutSizes.realSize == null) {
            DisplayHelper.getInstance(this).configureDefaultSizes(R.dimen.di_12, R.dimen.di_10, R.drawable.pic_btn_w, R.dimen.di_btn_camera_circle_size);
        }
        stickerSettings = new StickerSettingFragment();
        // the packs the camera's sticker panel shows: a pack hidden here is hidden there
        stickerSettings.setStickers(StickerLoader.displayStickers, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSupportFragmentManager().beginTransaction().remove(stickerSettings).commit();
                stickerSettings = null;
            }
        });
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, stickerSettings).commit();
    }

    @Override
    public void confirmPathName(String path) {
        // An empty name is refused: the dialog stays open until a name is typed or it is cancelled.
        if (path.isEmpty()) {
            return;
        }
        // The name is stored first because saveFolder reads it back; apply updates the in-memory
        // preferences at once, so the next two calls already see the new name.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(AppConfig.PREF_SAVE_FOLDER, path).apply();
        AppConfig.saveFolder(this).mkdirs();
        folderItem.text = AppConfig.saveFolder(this).getPath();
        // Rebinds the rows so that the folder row shows the new path.
        adapter.notifyDataSetChanged();
        mkdirDialog.dismiss();
    }

    @Override
    public boolean handleBackPress() {
        // Back goes first to an open filter panel, then to an open sticker panel, then to the FAQ
        // list.
        if (filterSettings != null) {
            return filterSettings.handleBackPress();
        }
        if (stickerSettings != null) {
            return stickerSettings.onBackPressed();
        }
        // The FAQ list is showing, so Back restores the setting rows instead of leaving the
        // screen.
        if (listView.getAdapter() != adapter) {
            listView.setAdapter(adapter);
            return true;
        }
        return false;
    }

    /** One row of a section; a tap reaches onClick with the section's title id as the tag. */
    private class SettingItem extends BaseItem<RecyclerView.ViewHolder> implements ISectionable<RecyclerView.ViewHolder> {
        /**
         * Used both as the header text and as the tag that onClick switches on.
         */
        private final int titleId;
        private String text;
        private SectionHeader header;

        SettingItem(int titleId, String text) {
            this.titleId = titleId;
            this.text = text;
            // Each row gets its own header, so each setting forms a section of one row.
            header = new HeaderItem(getString(titleId));
        }

        @Override
        public SectionHeader getHeader() {
            return header;
        }

        @Override
        public void setHeader(SectionHeader header) {
            this.header = header;
        }

        @Override
        public int getLayoutId() {
            return R.layout.line_setting_item;
        }

        @Override
        public RecyclerView.ViewHolder createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass holds the
            // inflated row.
            return new RecyclerView.ViewHolder(inflater.inflate(getLayoutId(), parent, false)) {
            };
        }

        @Override
        public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
            ((TextView) holder.itemView).setText(text);
            // The tag and the listener are set again on each bind because row views are reused
            // across positions.
            holder.itemView.setTag(titleId);
            holder.itemView.setOnClickListener(ActivitySettings.this);
        }
    }
}
