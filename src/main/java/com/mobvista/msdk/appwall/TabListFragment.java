/*
 * Shows one tab of an app wall as an Android fragment. The tab's campaigns come from the
 * CampaignDao cache or from CampaignLoader pages, and above them sits an optional header ad filled
 * from a queue of ad sources: the fragment's own loader, Facebook Audience Network, AdMob or
 * myTarget. Loading starts only once both onCreateView and setUserVisibleHint have run and no data
 * is loaded yet; the root layout then switches between a loading view, a retry view and the list.
 * Header sources are tried one at a time from one shared queue, and each third-party request is
 * guarded by an 8-second TimeoutRunnable that moves on to the next source. Every builder hands the
 * campaigns it puts on screen to eventCollector, and taps become EventRecords in eventCache, each
 * tagged with an area letter: A for the header ad, B for the grid, C for the compact row and D for
 * the list.
 */
package com.mobvista.msdk.appwall;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdScrollView;
import com.facebook.ads.NativeAdsManager;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.mobvista.msdk.appwall.adapter.WallAdapter;
import com.mobvista.msdk.appwall.loader.CampaignLoader;
import com.mobvista.msdk.appwall.model.WallSettings;
import com.mobvista.msdk.appwall.model.WallTabLabel;
import com.mobvista.msdk.appwall.model.WallUnit;
import com.mobvista.msdk.appwall.recycle.WallRecycler;
import com.mobvista.msdk.appwall.report.ImpressionReporter;
import com.mobvista.msdk.appwall.report.eventcache.EventCache;
import com.mobvista.msdk.appwall.report.eventcache.EventCacheCollector;
import com.mobvista.msdk.appwall.report.eventcache.EventRecord;
import com.mobvista.msdk.appwall.request.listener.CampaignLoadListener;
import com.mobvista.msdk.appwall.view.MVNativeAdScrollView;
import com.mobvista.msdk.appwall.view.StarLevelView;
import com.mobvista.msdk.appwall.view.ZoomTextView;
import com.mobvista.msdk.base.adapter.AdmobAdapter;
import com.mobvista.msdk.base.adapter.FacebookAdapter2;
import com.mobvista.msdk.base.adapter.MyTargetAdapter;
import com.mobvista.msdk.base.common.image.ImageLoadListener;
import com.mobvista.msdk.base.common.image.ImageLoader2;
import com.mobvista.msdk.base.common.report.ImpressionTracker;
import com.mobvista.msdk.base.core.SdkCore;
import com.mobvista.msdk.base.db.ActivityHelper;
import com.mobvista.msdk.base.db.CampaignDao;
import com.mobvista.msdk.base.entity.CampaignEx;
import com.mobvista.msdk.base.entity.CampaignUnit;
import com.mobvista.msdk.base.entity.PendingInstall;
import com.mobvista.msdk.base.fragment.BaseFragment;
import com.mobvista.msdk.base.utils.LogUtil;
import com.mobvista.msdk.base.utils.ResourceUtil;
import com.mobvista.msdk.base.utils.ViewUtil;
import com.mobvista.msdk.click.ClickHandler;
import com.mobvista.msdk.out.AdapterListener;
import com.mobvista.msdk.out.Campaign;
import com.mobvista.msdk.out.Frame;
import com.mobvista.msdk.setting.SdkConfig;
import com.mobvista.msdk.setting.SdkConfigs;
import com.mobvista.msdk.shell.MVActivity;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.json.JSONArray;

import ru.mail.android.mytarget.nativeads.NativePromoAd;

/**
 * Built once per tab with its caches, click handler, placement and unit. The fields below carry
 * load state between the lifecycle callbacks, the loader callbacks and the header ad-source chain.
 */
public final class TabListFragment extends BaseFragment {
    /**
     * Sends the impression URL of the first campaign shown. MVActivity.mIsReport lives on the
     * activity, so this happens at most once for all fragments of the same MVActivity.
     */
    public final ImpressionReporter reporter;
    /**
     * Receives every campaign a builder puts on screen, together with its tab, area letter and
     * unit or placement ID; the constructor also hands it to eventCacheBackup.
     */
    public EventCacheCollector eventCollector;
    public EventCache eventCacheBackup;
    /**
     * Gets one EventRecord per tap through logCampaignEvent.
     */
    public EventCache eventCache;
    private Context context;
    /**
     * Every CampaignLoader started here, kept so onDestroy can cancel them. It is set to null
     * there, and loaders started after that are no longer tracked.
     */
    private List<CampaignLoader> loaders;
    private String placementId;
    /**
     * Guards loadWhenVisible. It becomes true once the tab has data from the cache or from a
     * response, and goes back to false after an empty first response so the retry button can load
     * again.
     */
    private boolean dataLoaded;
    /**
     * Both this flag and viewCreated must be true before loadWhenVisible does anything.
     * setUserVisibleHint and onCreateView can arrive in either order, and whichever comes second
     * starts the load.
     */
    private boolean visible;
    private boolean viewCreated;
    /**
     * Set in onDestroy and checked by loader callbacks, which can still arrive after the views are
     * gone.
     */
    boolean destroyed;
    /**
     * Created once in onCreateView and reused. It shows the loading view, the retry view or the
     * list, and each show method clears it before adding its own view.
     */
    private RelativeLayout rootLayout;
    /**
     * Null until setupListView first runs; its footer triggers the requests for further pages.
     */
    private BottomRefreshListView listView;
    private WallAdapter adapter;
    /**
     * Set by the list footer before a page request. It decides whether an empty or failed result
     * only shows a toast or replaces the whole list with the retry view.
     */
    private boolean loadingMore;
    private boolean zoomEnabled;
    private Handler handler;
    /**
     * 8 dp in pixels, used for the root padding and to narrow the header banners; for example, it
     * is 24 px at density 3.
     */
    private int padding;
    /**
     * Backing list of the adapter. It stays null until the first setupListView and is appended to
     * by each later page.
     */
    private List<CampaignEx> campaigns;
    /**
     * In the page callback, values 1 and 2 both pre-click campaigns flagged isPreClick; in
     * loadWhenVisible only 1 does.
     */
    private int clickMode;
    private boolean firstLoad;
    /**
     * Created lazily by registerAdView the first time an own header campaign has an impression
     * URL.
     */
    ImpressionTracker impressionTracker;
    // ad container view at the top of whole list view
    private LinearLayout adContainer;
    private boolean feedShown;
    /**
     * Created on first use by showAdmobAd and reused for later AdMob ads of the same kind,
     * together with contentAdView.
     */
    private NativeAppInstallAdView appInstallAdView;
    private NativeContentAdView contentAdView;
    private MVNativeAdScrollView adScrollView;
    /**
     * Replaced on every showFeedAd call. Callers read it right after that call to get the card
     * that was just built.
     */
    private LinearLayout feedLayout;
    private WallUnit wallUnit;
    /**
     * Both this field and expectedTab are set only in the constructor, to 2 for a non-zero unit
     * type and to 0 otherwise. Loader callbacks apply results only while the two match, and
     * currentTab is also sent as the tab in page requests.
     */
    private int currentTab;
    private int expectedTab;
    /**
     * True when the unit carries WallSettings; only then is a header ad requested.
     */
    private boolean hasSettings;
    private ClickHandler clickHandler;
    private WallSettings settings;
    private FacebookAdapter2 facebookAdapter;
    private View loadingView;
    private View retryView;

    /**
     * Stores the collaborators and derives the per-tab settings without touching any view; views
     * wait for onCreateView. wallUnit and eventCacheBackup must be non-null, because both are
     * dereferenced here.
     */
    public TabListFragment(final Context context, final EventCache eventCache,
            final EventCache eventCacheBackup, final ClickHandler clickHandler, String placementId,
            final WallUnit wallUnit, final ImpressionReporter reporter, int clickMode) {
        this.loaders = new ArrayList<CampaignLoader>();
        this.loadingMore = false;
        this.firstLoad = true;
        this.zoomEnabled = false;
        this.context = context;
        // Seeds SdkCore with this context when nothing has set one yet. Later steps, such as the
        // pre-click ClickHandler and the ad adapters, read SdkCore.getInstance().getContext().
        if (SdkCore.getInstance().getContext() == null && this.context != null) {
            SdkCore.getInstance().setContext(this.context);
        }

        this.handler = new Handler();
        this.wallUnit = wallUnit;
        this.reporter = reporter;
        // For example, a unit of type 1 gives tab 2 and a unit of type 0 gives tab 0.
        this.expectedTab = this.wallUnit.getType() != 0 ? 2 : 0;
        this.currentTab = this.expectedTab;
        this.clickHandler = clickHandler;
        this.placementId = placementId;
        // Settings may be null; hasSettings and zoomEnabled then stay false and no header ad is
        // ever requested.
        this.settings = wallUnit.getSettings();
        if (this.settings != null) {
            this.hasSettings = true;
            this.zoomEnabled = this.settings.isZoomEnabled();
        }

        this.clickMode = clickMode;

        this.padding = ViewUtil.dp2px(this.context, 8.0f);

        this.eventCache = eventCache;
        this.eventCacheBackup = eventCacheBackup;
        this.eventCollector = new EventCacheCollector();
        // Attaches this fragment's collector to the backup cache, so campaigns reported as shown
        // reach that cache's collector.
        this.eventCacheBackup.setCollector(this.eventCollector);
    }

    /**
     * Fills the list header adContainer with one campaign: a cover banner overlaid with icon,
     * name, description and a Sponsored tag, plus a call-to-action button below it. It then passes
     * the tappable views to registerAdView. It serves own and myTarget campaigns and reuses the
     * container after clearing its old children.
     */
    private void showAdContainer(final Campaign campaign) {
        this.feedShown = true;
        // The header ad can arrive before setupListView has run, so the container may be created
        // here; setupListView then reuses it as its first header.
        if (this.adContainer == null) {
            this.adContainer = new LinearLayout(this.context);
        }
        this.adContainer.removeAllViews();
        this.adContainer.setVisibility(View.VISIBLE);
        this.adContainer.setOrientation(LinearLayout.VERTICAL);

        // cover image
        final RelativeLayout layout_featureview = new RelativeLayout(this.context);
        final ImageView featureView = new ImageView(this.context);
        featureView.setScaleType(ImageView.ScaleType.FIT_XY);
        int screenWidth =
                (int) (ViewUtil.getScreenWidth(this.context) - this.padding * 2);
        // The height keeps a 796:416 aspect ratio. With a 1080 px screen and 24 px padding the
        // banner is 1032 px wide and 1032*416/796 = 539 px tall.
        final int bannarheight = screenWidth * 416 / 796;
        final RelativeLayout.LayoutParams featureview_lp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout_featureview.addView(featureView, new RelativeLayout.LayoutParams(screenWidth, bannarheight));
        // The image loads asynchronously. The bitmap is set when it arrives, and a failed load
        // leaves the view empty.
        final ImageLoadListener coverImageListener = new ImageLoadListener() {
            @Override
            public final void onSuccessLoad(Bitmap bitmap, String url) {
                featureView.setImageBitmap(bitmap);
            }

            @Override
            public final void onFailedLoad(String message, String url) {
            }
        };
        ImageLoader2.getInstance(this.context).load(campaign.getImageUrl(), coverImageListener);
        this.adContainer.addView(layout_featureview, featureview_lp);

        ColorDrawable appInfoLayoutBg = new ColorDrawable(Color.BLACK);
        // Alpha 0x78 (120 of 255) makes the black strip translucent, so the cover shows through
        // under the text.
        appInfoLayoutBg.setAlpha(0x78);
        LinearLayout appInfoLayout = new LinearLayout(this.context);
        appInfoLayout.setBackgroundDrawable(appInfoLayoutBg);
        appInfoLayout.setPadding(this.padding, this.padding, this.padding,
                this.padding);
        // icon
        final ImageView icon = new ImageView(this.context);
        final int appIconSize = ViewUtil.dp2px(this.context, 40.5f);
        appInfoLayout.addView(icon, new LinearLayout.LayoutParams(
                appIconSize, appIconSize));
        final ImageLoadListener iconImageListener = new ImageLoadListener() {
            @Override
            public final void onSuccessLoad(Bitmap bitmap, String url) {
                icon.setImageBitmap(bitmap);
            }

            @Override
            public final void onFailedLoad(String message, String url) {
            }
        };
        ImageLoader2.getInstance(this.context).load(campaign.getIconUrl(), iconImageListener);
        // desc
        final LinearLayout info_content = new LinearLayout(this.context);
        info_content.setOrientation(LinearLayout.VERTICAL);
        final LinearLayout.LayoutParams contentLayoutParams =
                new LinearLayout.LayoutParams(-1, -2);
        contentLayoutParams.leftMargin = ViewUtil.dp2px(this.context, 10.0f);
        contentLayoutParams.weight = 1.0f;
        appInfoLayout.addView(info_content, contentLayoutParams);
        // install btn
        final float radius = ViewUtil.dp2px(this.context, 6.0f);
        final GradientDrawable btnBgDrawable = new GradientDrawable();
        // The default button is the green rounded drawable; an argument can replace it below.
        btnBgDrawable.setColor(this.getResources().getColor(ResourceUtil.getInstance(this.context).getColorId("mobvista_green")));
        btnBgDrawable.setCornerRadius(radius);
        final ZoomTextView btn = new ZoomTextView(this.context);
        btn.setZoom(this.zoomEnabled);
        final int paddingInt = ViewUtil.dp2px(this.context, 6.0f);
        btn.setPadding(paddingInt, paddingInt, paddingInt, paddingInt);

        btn.setGravity(Gravity.CENTER);
        btn.setSingleLine();
        btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewUtil.dp2px(this.context, 14.0f));
        btn.setTextColor(Color.WHITE);
        // getResources below needs the fragment to be attached. Without an activity the method
        // stops here, and by then the container has been cleared and holds only the cover.
        if (this.getActivity() == null) {
            return;
        }

        // A drawable ID in the argument wall_button_background_id overrides the default button
        // look here, in the other header builders, in the grid cards and in the retry button.
        if (this.getArguments() != null && this.getArguments().containsKey("wall_button_background_id")) {
            btn.setBackgroundDrawable(this.getResources().getDrawable(this.getArguments().getInt("wall_button_background_id")));
        } else {
            btn.setBackgroundDrawable(btnBgDrawable);
        }

        btn.setText(campaign.getAdCall());
        final LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(-1, ViewUtil.dp2px(this.context, 30.0f));
        btnLp.weight = 1.0f;
        btnLp.gravity = Gravity.CENTER;
        btnLp.topMargin = ViewUtil.dp2px(this.context, 7.0f);
        this.adContainer.addView(btn, btnLp);
        final TextView appname = new TextView(this.context);
        appname.setText(campaign.getAppName());
        appname.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewUtil.dp2px(this.context, 15.0f));
        appname.setTextColor(this.getResources().getColor(ResourceUtil.getInstance(this.context).getColorId("mobvista_white")));
        appname.setSingleLine();
        info_content.addView(appname, new LinearLayout.LayoutParams(-1, -2));
        final TextView tv_desc = new TextView(this.context);
        tv_desc.setText(campaign.getAppDesc());
        tv_desc.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewUtil.dp2px(this.context, 9.0f));
        tv_desc.setTextColor(this.getResources().getColor(ResourceUtil.getInstance(this.context).getColorId("mobvista_white")));
        tv_desc.setMaxLines(2);
        final LinearLayout.LayoutParams appdescparam = new LinearLayout.LayoutParams(-1, -2);
        appdescparam.gravity = Gravity.TOP;
        info_content.addView(tv_desc, appdescparam);
        final RelativeLayout.LayoutParams ll =
                new RelativeLayout.LayoutParams(-1, -2);
        // -1 is RelativeLayout.TRUE. The info strip is pinned to the bottom of the cover, 10 dp
        // above its edge.
        ll.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
        ll.bottomMargin = ViewUtil.dp2px(this.context, 10.0f);
        layout_featureview.addView(appInfoLayout, ll);

        final ColorDrawable cdSponsored = new ColorDrawable(Color.BLACK);
        cdSponsored.setAlpha(0x78);
        final TextView Sponsored = new TextView(this.context);
        Sponsored.setBackgroundDrawable(cdSponsored);
        Sponsored.setTextColor(this.getResources().getColor(ResourceUtil.getInstance(this.context).getColorId("mobvista_white")));
        Sponsored.setText("Sponsored");
        Sponsored.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewUtil.dp2px(this.context, 7.0f));
        final int sponsoredPadding = ViewUtil.dp2px(this.context, 2.0f);
        Sponsored.setPadding(sponsoredPadding, sponsoredPadding,
                sponsoredPadding, sponsoredPadding);
        final RelativeLayout.LayoutParams sponsoredParam =
                new RelativeLayout.LayoutParams(-2, -2);

        sponsoredParam.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);

        // Build.VERSION.SDK is the API level as a string. From API 17 on, the label is pinned to
        // the start edge so that it follows right-to-left layouts.
        if (Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            sponsoredParam.addRule(RelativeLayout.ALIGN_PARENT_START, -1);
        } else {
            sponsoredParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
        }
        layout_featureview.addView(Sponsored, sponsoredParam);
        // Type 3 campaigns carry a Facebook NativeAd. Its AdChoices view is added, and the
        // Sponsored label is hidden but keeps its space, because INVISIBLE leaves it in the
        // layout.
        if (campaign.getType() == 3) {
            NativeAd nativeAd = (NativeAd) campaign.getNativead();
            AdChoicesView adChoicesView = new AdChoicesView(this.context, nativeAd);
            layout_featureview
                    .addView(adChoicesView, new RelativeLayout.LayoutParams(
                            -2, -2));
            Sponsored.setVisibility(View.INVISIBLE);
        }
        // The cover, the info strip and the button are the views that react to taps or get
        // registered with the ad SDK.
        List<View> clickableViews = new ArrayList<View>();
        clickableViews.add(featureView);
        clickableViews.add(appInfoLayout);
        clickableViews.add(btn);
        this.registerAdView(campaign, this.adContainer, clickableViews);
    }

    /**
     * Handles a tap on a campaign that this fragment processes itself. clickInProgress is set on
     * the shared ClickHandler before handleClick runs, and the tap is then recorded with its
     * position and area.
     */
    private void handleAdClick(final String unitid, final String unitreportkey, final int position,
                               final int tab, final CampaignEx cpn) {
        this.clickHandler.clickInProgress = true;
        this.clickHandler.handleClick(cpn);
        this.logCampaignEvent(unitid, unitreportkey, position, tab, cpn);
    }

    /**
     * Records taps that a third-party SDK processed itself (Facebook or myTarget), always at
     * position 0.
     */
    private void logAdEvent(final String unitid, final String unitreportkey, final int tab,
            final CampaignEx cpn) {
        this.logCampaignEvent(unitid, unitreportkey, 0, tab, cpn);
    }

    /**
     * Builds one EventRecord from the campaign's ID, type and request ID plus the given position,
     * tab, unit and area. A null campaign records nothing.
     */
    private void logCampaignEvent(final String unitid, final String unitreportkey, final int position,
            final int tab, final CampaignEx cpn) {
        if (cpn != null) {
            EventRecord record = new EventRecord();
            record.setPosition(position);
            record.setCampaignId(cpn.getId());
            record.setTab(tab);
            record.setUnitId(unitid);
            record.setArea(unitreportkey);
            record.setType(cpn.getType());
            record.setRequestId(cpn.getRequestId());
            this.eventCache.addRecord(record);
        }
    }

    /**
     * AdMob version of the header. The same cover, info strip, Sponsored label and button are
     * placed inside a NativeAppInstallAdView or a NativeContentAdView. Each part is registered as
     * the matching asset view, so the AdMob SDK tracks and handles it.
     */
    private void showAdmobAd(final Campaign campaign) {
        ViewGroup view = null;
        final TextView appname;
        final TextView tv_desc;
        final LinearLayout layout = new LinearLayout(this.context);
        layout.setOrientation(LinearLayout.VERTICAL);
        if (this.adContainer == null) {
            this.adContainer = new LinearLayout(this.context);
        }
        this.adContainer.removeAllViews();
        // The subtype picks the kind of wrapper view. The two wrappers are kept in fields and
        // reused for later ads of the same subtype.
        if ("admob_type".equals(campaign.getSubType())) {
            if (this.appInstallAdView == null) {
                this.appInstallAdView = new NativeAppInstallAdView(this.context);
            }
            view = this.appInstallAdView;
        } else if ("admob_content".equals(campaign.getSubType())) {
            if (this.contentAdView == null) {
                this.contentAdView = new NativeContentAdView(this.context);
            }
            view = this.contentAdView;
        }
        this.adContainer.setVisibility(View.VISIBLE);

        // cover image
        final RelativeLayout layout_featureview = new RelativeLayout(this.context);
        final ImageView featureView = new ImageView(this.context);
        // Asset registration follows the runtime class of getNativead(), not getSubType(); the two
        // must agree for the cast to hold.
        if (campaign.getNativead() instanceof NativeAppInstallAd) {
            ((NativeAppInstallAdView) view).setImageView(featureView);
        } else if (campaign.getNativead() instanceof NativeContentAd) {
            ((NativeContentAdView) view).setImageView(featureView);
        }
        featureView.setScaleType(ImageView.ScaleType.FIT_XY);
        int screenWidth =
                (int) (ViewUtil.getScreenWidth(this.context) - this.padding * 2);
        final int bannarheight = screenWidth * 416 / 796;
        final RelativeLayout.LayoutParams featureview_lp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout_featureview.addView(featureView, new RelativeLayout.LayoutParams(screenWidth, bannarheight));
        final ImageLoadListener coverImageListener = new ImageLoadListener() {
            @Override
            public final void onSuccessLoad(Bitmap bitmap, String url) {
                featureView.setImageBitmap(bitmap);
            }

            @Override
            public final void onFailedLoad(String message, String url) {
            }
        };
        ImageLoader2.getInstance(this.context).load(campaign.getImageUrl(), coverImageListener);
        layout.addView(layout_featureview, featureview_lp);

        ColorDrawable appInfoLayoutBg = new ColorDrawable(Color.BLACK);
        appInfoLayoutBg.setAlpha(0x78);
        LinearLayout appInfoLayout = new LinearLayout(this.context);
        appInfoLayout.setOrientation(LinearLayout.HORIZONTAL);
        appInfoLayout.setBackgroundDrawable(appInfoLayoutBg);
        appInfoLayout.setPadding(this.padding, this.padding, this.padding,
                this.padding);
        // icon
        final ImageView icon = new ImageView(this.context);
        final int appIconSize = ViewUtil.dp2px(this.context, 40.5f);
        appInfoLayout.addView(icon, new LinearLayout.LayoutParams(
                appIconSize, appIconSize));
        // Install ads take the small image as their icon view and content ads as their logo view.
        if (campaign.getNativead() instanceof NativeAppInstallAd) {
            ((NativeAppInstallAdView) view).setIconView(icon);
        } else if (campaign.getNativead() instanceof NativeContentAd) {
            ((NativeContentAdView) view).setLogoView(icon);
        }
        final ImageLoadListener iconImageListener = new ImageLoadListener() {
            @Override
            public final void onSuccessLoad(Bitmap bitmap, String url) {
                icon.setImageBitmap(bitmap);
            }

            @Override
            public final void onFailedLoad(String message, String url) {
            }
        };
        ImageLoader2.getInstance(this.context).load(campaign.getIconUrl(), iconImageListener);
        // desc
        final LinearLayout info_content = new LinearLayout(this.context);
        info_content.setOrientation(LinearLayout.VERTICAL);
        final LinearLayout.LayoutParams contentLayoutParams =
                new LinearLayout.LayoutParams(-1, -2);
        contentLayoutParams.leftMargin = ViewUtil.dp2px(this.context, 10.0f);
        contentLayoutParams.weight = 1.0f;
        appInfoLayout.addView(info_content, contentLayoutParams);
        // install btn
        final float radius = ViewUtil.dp2px(this.context, 6.0f);
        final GradientDrawable btnBgDrawable = new GradientDrawable();
        btnBgDrawable.setColor(this.getResources().getColor(ResourceUtil.getInstance(this.context).getColorId("mobvista_green")));
        btnBgDrawable.setCornerRadius(radius);
        final TextView btn = new TextView(this.context);
        final int paddingInt = ViewUtil.dp2px(this.context, 6.0f);
        btn.setPadding(paddingInt, paddingInt, paddingInt, paddingInt);

        btn.setGravity(Gravity.CENTER);
        btn.setSingleLine();
        btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewUtil.dp2px(this.context, 14.0f));
        btn.setTextColor(Color.WHITE);
        // Unlike showAdContainer, the default background works without an attached activity. Only
        // the custom drawable needs getResources, and without an activity the method stops here
        // with the header partly built.
        if (this.getArguments() == null || !this.getArguments().containsKey("wall_button_background_id")) {
            btn.setBackgroundDrawable(btnBgDrawable);
        } else if (this.getActivity() != null) {
            btn.setBackgroundDrawable(this.getResources().getDrawable(this.getArguments().getInt("wall_button_background_id")));
        } else {
            return;
        }

        btn.setText(campaign.getAdCall());
        // The button, headline and body are each registered with the wrapper so that the SDK can
        // tell its assets apart.
        if (campaign.getNativead() instanceof NativeAppInstallAd) {
            ((NativeAppInstallAdView) view).setCallToActionView(btn);
        } else if (campaign.getNativead() instanceof NativeContentAd) {
            ((NativeContentAdView) view).setCallToActionView(btn);
        }
        final LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(-1, ViewUtil.dp2px(this.context, 30.0f));
        btnLp.gravity = Gravity.CENTER_VERTICAL;
        btnLp.topMargin = ViewUtil.dp2px(this.context, 7.0f);
        layout.addView(btn, btnLp);
        appname = new TextView(this.context);
        appname.setText(campaign.getAppName());
        if (campaign.getNativead() instanceof NativeAppInstallAd) {
            ((NativeAppInstallAdView) view).setHeadlineView(appname);
        } else if (campaign.getNativead() instanceof NativeContentAd) {
            ((NativeContentAdView) view).setHeadlineView(appname);
        }
        appname.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewUtil.dp2px(this.context, 15.0f));
        appname.setTextColor(this.getResources().getColor(ResourceUtil.getInstance(this.context).getColorId("mobvista_white")));
        appname.setMaxLines(2);
        info_content.addView(appname, new LinearLayout.LayoutParams(-1, -2));
        tv_desc = new TextView(this.context);
        tv_desc.setText(campaign.getAppDesc());
        if (campaign.getNativead() instanceof NativeAppInstallAd) {
            ((NativeAppInstallAdView) view).setBodyView(tv_desc);
        } else if (campaign.getNativead() instanceof NativeContentAd) {
            ((NativeContentAdView) view).setBodyView(tv_desc);
        }
        tv_desc.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewUtil.dp2px(this.context, 9.0f));
        tv_desc.setTextColor(this.getResources().getColor(ResourceUtil.getInstance(this.context).getColorId("mobvista_white")));
        tv_desc.setMaxLines(2);
        final LinearLayout.LayoutParams appdescparam = new LinearLayout.LayoutParams(-1, -2);
        appdescparam.gravity = Gravity.TOP;
        info_content.addView(tv_desc, appdescparam);
        final RelativeLayout.LayoutParams ll =
                new RelativeLayout.LayoutParams(-1, -2);
        ll.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
        ll.bottomMargin = ViewUtil.dp2px(this.context, 10.0f);
        layout_featureview.addView(appInfoLayout, ll);

        final ColorDrawable cdSponsored = new ColorDrawable(Color.BLACK);
        cdSponsored.setAlpha(0x78);
        final TextView Sponsored = new TextView(this.context);
        Sponsored.setBackgroundDrawable(cdSponsored);
        Sponsored.setTextColor(this.getResources().getColor(ResourceUtil.getInstance(this.context).getColorId("mobvista_white")));
        Sponsored.setText("Sponsored");
        Sponsored.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewUtil.dp2px(this.context, 7.0f));
        final int sponsoredPadding = ViewUtil.dp2px(this.context, 2.0f);
        Sponsored.setPadding(sponsoredPadding, sponsoredPadding,
                sponsoredPadding, sponsoredPadding);
        final RelativeLayout.LayoutParams sponsoredParam =
                new RelativeLayout.LayoutParams(-2, -2);

        sponsoredParam.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);

        if (Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            sponsoredParam.addRule(RelativeLayout.ALIGN_PARENT_START, -1);
        } else {
            sponsoredParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
        }
        layout_featureview.addView(Sponsored, sponsoredParam);
        // The content goes into the wrapper and the wrapper into the header before setNativeAd
        // binds the ad, so every asset view is in place when the ad is attached.
        view.addView(layout);
        this.adContainer.addView(view);
        com.google.android.gms.ads.formats.NativeAd nativeAd = (com.google.android.gms.ads.formats.NativeAd) campaign.getNativead();
        if (view instanceof NativeAppInstallAdView) {
            ((NativeAppInstallAdView) view).setNativeAd(nativeAd);
        } else if (view instanceof NativeContentAdView) {
            ((NativeContentAdView) view).setNativeAd(nativeAd);
        }
    }

    /**
     * Builds a full-width card for a Facebook campaign into a fresh feedLayout and registers it
     * through registerAdView. FacebookListener adds the card to the header itself, either directly
     * or through the scroll view's createView.
     */
    private void showFeedAd(final Campaign campaign) {
        this.feedLayout = new LinearLayout(this.context);
        this.feedLayout.setVisibility(View.VISIBLE);
        this.feedLayout.setOrientation(LinearLayout.VERTICAL);

        // cover image
        final RelativeLayout layout_featureview = new RelativeLayout(this.context);
        final ImageView featureView = new ImageView(this.context);
        featureView.setScaleType(ImageView.ScaleType.FIT_XY);
        // Uses the full screen width without padding; a 1080 px screen gives 1080*416/796 = 564 px
        // of cover height.
        int screenWidth =
                (int) (ViewUtil.getScreenWidth(this.context));
        final int bannarheight = screenWidth * 416 / 796;
        final RelativeLayout.LayoutParams featureview_lp = new RelativeLayout.LayoutParams(screenWidth, bannarheight);
        // The cover fills its RelativeLayout, and the ratio is carried by the size that layout
        // gets in feedLayout.
        layout_featureview.addView(featureView, new RelativeLayout.LayoutParams(-1, -1));
        final ImageLoadListener coverImageListener = new ImageLoadListener() {
            @Override
            public final void onSuccessLoad(Bitmap bitmap, String url) {
                featureView.setImageBitmap(bitmap);
            }

            @Override
            public final void onFailedLoad(String message, String url) {
            }
        };
        ImageLoader2.getInstance(this.context).load(campaign.getImageUrl(), coverImageListener);
        this.feedLayout.addView(layout_featureview, featureview_lp);

        ColorDrawable appInfoLayoutBg = new ColorDrawable(Color.BLACK);
        appInfoLayoutBg.setAlpha(0x78);
        LinearLayout appInfoLayout = new LinearLayout(this.context);
        appInfoLayout.setBackgroundDrawable(appInfoLayoutBg);
        appInfoLayout.setPadding(this.padding, this.padding, this.padding,
                this.padding);
        // icon
        final ImageView icon = new ImageView(this.context);
        final int appIconSize = ViewUtil.dp2px(this.context, 40.5f);
        appInfoLayout.addView(icon, new LinearLayout.LayoutParams(
                appIconSize, appIconSize));
        final ImageLoadListener iconImageListener = new ImageLoadListener() {
            @Override
            public final void onSuccessLoad(Bitmap bitmap, String url) {
                icon.setImageBitmap(bitmap);
            }

            @Override
            public final void onFailedLoad(String message, String url) {
            }
        };
        ImageLoader2.getInstance(this.context).load(campaign.getIconUrl(), iconImageListener);
        // desc
        final LinearLayout info_content = new LinearLayout(this.context);
        info_content.setOrientation(LinearLayout.VERTICAL);
        final LinearLayout.LayoutParams contentLayoutParams =
                new LinearLayout.LayoutParams(-1, -2);
        contentLayoutParams.leftMargin = ViewUtil.dp2px(this.context, 10.0f);
        contentLayoutParams.weight = 1.0f;
        appInfoLayout.addView(info_content, contentLayoutParams);
        // install btn
        final float radius = ViewUtil.dp2px(this.context, 6.0f);
        final GradientDrawable btnBgDrawable = new GradientDrawable();
        btnBgDrawable.setColor(this.getResources().getColor(ResourceUtil.getInstance(this.context).getColorId("mobvista_green")));
        btnBgDrawable.setCornerRadius(radius);
        ZoomTextView btn = new ZoomTextView(this.context);
        btn.setZoom(this.zoomEnabled);
        btn.setGravity(Gravity.CENTER);
        btn.setSingleLine();
        btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewUtil.dp2px(this.context, 14.0f));
        btn.setTextColor(Color.WHITE);
        // The resource lookups below need an attached fragment, so the card stays unfinished and
        // unregistered without an activity.
        if (this.getActivity() == null) {
            return;
        }

        if (this.getArguments() != null && this.getArguments().containsKey("wall_button_background_id")) {
            btn.setBackgroundDrawable(this.getResources().getDrawable(this.getArguments().getInt("wall_button_background_id")));
        } else {
            btn.setBackgroundDrawable(btnBgDrawable);
        }

        btn.setText(campaign.getAdCall());
        final LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(-1, ViewUtil.dp2px(this.context, 30.0f));
        btnLp.weight = 1.0f;
        btnLp.gravity = Gravity.CENTER;
        btnLp.topMargin = ViewUtil.dp2px(this.context, 7.0f);
        this.feedLayout.addView(btn, btnLp);
        final TextView appname = new TextView(this.context);
        appname.setText(campaign.getAppName());
        appname.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewUtil.dp2px(this.context, 15.0f));
        appname.setTextColor(this.getResources().getColor(ResourceUtil.getInstance(this.context).getColorId("mobvista_white")));
        appname.setSingleLine();
        info_content.addView(appname, new LinearLayout.LayoutParams(-1, -2));
        final TextView tv_desc = new TextView(this.context);
        tv_desc.setText(campaign.getAppDesc());
        tv_desc.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewUtil.dp2px(this.context, 9.0f));
        tv_desc.setTextColor(this.getResources().getColor(ResourceUtil.getInstance(this.context).getColorId("mobvista_white")));
        tv_desc.setMaxLines(2);
        final LinearLayout.LayoutParams appdescparam = new LinearLayout.LayoutParams(-1, -2);
        appdescparam.gravity = Gravity.TOP;
        info_content.addView(tv_desc, appdescparam);
        final RelativeLayout.LayoutParams ll =
                new RelativeLayout.LayoutParams(-1, -2);
        // There is no bottom margin here, unlike the other two headers, so the strip sits flush on
        // the lower edge of the cover.
        ll.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
        layout_featureview.addView(appInfoLayout, ll);

        final ColorDrawable cdSponsored = new ColorDrawable(Color.BLACK);
        cdSponsored.setAlpha(0x78);
        final TextView Sponsored = new TextView(this.context);
        Sponsored.setBackgroundDrawable(cdSponsored);
        Sponsored.setTextColor(this.getResources().getColor(ResourceUtil.getInstance(this.context).getColorId("mobvista_white")));
        Sponsored.setText("Sponsored");
        Sponsored.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewUtil.dp2px(this.context, 7.0f));
        final int sponsoredPadding = ViewUtil.dp2px(this.context, 2.0f);
        Sponsored.setPadding(sponsoredPadding, sponsoredPadding,
                sponsoredPadding, sponsoredPadding);
        final RelativeLayout.LayoutParams sponsoredParam =
                new RelativeLayout.LayoutParams(-2, -2);
        if (Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            sponsoredParam.addRule(RelativeLayout.ALIGN_PARENT_START, -1);
        } else {
            sponsoredParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
        }
        sponsoredParam.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
        layout_featureview.addView(Sponsored, sponsoredParam);

        // Facebook ads show their AdChoices view in place of the Sponsored label, as in
        // showAdContainer.
        if (campaign.getType() == 3) {
            NativeAd nativeAd = (NativeAd) campaign.getNativead();
            AdChoicesView adChoicesView = new AdChoicesView(this.context, nativeAd);
            layout_featureview
                    .addView(adChoicesView, new RelativeLayout.LayoutParams(
                            -2, -2));
            Sponsored.setVisibility(View.INVISIBLE);
        }

        List<View> listClick = new ArrayList<View>();
        listClick.add(featureView);
        listClick.add(appInfoLayout);
        listClick.add(btn);
        this.registerAdView(campaign, this.feedLayout, listClick);
    }

    /**
     * Starts the header-ad chain, and is called only when hasSettings is true, so getSettings() is
     * non-null here. Each ad source ID from the settings goes into one queue that all later steps
     * share; the first ID is polled and loaded, and the rest wait their turn. For example, [3, 6,
     * 1] tries Facebook, then AdMob, then the own loader with type 1. With no IDs the own loader
     * is asked for type 1 directly, with no queue and so nothing to fall back on.
     */
    private void loadTabAdSources() {
        List<Integer> adSources = this.wallUnit.getSettings().getAdSourceIds();
        String unitId = this.wallUnit.getSettings().getUnitId();
        Queue<Integer> taskQueue = null;
        if (adSources != null && adSources.size() > 0) {
            taskQueue = new LinkedList<>();
            for (Integer adSourceType : adSources) {
                taskQueue.add(adSourceType);
            }
        } else {
            this.loadMvNative(null, 1, unitId, null);
        }
        if (taskQueue != null && taskQueue.size() > 0) {
            int adSourceType = taskQueue.poll();
            LogUtil.d("", "tab start queue adsource = " + adSourceType);
            this.loadAdSource(taskQueue, adSourceType, unitId, null);
        }
    }

    /**
     * Sets destroyed first, so loader callbacks that still arrive return early. Every loader is
     * then cancelled, and the list is nulled, so later loader starts skip registration. The root
     * goes to WallRecycler only on this path, which means only when at least one loader was
     * started.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        this.destroyed = true;

        if (this.loaders != null && this.loaders.size() > 0) {
            CampaignLoader l = null;
            for (int i = 0; i < this.loaders.size(); i++) {
                l = this.loaders.get(i);
                if (l != null) {
                    l.cancel();
                }
            }
            this.loaders.clear();
            this.loaders = null;
            WallRecycler.recycle(this.rootLayout);
        }
    }

    /**
     * Requests one page of campaigns for this tab, used both for the first load and for every
     * footer-triggered page. The offline check runs only when ACCESS_NETWORK_STATE is granted;
     * without that permission the request is sent anyway. The IDs of every campaign already in the
     * list go with the request, and the string is empty on the first page.
     */
    private void loadCampaigns() {
        if (this.context != null
                && ViewUtil.hasPermission(Manifest.permission.ACCESS_NETWORK_STATE, this.context)
                && !ViewUtil.isNetworkAvailable(this.context)) {
            // While paging, being offline keeps the existing list: the footer spinner stops and a
            // toast appears. On the first load the retry view replaces everything.
            if (this.loadingMore && this.listView != null) {
                this.listView.finishLoading();
                Toast.makeText(this.context,
                        "Network unavailable,please check your network and try again.",
                        Toast.LENGTH_SHORT).show();
            } else {
                this.showRetry("Network unavailable,please check your network and try again.");
            }
        } else {
            CampaignLoader loader = new CampaignLoader(this.context);
            // The loader is tracked only while the fragment is alive; once onDestroy has nulled
            // the list it is simply not registered.
            if (this.loaders != null) {
                this.loaders.add(loader);
            }
            String campaignIds = "";
            // ViewUtil.joinIds turns the JSON array of IDs into the string sent as campaignIds.
            if (this.campaigns != null && this.campaigns.size() > 0) {
                JSONArray campaignIdsArr = new JSONArray();
                for (CampaignEx c : this.campaigns) {
                    campaignIdsArr.put(c.getId());
                }
                if (campaignIdsArr.length() > 0) {
                    campaignIds = ViewUtil.joinIds(campaignIdsArr);
                }
            }

            CampaignLoadListener loadListener = new CampaignLoadListener() {

                @Override
                public final void onLoadSuccess(CampaignUnit unitResp) {
                    // Set even when destroyed, so loadWhenVisible will not request this tab again.
                    // An empty first response resets it and a failed load leaves it false, for the
                    // retry button.
                    TabListFragment.this.dataLoaded = true;
                    // ignore callbacks after the fragment is destroyed
                    if (TabListFragment.this.destroyed) {
                        return;
                    }

                    if (TabListFragment.this.listView != null) {
                        TabListFragment.this.listView.finishLoading();
                    }
                    // Loading and retry views are removed before the result decides what replaces
                    // them.
                    TabListFragment.this.hideLoading();
                    TabListFragment.this.hideRetry();
                    if (unitResp != null && unitResp.getAds() != null
                            && unitResp.getAds().size() > 0) {
                        List<CampaignEx> newCampaigns = unitResp.getAds();
                        if (TabListFragment.this.getActivity() != null
                                && (TabListFragment.this.getActivity() instanceof MVActivity)) {
                            MVActivity activity = (MVActivity) TabListFragment.this.getActivity();
                            // The flag is on the activity, so the impression of the first campaign
                            // in the first non-empty response is sent at most once across all
                            // tabs; loadWhenVisible uses the same flag for cached data.
                            if (!activity.mIsReport) {
                                activity.mIsReport = true;
                                CampaignEx parent = newCampaigns.get(0);
                                TabListFragment.this.reporter.report(parent.getOnlyImpressionURL());
                            }
                        }
                        // Results are applied only while the tab still matches the one this
                        // fragment was created for.
                        if (TabListFragment.this.currentTab == TabListFragment.this.expectedTab) {
                            // A separate ClickHandler bound to the SDK context and this placement
                            // performs the pre-clicks, apart from the fragment's own clickHandler.
                            ClickHandler ch = new ClickHandler(SdkCore.getInstance().getContext(), TabListFragment.this.placementId);
                            boolean needSave = false;
                            for (CampaignEx cpn : newCampaigns) {
                                cpn.setTab(TabListFragment.this.wallUnit.getTab());
                                // Apps that are already installed are queued as PendingInstall
                                // entries when SdkCore keeps such a list, and they are persisted
                                // once after the loop. Other campaigns flagged isPreClick are
                                // pre-clicked when clickMode is 1 or 2.
                                if (ViewUtil.isAppInstalled(SdkCore.getInstance().getContext(),
                                        cpn.getPackageName())
                                        && SdkCore.getPendingInstalls() != null) {
                                    final PendingInstall pi =
                                            new PendingInstall(cpn.getId(),
                                                    cpn.getPackageName());
                                    SdkCore.getPendingInstalls().add(pi);
                                    needSave = true;
                                } else if (TabListFragment.this.clickMode == 2
                                        && cpn.isPreClick()) {
                                    ch.handlePreClick(cpn);
                                } else if (TabListFragment.this.clickMode == 1
                                        && cpn.isPreClick()) {
                                    if (cpn.isPreClick()) {
                                        ch.handlePreClick(cpn);
                                    }
                                }
                            }
                            if (needSave) {
                                SdkCore.getInstance().checkPendingInstalls();
                            }

                            // The first non-empty response builds and attaches the list. Later
                            // ones append to campaigns, drop installed apps among the new entries
                            // and refresh the adapter.
                            if (TabListFragment.this.firstLoad
                                    && TabListFragment.this.campaigns == null) {
                                TabListFragment.this.setupListView(newCampaigns);
                                TabListFragment.this.attachListView();
                                TabListFragment.this.firstLoad = false;
                            } else {
                                // The cache path in loadWhenVisible fills campaigns without
                                // clearing firstLoad, so this branch also handles the first page
                                // after cached data.
                                TabListFragment.this.campaigns.addAll(newCampaigns);
                                TabListFragment.this.removeInstalledApps(newCampaigns);
                                TabListFragment.this.adapter.notifyDataSetChanged();
                            }
                        }

                    } else {
                        // An empty response while paging only shows a toast. On the first load it
                        // clears dataLoaded, so the retry button can start over.
                        if (TabListFragment.this.loadingMore) {
                            Toast.makeText(TabListFragment.this.context, "No more data", Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            TabListFragment.this.dataLoaded = false;
                            TabListFragment.this.showRetry("Couldn't load Market.Please try again later.");
                        }
                    }
                }

                @Override
                public final void onLoadFailed(int code, String msg) {
                    if (TabListFragment.this.destroyed) {
                        return;
                    }

                    if (TabListFragment.this.listView != null) {
                        TabListFragment.this.listView.finishLoading();
                    }
                    TabListFragment.this.hideLoading();
                    TabListFragment.this.hideRetry();
                    // As on success, the outcome is applied only while the tab matches.
                    if (TabListFragment.this.currentTab == TabListFragment.this.expectedTab) {
                        if (TabListFragment.this.loadingMore) {
                            // Code -1 is treated as having no data: while paging it shows the "No
                            // more data" toast, and otherwise the market message. Any other code
                            // reads as a network problem.
                            if (code == -1) {
                                Toast.makeText(TabListFragment.this.context,
                                        "No more data",
                                        Toast.LENGTH_SHORT)
                                        .show();
                            } else {
                                Toast.makeText(TabListFragment.this.context,
                                        "Load failed",
                                        Toast.LENGTH_SHORT)
                                        .show();
                            }
                        } else if (code == -1) {
                            TabListFragment.this.showRetry("Couldn't load Market.Please try again later.");
                        } else {
                            TabListFragment.this.showRetry("Network unavailable,please check your network and try again.");
                        }
                    }
                }
            };

            // currentTab and the unit type select the page; the listener above decides what the UI
            // does with the outcome.
            loader.load(this.wallUnit.getType(), this.placementId, this.currentTab, campaignIds,
                    loadListener,
                    "2");
        }
    }

    /**
     * Expects newCampaigns to be appended to campaigns already, so the current size minus the new
     * count is the size before the append. Installed apps among the new entries are removed; if
     * the size drops back to that old size, nothing new is left and a toast says so. Example: 20
     * shown, 5 appended (25), all 5 installed, so the size is back to 20 and the toast appears.
     * From setupListView the old size is 0, so the toast appears there when every campaign is
     * installed.
     */
    private void removeInstalledApps(final List<CampaignEx> newCampaigns) {
        int oldSize = this.campaigns.size() - newCampaigns.size();
        for (CampaignEx c : newCampaigns) {
            if (ViewUtil.isAppInstalled(this.context, c.getPackageName())) {
                this.campaigns.remove(c);
            }
        }
        if (oldSize == this.campaigns.size()) {
            Toast.makeText(this.context, "No more data", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Entry point for loading the tab, called from onCreateView, setUserVisibleHint and the retry
     * button. It does nothing until the view exists and the tab is visible, and nothing more once
     * data is loaded. Campaigns cached in CampaignDao for this unit type and placement are used
     * once and then cleared, so any later load goes to the network.
     */
    private void loadWhenVisible() {
        if (!this.viewCreated || !this.visible || this.dataLoaded) {
            return;
        }
        // The header chain is posted 100 ms later and runs independently of the list. A retry
        // posts it again, because only dataLoaded stops this method.
        if (this.hasSettings) {
            this.handler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    TabListFragment.this.loadTabAdSources();
                }
            }, 100);
        }

        CampaignDao cd = CampaignDao.getInstance(ActivityHelper.getContext(this.getActivity()));
        List<CampaignEx> cpns = cd.getCampaigns(this.wallUnit.getType(), this.placementId);
        if (cpns != null && cpns.size() != 0) {
            // tab cached,set data loaded flag
            this.dataLoaded = true;
            for (CampaignEx cpn : cpns) {
                // Only clickMode 1 pre-clicks cached campaigns, and it does so through the
                // fragment's own clickHandler.
                if (cpn.isPreClick() && this.clickMode == 1) {
                    this.clickHandler.handlePreClick(cpn);
                }
            }
            if (this.getActivity() != null && this.getActivity() instanceof MVActivity) {
                MVActivity activity = (MVActivity) this.getActivity();
                if (!activity.mIsReport) {
                    activity.mIsReport = true;
                    CampaignEx parent = cpns.get(0);
                    this.reporter.report(parent.getOnlyImpressionURL());
                }
            }
            // Clearing happens before the list is built, so the cached batch is never shown twice.
            cd.clearCampaigns(this.wallUnit.getType(), this.placementId);
            this.hideLoading();
            this.hideRetry();
            this.setupListView(cpns);
            this.attachListView();
        } else {
            this.showLoading();
            this.loadCampaigns();
        }
    }

    /**
     * Swaps the loading or retry view for the list, but only when the list exists and is not yet
     * attached; a second call does nothing.
     */
    private void attachListView() {
        if (this.listView != null && this.rootLayout.indexOfChild(this.listView) == -1) {
            this.rootLayout.removeAllViews();
            this.rootLayout.addView(this.listView);
        }
    }

    /**
     * Asks the fragment's own loader for a header campaign of the given source type. On success it
     * shows the first campaign whose app is not installed; if the response is empty or every app
     * is installed, nothing is shown and the chain stops there. On failure the next queued source
     * is tried, and with a null or empty queue the chain ends.
     */
    private void loadMvNative(final Queue<Integer> taskQueue, int adSourceType, final String unitId, final Map<String, Object> extras) {
        LogUtil.d("", "START LOAD MV MVNATIVE");
        final CampaignLoader loader = new CampaignLoader(this.context);
        if (this.loaders != null) {
            this.loaders.add(loader);
        }
        loader.load(unitId, adSourceType, new CampaignLoadListener() {

            @Override
            public final void onLoadSuccess(final CampaignUnit unitResp) {
                Log.e("TabListFragment", "feed onSuccess");
                // ignore callbacks after the fragment is destroyed
                if (TabListFragment.this.destroyed) {
                    return;
                }

                List<CampaignEx> ads = unitResp.getAds();
                if (ads == null || ads.size() <= 0) {
                    return;
                }
                CampaignEx adv = null;
                // pick the first campaign whose app is not installed yet
                for (int i = 0; i < ads.size(); i++) {
                    if (!ViewUtil.isAppInstalled(TabListFragment.this.context,
                            ads.get(i).getPackageName())) {
                        adv = ads.get(i);
                        break;
                    }
                }
                // Pre-click follows the click mode from the settings here, not the constructor's
                // clickMode argument; modes 1 and 2 act alike.
                if (adv != null) {
                    if (TabListFragment.this.settings != null
                            && TabListFragment.this.settings.getClickMode() == 2
                            && adv.isPreClick()) {
                        TabListFragment.this.clickHandler.handlePreClick(adv);
                    } else if (TabListFragment.this.settings != null
                            && TabListFragment.this.settings.getClickMode() == 1
                            && adv.isPreClick()) {
                        TabListFragment.this.clickHandler.handlePreClick(adv);
                    }
                    List<CampaignEx> list = new ArrayList<CampaignEx>();
                    list.add(adv);
                    Log.e("TabListFragment", "initFeadsLayout()");
                    // Exceptions while building the header are swallowed, so a broken header ad
                    // doesn't reach the list or the lifecycle.
                    try {
                        if (TabListFragment.this.getActivity() != null) {
                            TabListFragment.this.showAdContainer(adv);
                        }
                    } catch (Exception e) {
                    }
                }
            }

            @Override
            public final void onLoadFailed(int code, String msg) {
                if (taskQueue != null && taskQueue.size() > 0) {
                    int adSourceType = taskQueue.poll();
                    TabListFragment.this.loadAdSource(taskQueue, adSourceType, unitId, extras);
                }
            }
        });
    }

    /**
     * Connects a displayed header campaign to tap and impression handling according to its type.
     * Facebook (3) and myTarget (7) campaigns register the view with their own SDK and only record
     * the tap. Own campaigns fire their impression URL and send taps through handleAdClick.
     */
    private void registerAdView(Campaign campaign, View view, List<View> current_clickable_view) {
        // Every caller passes a CampaignEx, so the cast holds.
        final CampaignEx cpn = (CampaignEx) campaign;
        try {
            if (campaign.getType() == 3) {
                NativeAd nativeAd = (NativeAd) cpn.getNativead();
                nativeAd.setAdListener(new AdListener() {

                    @Override
                    public final void onError(final Ad arg0, final AdError arg1) {
                    }

                    @Override
                    public final void onAdLoaded(final Ad arg0) {
                    }

                    @Override
                    public final void onAdClicked(final Ad arg0) {
                        TabListFragment.this.logAdEvent(TabListFragment.this.wallUnit.getSettings().getUnitId(), "A",
                                TabListFragment.this.wallUnit.getTab(), cpn);
                    }
                });
                // Facebook tracks taps on the listed child views only, not on the whole container.
                nativeAd.registerViewForInteraction(view, current_clickable_view);
            } else if (campaign.getType() == 7) {
                NativePromoAd nad = (NativePromoAd) campaign.getNativead();
                nad.setListener(new NativePromoAd.NativePromoAdListener() {

                    public final void onNoAd(final String msg, final ru.mail.android.mytarget.core.facades.b_2 banner) {
                    }

                    public final void onLoad(final ru.mail.android.mytarget.core.facades.b_2 banner) {
                    }

                    public final void onClick(final ru.mail.android.mytarget.core.facades.b_2 banner) {
                        Log.e("TabListFragment", "onCLick");
                        TabListFragment.this.logAdEvent(TabListFragment.this.wallUnit.getSettings().getUnitId(), "A",
                                TabListFragment.this.wallUnit.getTab(), cpn);
                    }
                });
                nad.registerView(view);
            } else if (cpn != null) {
                // The impression URL is fired when the header is built, not when it is scrolled
                // into view.
                if (!TextUtils.isEmpty(cpn.getImpressionURL())) {
                    if (this.impressionTracker == null) {
                        this.impressionTracker = new ImpressionTracker(this.context);
                    }
                    this.impressionTracker.track(cpn.getImpressionURL());
                }
                view.setOnClickListener(new OnClickListener() {

                    @Override
                    public final void onClick(final View v) {
                        TabListFragment.this.handleAdClick(TabListFragment.this.wallUnit.getSettings().getUnitId(), "A",
                                0,
                                TabListFragment.this.wallUnit.getTab(), cpn);
                    }
                });
            }
        } catch (Exception e) {
            LogUtil.w("", "registerview exception!");
        }
        // Runs even after an exception above, so a header campaign counts as shown in area A
        // whether or not its registration worked.
        List<CampaignEx> collected = new ArrayList<>();
        collected.add(cpn);
        this.eventCollector.collect(collected, this.wallUnit.getTab(), "A", this.wallUnit.getSettings().getUnitId());
    }

    /**
     * Loads one header-ad source and moves along the queue when that is not possible. IDs 1 and 2,
     * and any unknown ID, go to loadMvNative with that ID; 3, 6 and 7 use Facebook, AdMob and
     * myTarget. For those three, Class.forName checks that the SDK is on the classpath; a missing
     * class throws into the catch, which falls back to loadMvNative type 1 with the same queue. A
     * missing placement ID skips to the next queued source, and an accepted request is guarded by
     * a TimeoutRunnable posted 8000 ms ahead.
     */
    public final void loadAdSource(final Queue<Integer> taskQueue, int adSourceType, final String unitId, final Map<String, Object> extras) {
        switch (adSourceType) {
            case 1:
                this.loadMvNative(taskQueue, 1, unitId, extras);
                break;
            case 2:
                this.loadMvNative(taskQueue, 2, unitId, extras);
                break;
            case 3:
                // facebook
                final SdkCore core = SdkCore.getInstance();
                core.getContext();
                SdkConfigs.init();
                // When the app's config asks for it, Facebook is skipped in favour of the own
                // loader unless ViewUtil's network check passes.
                SdkConfig config = SdkConfigs.getConfig(core.getAppId());
                boolean checkPass = true;
                if (config != null && config.needsNetworkCheck()) {
                    checkPass = ViewUtil.isNetworkCheckPassed();
                }
                if (checkPass) {
                    try {
                        Class.forName("com.facebook.ads.Ad");
                        Class.forName("com.facebook.ads.AdError");
                        Class.forName("com.facebook.ads.NativeAd");
                        LogUtil.d("", "START LOAD MV FACEBOOK");
                        this.facebookAdapter = new FacebookAdapter2();
                        Context context = SdkCore.getInstance().getContext();
                        String bannerId = null;
                        // A placement ID in the arguments wins over the one in the settings; an
                        // empty argument value falls back to the settings.
                        if (this.getArguments() != null && this.getArguments().containsKey("wall_facebook_placement_id")) {
                            bannerId = this.getArguments().getString("wall_facebook_placement_id");
                        }

                        if (TextUtils.isEmpty(bannerId)) {
                            bannerId = this.wallUnit.getSettings().getFacebookPlacementId();
                        }
                        if (!TextUtils.isEmpty(bannerId)) {
                            boolean initSuccess =
                                    this.facebookAdapter.init(context, bannerId,
                                            this.wallUnit.getSettings().getFacebookKey());
                            // A failed init is thrown as ClassNotFoundException so that it ends in
                            // the same fallback to the own loader as a missing SDK.
                            if (!initSuccess) {
                                LogUtil.e("", "facebook init error");
                                throw new ClassNotFoundException();
                            }
                            TimeoutRunnable timeoutrunnable = new TimeoutRunnable(taskQueue, unitId, extras);
                            final FacebookListener facebookListener =
                                    new FacebookListener(taskQueue, unitId, extras,
                                            timeoutrunnable);
                            // Posted before loadAd, so the timer is already pending when any
                            // listener callback tries to cancel it.
                            this.handler.postDelayed(timeoutrunnable, 8000);
                            this.facebookAdapter.setListener(facebookListener);
                            // A false return is only logged. The pending timeout then moves the
                            // chain on after 8 s.
                            boolean isSuccess = this.facebookAdapter.loadAd(facebookListener);
                            if (!isSuccess) {
                                LogUtil.e("", "facebook init error");
                            }
                        } else {
                            // Without a placement ID the next queued source is tried. With an
                            // empty queue nothing is loaded and the header stays hidden.
                            if (taskQueue != null && taskQueue.size() > 0) {
                                adSourceType = taskQueue.poll();
                                this.loadAdSource(taskQueue, adSourceType, unitId, extras);
                                break;
                            }
                        }
                    } catch (Exception e) {
                        LogUtil.e("", "make true you have facebook sdk in your project!");
                        this.loadMvNative(taskQueue, 1, unitId, extras);
                    }
                } else {
                    this.loadMvNative(taskQueue, 1, unitId, extras);
                }
                break;
            case 6:
                // admob
                try {
                    Class.forName("com.google.android.gms.ads.AdLoader");
                    Class.forName("com.google.android.gms.ads.formats.NativeCustomTemplateAd");
                    LogUtil.d("wall", "START LOAD ADMOB");
                    new AdmobAdapter();
                    Context context = SdkCore.getInstance().getContext();
                    String bannerId = this.wallUnit.getSettings().getAdmobUnitId();
                    if (!TextUtils.isEmpty(bannerId)) {
                        LogUtil.d("wall", "START LOAD ADMOB");
                        AdmobAdapter admobAdapter = new AdmobAdapter();
                        // The flag cancel_admob_audo_download_image, read from the arguments with
                        // a default of false, is passed to the adapter with the "both" mode.
                        boolean initSuccess = admobAdapter.init(context, bannerId, "both", this.getArguments().getBoolean("cancel_admob_audo_download_image", false));
                        // Unlike Facebook, a failed AdMob init moves straight to the next queued
                        // source instead of falling back to the own loader.
                        if (!initSuccess) {
                            LogUtil.e("wall", "admob init error");
                            if (taskQueue != null && taskQueue.size() > 0) {
                                adSourceType = taskQueue.poll();
                                this.loadAdSource(taskQueue, adSourceType, unitId, extras);
                            }
                            break;
                        }
                        // Same timeout guard as for Facebook; AdmobListener cancels it when the
                        // SDK answers in time.
                        TimeoutRunnable timeoutrunnable = new TimeoutRunnable(taskQueue, unitId, extras);
                        final AdmobListener listener = new AdmobListener(taskQueue, unitId, extras, timeoutrunnable);
                        this.handler.postDelayed(timeoutrunnable, 8000);
                        boolean isSuccess = admobAdapter.loadAd(listener);
                        if (!isSuccess) {
                            LogUtil.e("", "admob load error");
                        }
                    } else {
                        if (taskQueue != null && taskQueue.size() > 0) {
                            adSourceType = taskQueue.poll();
                            this.loadAdSource(taskQueue, adSourceType, unitId, extras);
                            break;
                        }
                    }
                } catch (Exception e) {
                    LogUtil.e("", "make true you have admob sdk in your project!");
                    this.loadMvNative(taskQueue, 1, unitId, extras);
                }
                break;
            case 7:
                // myTarget
                try {
                    Class.forName("ru.mail.android.mytarget.nativeads.NativePromoAd");
                    Class.forName("ru.mail.android.mytarget.nativeads.views.ContentStreamAdView");
                    Context context = SdkCore.getInstance().getContext();
                    String bannerId = this.wallUnit.getSettings().getMyTargetPlacementId();
                    if (!TextUtils.isEmpty(bannerId)) {
                        LogUtil.d("wall", "START LOAD myTarget");
                        MyTargetAdapter myTarAdapter = new MyTargetAdapter();
                        boolean initSuccess = myTarAdapter.init(context, bannerId);
                        // As for AdMob, a failed myTarget init moves to the next queued source.
                        if (!initSuccess) {
                            LogUtil.e("wall", "myTarget init error");
                            if (taskQueue != null && taskQueue.size() > 0) {
                                adSourceType = taskQueue.poll();
                                this.loadAdSource(taskQueue, adSourceType, unitId, extras);
                            }
                            break;
                        }
                        TimeoutRunnable timeoutrunnable = new TimeoutRunnable(taskQueue, unitId, extras);
                        final MyTargetListener listener = new MyTargetListener(taskQueue, unitId, extras, timeoutrunnable);
                        this.handler.postDelayed(timeoutrunnable, 8000);
                        boolean isSuccess = myTarAdapter.loadAd(listener);
                        if (!isSuccess) {
                            LogUtil.e("", "myTarget load error");
                        }
                    } else {
                        if (taskQueue != null && taskQueue.size() > 0) {
                            adSourceType = taskQueue.poll();
                            this.loadAdSource(taskQueue, adSourceType, unitId, extras);
                            break;
                        }
                    }
                } catch (Exception e) {
                    LogUtil.e("", "make true you have myTarget sdk in your project!");
                    this.loadMvNative(taskQueue, 1, unitId, extras);
                }
                break;
            // Unknown IDs are passed unchanged to the own loader, which receives them as the
            // source type.
            default:
                this.loadMvNative(taskQueue, adSourceType, unitId, extras);
                break;
        }
    }

    /**
     * Records whether the tab is shown. Becoming visible is one of the two triggers of
     * loadWhenVisible, and becoming hidden only clears the flag; requests already running
     * continue.
     */
    @Override
    public final void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (this.getUserVisibleHint()) {
            this.visible = true;
            Log.i("wall", "setUservis load all");
            this.loadWhenVisible();
        } else {
            this.visible = false;
        }
    }

    /**
     * Creates the root layout once, shows the loading view and marks the view as created before
     * trying to load. A later call returns the same root after removing it from its old parent,
     * because a view can have only one parent; the loading, retry or list state it holds survives.
     */
    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                                   final Bundle savedInstanceState) {
        if (this.rootLayout == null) {
            this.rootLayout = new RelativeLayout(this.context.getApplicationContext());
            this.rootLayout.setPadding(this.padding, this.padding, this.padding, 0);

            // showLoading must come before loadWhenVisible, because the cache path replaces the
            // loading view with the list right away.
            this.showLoading();
            this.viewCreated = true;
            this.loadWhenVisible();
        } else {
            if (this.rootLayout.getParent() != null) {
                ((ViewGroup) this.rootLayout.getParent()).removeView(this.rootLayout);
            }
        }

        return this.rootLayout;
    }

    /**
     * Inflates a new loading view on every call, from the layout ID in the wall_load_id argument
     * when given, and otherwise from the bundled loading layout. It centres the view in a cleared
     * root, so rootLayout must already exist.
     */
    private void showLoading() {
        if (this.getArguments() != null && this.getArguments().containsKey("wall_load_id")) {
            this.loadingView = View.inflate(this.context, this.getArguments().getInt("wall_load_id"), null);
        } else {
            this.loadingView =
                    View.inflate(this.context, ResourceUtil.getInstance(this.context).getLayoutId("mobvista_wall_click_loading"), null);
        }
        this.rootLayout.removeAllViews();
        Log.e("TabListFragment", "mLoadingView  status: " + this.loadingView.getVisibility());
        if (this.loadingView.getVisibility() == View.GONE || this.loadingView.getVisibility() == View.INVISIBLE) {
            this.loadingView.setVisibility(View.VISIBLE);
        }
        final RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        this.rootLayout.addView(this.loadingView, params);
    }

    /**
     * Removes the loading view only when it is attached; with nothing shown the call does nothing.
     */
    private void hideLoading() {
        if (this.loadingView != null && this.rootLayout.indexOfChild(this.loadingView) != -1) {
            this.loadingView.setVisibility(View.GONE);
            this.rootLayout.removeView(this.loadingView);
        }
    }

    /**
     * Lazily creates the retry view, clears the root, centres the view and sets the message. If
     * the view cannot be built, the root is left as it was.
     */
    private void showRetry(final String content) {
        if (this.retryView == null) {
            this.retryView = this.createRetryView();
        }

        if (this.retryView != null) {
            this.rootLayout.removeAllViews();
            final RelativeLayout.LayoutParams params =
                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            // The cached retry view may still sit in another parent, and it must be detached
            // before it can be added again.
            if (this.retryView.getParent() != null) {
                ((ViewGroup) this.retryView.getParent()).removeView(this.retryView);
            }
            this.rootLayout.addView(this.retryView, params);
            ((TextView) (this.retryView
                    .findViewById(ResourceUtil.getInstance(this.context).getViewId("mobvista_retry_desc"))))
                    .setText(content);
        }
    }

    /**
     * Removes the retry view only when it is attached to the root.
     */
    private void hideRetry() {
        if (this.retryView != null && this.rootLayout.indexOfChild(this.retryView) != -1) {
            this.rootLayout.removeView(this.retryView);
        }
    }

    /**
     * Returns null when inflating the layout or finding the button throws, which makes showRetry
     * do nothing.
     */
    private View createRetryView() {
        try {
            final View retryView =
                    View.inflate(this.context,
                            ResourceUtil.getInstance(this.context).getLayoutId("mobvista_wall_retry"), null);

            Button btn = (Button) retryView.findViewById(ResourceUtil.getInstance(this.context).getViewId("mobvista_btn_wall_retry"));
            if (this.getArguments() != null && this.getArguments().containsKey("wall_button_background_id")) {
                btn.setBackgroundDrawable(this.getResources().getDrawable(this.getArguments().getInt("wall_button_background_id")));
            } else {
                btn.setBackgroundDrawable(this.getResources().getDrawable(ResourceUtil.getInstance(this.context).getDrawableId("mobvista_wall_shape_btn")));
            }

            // Retrying goes through loadWhenVisible, which only acts because the failure paths
            // leave dataLoaded false.
            btn.setOnClickListener(new OnClickListener() {

                @Override
                public final void onClick(View v) {
                    TabListFragment.this.loadWhenVisible();
                }
            });
            return retryView;
        } catch (Exception e) {
            LogUtil.e("tablist", "Exception", e);
            return null;
        }
    }

    /**
     * Builds the list once from the first batch; later batches go through the adapter. Headers
     * come in this order: the ad container, then a grid of the first 6 campaigns when there are
     * more than 6, then a row of campaigns 7 to 10 when there are more than 10, then the last
     * section title. The adapter starts at childViewStartIndex. Example: 12 campaigns give a grid
     * of 0 to 5, a row of 6 to 9 and list items 10 and 11; 8 give a grid and items 6 and 7; 5 give
     * only the list.
     */
    private void setupListView(List<CampaignEx> cpns) {
        if (this.listView != null) {
            return;
        }
        // set up the listview
        this.listView = new BottomRefreshListView(this.context);
        this.listView.setCacheColorHint(Color.TRANSPARENT);
        this.listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
        this.listView.setDividerHeight(ViewUtil.dp2px(this.context, 10.0f));
        this.listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        this.listView.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        final View loadingView =
                View.inflate(this.context,
                        ResourceUtil.getInstance(this.context).getLayoutId("mobvista_wall_loading"), null);
        this.listView.setBottomView(loadingView);
        // Reaching the bottom marks the request as paging and asks for the next page.
        this.listView.setOnScroolBottomListener(new BottomRefreshListView.OnScrollBottomListener() {
            @Override
            public final void onScrollBottom() {
                TabListFragment.this.loadingMore = true;
                TabListFragment.this.loadCampaigns();
            }
        });
        // The container is always the first header, so an ad that arrives later shows on top; it
        // stays hidden until an ad fills it.
        if (this.adContainer == null) {
            this.adContainer = new LinearLayout(this.context);
            this.adContainer.setVisibility(View.GONE);
        }
        this.listView.addHeaderView(this.adContainer);

        this.campaigns = new ArrayList<>();
        this.campaigns.addAll(cpns);
        // Installed apps are dropped before the thresholds below are checked.
        this.removeInstalledApps(cpns);
        int childViewStartIndex = 0;
        if (this.campaigns.size() > 6) {
            final String disFirstTitle = "Editors' Pick";
            childViewStartIndex = 6;
            String firstTitle = disFirstTitle;
            // Tab labels can rename each section by key: B for the grid title, C for the row title
            // and D for the list title. Every label is checked, so the last one with a matching
            // key (compared in upper case) wins.
            List<WallTabLabel> tabLabels = this.wallUnit.getTabLabels();
            if (tabLabels != null) {
                for (WallTabLabel wtl : tabLabels) {
                    firstTitle =
                            wtl.getKey().toUpperCase().equals("B") ? wtl.getLabel() : firstTitle;
                }
            }
            TextView tvFirst = new TextView(this.context);
            tvFirst.setText(firstTitle);
            // Under a right-to-left layout on API 17 and later, the section titles use
            // right-to-left text direction.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (this.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                    tvFirst.setTextDirection(View.TEXT_DIRECTION_RTL);
                }
            }
            tvFirst.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewUtil.dp2px(this.context, 16.0f));
            tvFirst.setTextColor(this.getResources().getColor(ResourceUtil.getInstance(this.context).getColorId("mobvista_layer_text")));
            this.listView.addHeaderView(tvFirst);
            View grid = this.buildGrid(this.campaigns);
            this.listView.addHeaderView(grid);

            if (this.campaigns.size() > 10) {
                final String disSecondTitle = "Awesome Apps";
                childViewStartIndex = 10;
                String secondTitle = disSecondTitle;
                if (tabLabels != null) {
                    for (WallTabLabel wtl : tabLabels) {
                        secondTitle =
                                wtl.getKey().toUpperCase().equals("C") ? wtl.getLabel() : secondTitle;
                    }
                }
                TextView tvSecond = new TextView(this.context);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (this.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                        tvSecond.setTextDirection(View.TEXT_DIRECTION_RTL);
                    }
                }
                tvSecond.setText(secondTitle);
                tvSecond.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewUtil.dp2px(this.context, 16.0f));
                tvSecond.setTextColor(this.getResources().getColor(ResourceUtil.getInstance(this.context).getColorId("mobvista_layer_text")));
                this.listView.addHeaderView(tvSecond);
                View item = this.buildCompactRow(this.campaigns);
                this.listView.addHeaderView(item);
            }
        }
        String disLastTitle = "You May Like";
        String lastTitle = disLastTitle;
        List<WallTabLabel> tabLabels = this.wallUnit.getTabLabels();
        if (tabLabels != null) {
            for (WallTabLabel wtl : tabLabels) {
                lastTitle = wtl.getKey().toUpperCase().equals("D") ? wtl.getLabel() : lastTitle;
            }
        }
        TextView tvLast = new TextView(this.context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (this.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                tvLast.setTextDirection(View.TEXT_DIRECTION_RTL);
            }
        }
        tvLast.setText(lastTitle);
        tvLast.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewUtil.dp2px(this.context, 16.0f));
        tvLast.setTextColor(this.getResources().getColor(ResourceUtil.getInstance(this.context).getColorId("mobvista_layer_text")));
        this.listView.addHeaderView(tvLast);

        // The adapter gets the whole list and the index where the header sections end.
        this.adapter = new WallAdapter(this.context, this.campaigns, childViewStartIndex);
        if (this.getArguments() != null && this.getArguments().containsKey("wall_button_background_id")) {
            this.adapter.setButtonBackground(this.getArguments().getInt("wall_button_background_id"));
        }

        this.adapter.setItemClickListener(new WallAdapter.ItemClickListener() {
            @Override
            public final void onItemClick(int position, CampaignEx campaign) {
                // List taps are recorded under area D with the adapter's position and the
                // placement ID.
                TabListFragment.this.handleAdClick(TabListFragment.this.placementId, "D", position,
                        TabListFragment.this.wallUnit.getTab(), campaign);
            }
        });

        this.listView.setAdapter(this.adapter);

        // Campaigns from the start index onward are reported as shown in area D; the grid and row
        // items report themselves while they are built.
        final List<CampaignEx> collected = new ArrayList<>();
        for (int i = childViewStartIndex; i < this.campaigns.size(); i++) {
            collected.add(this.campaigns.get(i));
        }
        this.eventCollector.collect(collected, this.wallUnit.getTab(), "D", this.placementId);
    }

    /**
     * Builds a row of four compact items, starting with the seventh campaign.
     */
    private View buildCompactRow(final List<CampaignEx> ads) {
        // Needs at least 10 campaigns, since it reads indices 6 to 9. The four columns share the
        // width left after root padding and three gaps: a 1080 px screen with 24 px padding and 30
        // px gaps gives (1080 - 48 - 90) / 4 = 235 px each.
        final int interval = ViewUtil.dp2px(this.context, 10.0f);
        final int cpmWidth = (int) ((ViewUtil.getScreenWidth(this.context) - this.padding * 2 - interval * 3) / 4f);

        final LinearLayout layout = new LinearLayout(this.context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < 4; i += 1) {
            final LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(cpmWidth, LayoutParams.WRAP_CONTENT);
            if (i == 0) {
                itemParams.setMargins(0, 0, 0, 0);
            } else {
                itemParams.setMargins(interval, 0, 0, 0);
            }
            // i + 6 skips the six grid items, while the position used in tap records is i, from 0
            // to 3.
            View content = this.buildCompactItem(i, ads.get(i + 6), cpmWidth);
            layout.addView(content, itemParams);
        }
        return layout;
    }

    /**
     * Builds one tappable card with an icon, a two-line name, and five small stars with a download
     * icon on the same row. Taps go to handleAdClick as area C, and building the card reports the
     * campaign as shown in area C.
     */
    private View buildCompactItem(final int position, final CampaignEx ad, final int itemWidth) {
        LinearLayout.LayoutParams rllp;
        final int gap = ViewUtil.dp2px(this.context, 4.0f);
        final int padding = ViewUtil.dp2px(this.context, 8.0f);
        // The icon is square: the item width minus 8 dp on both sides, for example 235 - 48 = 187
        // px.
        final int itemsize = itemWidth - padding * 2;
        final int cornerRadius = ViewUtil.dp2px(this.context, 10.0f);
        final GradientDrawable layoutDrawable = new GradientDrawable();
        layoutDrawable.setColor(Color.WHITE);
        layoutDrawable.setCornerRadius(cornerRadius);
        final LinearLayout layout = new LinearLayout(this.context);
        final Drawable shadowBg = this.getResources().getDrawable(ResourceUtil.getInstance(this.context).getDrawableId("mobvista_wall_white_shadow"));
        layout.setBackgroundDrawable(shadowBg);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        // icon
        final ImageView iconView = new ImageView(this.context);
        iconView.setTag(ad.getIconUrl());
        ImageLoadListener iconLoadListener = new ImageLoadListener() {
            @Override
            public final void onSuccessLoad(Bitmap bitmap, String url) {
                // The bitmap is applied only when the callback's URL matches the tag set above.
                if (((String) iconView.getTag()).equals(url)) {
                    iconView.setImageBitmap(bitmap);
                }
            }

            @Override
            public final void onFailedLoad(String message, String url) {
            }
        };
        ImageLoader2.getInstance(this.context).load(ad.getIconUrl(), iconLoadListener);
        rllp = new LinearLayout.LayoutParams(itemsize, itemsize);
        rllp.gravity = Gravity.CENTER_HORIZONTAL;
        layout.addView(iconView, rllp);
        // title
        final TextView appname = new TextView(this.context);
        appname.setGravity(Gravity.CENTER);
        // A fixed two-line, 27 dp name area keeps cards with short and long names at the same
        // height.
        appname.setLines(2);
        appname.setTextColor(this.getResources().getColor(ResourceUtil.getInstance(this.context).getColorId("mobvista_layer_text")));
        appname.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewUtil.dp2px(this.context, 11));
        appname.setText(ad.getAppName());
        rllp =
                new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                        ViewUtil.dp2px(this.context, 27.0f));
        rllp.gravity = Gravity.CENTER_HORIZONTAL;
        rllp.topMargin = gap;

        layout.addView(appname, rllp);
        final LinearLayout ratingRow = new LinearLayout(this.context);
        ratingRow.setGravity(Gravity.CENTER);
        StarLevelView starLevelView;
        double levelnum = ad.getRating();
        for (int i = 0; i < 5; i += 1) {
            starLevelView = new StarLevelView(this.context);
            starLevelView.setLayoutParams(new RelativeLayout.LayoutParams(ViewUtil.dp2px(this.context, 7.0f),
                    ViewUtil.dp2px(this.context, 7.0f)));
            // A star is filled while its index is below the rating, so partial ratings round up:
            // 3.5 fills four stars, 3.0 fills three and 0 fills none.
            if (i < levelnum) {
                starLevelView.setState(true);
            } else {
                starLevelView.setState(false);
            }
            ratingRow.addView(starLevelView);
        }
        rllp = new LayoutParams(LayoutParams.WRAP_CONTENT, ViewUtil.dp2px(this.context, 20.0f));
        rllp.topMargin = gap;
        rllp.gravity = Gravity.CENTER_HORIZONTAL;
        layout.addView(ratingRow, rllp);
        // install icon
        LinearLayout installbtnll = new LinearLayout(this.context);
        installbtnll.setOrientation(LinearLayout.HORIZONTAL);
        final ImageView downloadImg = new ImageView(this.context);
        downloadImg.setImageResource(ResourceUtil.getInstance(this.context).getDrawableId("mobvista_wall_install_download"));
        // The download icon is 2/9 of the icon side and is inset by 1/9; 187 px gives a 41 px icon
        // with a 20 px left margin.
        final LinearLayout.LayoutParams downloadIconParams = new LinearLayout.LayoutParams(itemsize * 2 / 9, itemsize * 2 / 9);
        downloadIconParams.bottomMargin = ViewUtil.dp2px(this.context, 2.0f);
        downloadIconParams.gravity = Gravity.CENTER_HORIZONTAL;
        downloadIconParams.leftMargin = (itemsize * 1 / 9);
        installbtnll.addView(downloadImg, downloadIconParams);
        rllp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rllp.gravity = Gravity.CENTER_HORIZONTAL;
        rllp.topMargin = gap;

        // It is added into ratingRow, so the download icon sits at the end of the star row rather
        // than on its own line.
        ratingRow.addView(installbtnll, rllp);

        // callback
        layout.setOnClickListener(new OnClickListener() {

            @Override
            public final void onClick(final View v) {
                TabListFragment.this.handleAdClick(TabListFragment.this.placementId, "C", position,
                        TabListFragment.this.wallUnit.getTab(), ad);
            }
        });
        final List<CampaignEx> collected = new ArrayList<>();
        collected.add(ad);
        this.eventCollector.collect(collected, this.wallUnit.getTab(), "C", this.placementId);
        return layout;
    }

    /**
     * Lays out the first six campaigns as two rows of three and needs at least 6. Each item is
     * (screen width - root padding - two gaps) / 3: 1080 px with 24 px padding and 30 px gaps
     * gives (1080 - 48 - 60) / 3 = 324 px.
     */
    private View buildGrid(List<CampaignEx> ads) {
        final int gap = ViewUtil.dp2px(this.context, 10.0f);
        final int itemwidth = (int) ((ViewUtil.getScreenWidth(this.context) - this.padding * 2 - gap * 2) / 3f);

        final LinearLayout pane = new LinearLayout(this.context);
        pane.setOrientation(LinearLayout.VERTICAL);
        LinearLayout rowGroup = null;
        for (int i = 0; i < 6; i++) {
            // Column 0 starts a new row group; later columns get a left gap and rows after the
            // first get a top gap.
            int colNum = i % 3;
            int row = i / 3;

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(itemwidth, LayoutParams.WRAP_CONTENT);
            if (colNum == 0) {
                rowGroup = new LinearLayout(this.context);
                rowGroup.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                if (row > 0) {
                    llp.setMargins(0, gap, 0, 0);
                }
                pane.addView(rowGroup, llp);
            } else {
                lp.setMargins(gap, 0, 0, 0);
            }

            View gridItem = this.buildGridItem(i, ads.get(i), itemwidth);
            rowGroup.addView(gridItem, lp);
        }
        return pane;
    }

    /**
     * Builds one grid card and reports it as shown in area B; taps call handleAdClick with area B
     * and the grid position 0 to 5.
     */
    private View buildGridItem(final int position, final CampaignEx ad, final int itemWidth) {
        LinearLayout.LayoutParams rllp;
        final int gap = ViewUtil.dp2px(this.context, 4.0f);
        final int padding = ViewUtil.dp2px(this.context, 10.0f);
        final int innerLayoutPadding = ViewUtil.dp2px(this.context, 2.0f);
        // The icon side is the item width minus 10 dp on each side, for example 324 - 60 = 264 px.
        final int itemsize = itemWidth - padding * 2;

        final int cornerRadius = ViewUtil.dp2px(this.context, 10.0f);
        final GradientDrawable layoutDrawable = new GradientDrawable();
        layoutDrawable.setColor(Color.WHITE);
        layoutDrawable.setCornerRadius(cornerRadius);
        final LinearLayout layout = new LinearLayout(this.context);
        final Drawable shadowBg = this.getResources().getDrawable(ResourceUtil.getInstance(this.context).getDrawableId("mobvista_wall_white_shadow"));
        layout.setBackgroundDrawable(shadowBg);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(innerLayoutPadding, padding, innerLayoutPadding, padding);
        // icon
        final ImageView iconView = new ImageView(this.context);
        iconView.setTag(ad.getIconUrl());

        ImageLoadListener iconLoadListener = new ImageLoadListener() {
            @Override
            public final void onSuccessLoad(Bitmap bitmap, String url) {
                // As in the compact card, a bitmap is applied only for the URL stored in the tag.
                if (((String) iconView.getTag()).equals(url)) {
                    iconView.setImageBitmap(bitmap);
                }
            }

            @Override
            public final void onFailedLoad(String message, String url) {
            }
        };

        ImageLoader2.getInstance(this.context).load(ad.getIconUrl(), iconLoadListener);
        rllp = new LinearLayout.LayoutParams(itemsize, itemsize);
        rllp.gravity = Gravity.CENTER_HORIZONTAL;
        layout.addView(iconView, rllp);
        // title
        final TextView appname = new TextView(this.context);
        appname.setGravity(Gravity.CENTER);
        appname.setMaxLines(2);
        appname.setTextColor(this.getResources().getColor(ResourceUtil.getInstance(this.context).getColorId("mobvista_layer_text")));
        appname.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewUtil.dp2px(this.context, 12));
        appname.setText(ad.getAppName());
        rllp =
                new LinearLayout.LayoutParams(itemsize,
                        ViewUtil.dp2px(this.context, 35.0f));
        rllp.gravity = Gravity.CENTER_HORIZONTAL;
        rllp.topMargin = gap;
        rllp.leftMargin = innerLayoutPadding * 2;
        rllp.rightMargin = innerLayoutPadding * 2;

        layout.addView(appname, rllp);
        final LinearLayout ratingRow = new LinearLayout(this.context);
        ratingRow.setGravity(Gravity.CENTER);
        StarLevelView starLevelView;
        double levelnum = ad.getRating();
        for (int i = 0; i < 5; i += 1) {
            starLevelView = new StarLevelView(this.context);
            starLevelView.setLayoutParams(new RelativeLayout.LayoutParams(ViewUtil.dp2px(this.context, 14.0f),
                    ViewUtil.dp2px(this.context, 14.0f)));
            // Same filling rule as the compact stars, drawn at 14 dp.
            if (i < levelnum) {
                starLevelView.setState(true);
            } else {
                starLevelView.setState(false);
            }
            ratingRow.addView(starLevelView);
        }
        rllp = new LayoutParams(LayoutParams.WRAP_CONTENT, ViewUtil.dp2px(this.context, 20.0f));
        rllp.gravity = Gravity.CENTER_HORIZONTAL;
        layout.addView(ratingRow, rllp);
        // install btn
        final TextView btn = new TextView(this.context);
        // The INSTALL label is not clickable itself, so taps on it reach the card's listener.
        btn.setClickable(false);
        btn.setGravity(Gravity.CENTER);
        btn.setSingleLine();
        btn.setTextColor(Color.WHITE);
        if (this.getArguments() != null && this.getArguments().containsKey("wall_button_background_id")) {
            btn.setBackgroundResource(this.getArguments().getInt("wall_button_background_id"));
        } else {
            btn.setBackgroundResource(ResourceUtil.getInstance(this.context).getDrawableId("mobvista_wall_shape_btn"));
        }

        btn.setText("INSTALL");
        btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewUtil.dp2px(this.context, 11.0f));
        // The button height is 3/10 of the icon side; 264 px gives 79 px.
        rllp =
                new LayoutParams(itemsize,
                        itemsize * 3 / 10);
        rllp.gravity = Gravity.CENTER_HORIZONTAL;
        rllp.topMargin = gap;
        layout.addView(btn, rllp);
        // callback
        layout.setOnClickListener(new OnClickListener() {

            @Override
            public final void onClick(final View v) {
                TabListFragment.this.handleAdClick(TabListFragment.this.placementId, "B", position,
                        TabListFragment.this.wallUnit.getTab(), ad);
            }
        });
        final List<CampaignEx> collected = new ArrayList<>();
        collected.add(ad);
        this.eventCollector.collect(collected, this.wallUnit.getTab(), "B", this.placementId);
        return layout;
    }

    /**
     * Adds nothing to the bundle; the tab's loaded campaigns and flags are not saved here.
     */
    @Override
    public final void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Moves on to the next ad source when the current one does not answer in time.
     */
    final class TimeoutRunnable implements Runnable {
        /**
         * Set when the timer fires, before the next source starts. The listeners check it, so a
         * late answer from a source that timed out is dropped instead of starting or showing a
         * second source.
         */
        private boolean isTimeout;
        Queue<Integer> queue;
        String unitId;
        Map<String, Object> extras;

        public TimeoutRunnable(Queue<Integer> queue, String unitId, Map<String, Object> extras) {
            this.queue = queue;
            this.unitId = unitId;
            this.extras = extras;
        }

        @Override
        public final void run() {
            this.isTimeout = true;
            // Polls the same queue object that the listener holds, so whichever of them advances
            // first consumes the next source.
            if (this.queue != null && this.queue.size() > 0) {
                int adSourceType = this.queue.poll();
                TabListFragment.this.loadAdSource(this.queue, adSourceType, this.unitId, this.extras);
            }
        }
    }

    /**
     * Receives the outcome of one myTarget request. Both callbacks first cancel the pending
     * timeout; if it has already fired, the chain has moved on and the answer is ignored. An error
     * advances to the next queued source, and a loaded ad shows its first campaign through
     * showAdContainer.
     */
    public final class MyTargetListener implements AdapterListener {

        Queue<Integer> queue;
        String unitId;
        Map<String, Object> extras;
        TimeoutRunnable timeout;

        public MyTargetListener(Queue<Integer> queue, String unitId, Map<String, Object> extras, TimeoutRunnable timeout) {
            this.queue = queue;
            this.unitId = unitId;
            this.extras = extras;
            this.timeout = timeout;
        }

        @Override
        public final void onError(String arg0) {
            if (TabListFragment.this.handler != null && this.timeout != null) {
                TabListFragment.this.handler.removeCallbacks(this.timeout);
            }
            if (this.timeout.isTimeout) {
                return;
            }
            if (this.queue != null && this.queue.size() > 0) {
                int adSourceType = this.queue.poll();
                TabListFragment.this.loadAdSource(this.queue, adSourceType, this.unitId, this.extras);
            }
        }

        @Override
        public final void onAdLoaded(List<Campaign> ads) {
            if (TabListFragment.this.handler != null && this.timeout != null) {
                TabListFragment.this.handler.removeCallbacks(this.timeout);
            }
            if (this.timeout.isTimeout) {
                return;
            }
            if (ads != null && ads.size() > 0) {

                List<CampaignEx> campaignExList = new ArrayList<>();
                for (Campaign cpn : ads) {
                    campaignExList.add((CampaignEx) cpn);
                }
                // Only the first campaign is used; the rest of the list is dropped.
                CampaignEx adv = campaignExList.get(0);
                if (adv != null) {
                    try {
                        if (TabListFragment.this.getActivity() != null) {
                            TabListFragment.this.showAdContainer(adv);
                        }
                    } catch (Exception e) {
                    }
                }
            }

        }

        @Override
        public final void onAdClicked(Campaign campaign) {
        }

        @Override
        public final void onFrameAdLoaded(List<Frame> frames) {
        }
    }

    /**
     * Receives both the adapter-style and the ads-manager callbacks of one Facebook request.
     * onError and onAdLoaded cancel the timeout and ignore late answers as the other listeners do,
     * and onError also advances the chain. The header itself is built in onAdsLoaded.
     */
    public final class FacebookListener implements FacebookAdapter2.AdsLoadListener, AdapterListener {

        Queue<Integer> queue;
        String unitId;
        Map<String, Object> extras;
        TimeoutRunnable timeout;

        public FacebookListener(Queue<Integer> queue, String unitId, Map<String, Object> extras, TimeoutRunnable timeout) {
            this.queue = queue;
            this.unitId = unitId;
            this.extras = extras;
            this.timeout = timeout;
        }

        @Override
        public final void onError(String arg0) {
            if (TabListFragment.this.handler != null && this.timeout != null) {
                TabListFragment.this.handler.removeCallbacks(this.timeout);
            }
            if (this.timeout.isTimeout) {
                return;
            }
            if (this.queue != null && this.queue.size() > 0) {
                int adSourceType = this.queue.poll();
                TabListFragment.this.loadAdSource(this.queue, adSourceType, this.unitId, this.extras);
            }
        }

        @Override
        public final void onAdLoaded(List<Campaign> arg0) {
            if (TabListFragment.this.handler != null && this.timeout != null) {
                TabListFragment.this.handler.removeCallbacks(this.timeout);
            }
            // Nothing is shown from this callback; the header comes from onAdsLoaded.
            if (this.timeout.isTimeout) {
                return;
            }
        }

        @Override
        public final void onAdClicked(Campaign campaign) {
        }

        @Override
        public final void onAdsLoaded(NativeAdsManager manager, List<CampaignEx> ads, int useCampaignNumber) {
            if (TabListFragment.this.adContainer == null) {
                TabListFragment.this.adContainer = new LinearLayout(TabListFragment.this.context);
            }
            TabListFragment.this.adContainer.setVisibility(View.VISIBLE);
            TabListFragment.this.adContainer.setOrientation(LinearLayout.HORIZONTAL);
            if (TabListFragment.this.getActivity() == null) {
                return;
            }
            if (ads != null && ads.size() == 1) {
                final CampaignEx ad = ads.get(0);
                CampaignEx adv = null;
                adv = ad;
                TabListFragment.this.showFeedAd(adv);
                TabListFragment.this.adContainer.addView(TabListFragment.this.feedLayout, new LinearLayout.LayoutParams(-1, -2));
            } else {
                TabListFragment.this.adScrollView = new MVNativeAdScrollView(TabListFragment.this.getActivity(), manager, new NativeAdScrollView.AdViewProvider() {
                    @Override
                    public final void destroyView(NativeAd nativead, View view) {
                        nativead.unregisterView();
                    }

                    @Override
                    public final View createView(NativeAd facebookNativeAd, int position) {
                        Log.e("TabListFragment", "createView");
                        CampaignEx adv = new CampaignEx();
                        adv.setId(facebookNativeAd.getId());
                        adv.setAppName(facebookNativeAd.getAdTitle());
                        adv.setAppDesc(facebookNativeAd.getAdBody());
                        adv.setIconUrl(facebookNativeAd.getAdIcon().getUrl());
                        adv.setImageUrl(facebookNativeAd.getAdCoverImage().getUrl());
                        adv.setTimestamp(System.currentTimeMillis());
                        adv.setAdCall(facebookNativeAd.getAdCallToAction());
                        adv.setType(3);
                        adv.setNativead(facebookNativeAd);
                        if (facebookNativeAd.getAdStarRating() != null) {
                            adv.setRating(facebookNativeAd.getAdStarRating().getValue());
                        }
                        TabListFragment.this.showFeedAd(adv);
                        return TabListFragment.this.feedLayout;
                    }
                }, useCampaignNumber);
                TabListFragment.this.adContainer.addView(TabListFragment.this.adScrollView, new LinearLayout.LayoutParams(-1, -2));
            }
        }

        @Override
        public final void onFrameAdLoaded(List<Frame> frames) {
        }
    }

    /**
     * Same timeout handling as the other listeners; an error advances the chain, and the first
     * loaded ad is shown through showAdmobAd.
     */
    public final class AdmobListener implements AdapterListener {

        Queue<Integer> queue;
        String unitId;
        Map<String, Object> extras;
        TimeoutRunnable timeout;

        public AdmobListener(Queue<Integer> queue, String unitId, Map<String, Object> extras, TimeoutRunnable timeout) {
            this.queue = queue;
            this.unitId = unitId;
            this.extras = extras;
            this.timeout = timeout;
        }

        @Override
        public final void onError(String arg0) {
            if (TabListFragment.this.handler != null && this.timeout != null) {
                TabListFragment.this.handler.removeCallbacks(this.timeout);
            }
            if (this.timeout.isTimeout) {
                return;
            }
            if (this.queue != null && this.queue.size() > 0) {
                int adSourceType = this.queue.poll();
                TabListFragment.this.loadAdSource(this.queue, adSourceType, this.unitId, this.extras);
            }
        }

        @Override
        public final void onAdLoaded(List<Campaign> ads) {
            if (TabListFragment.this.handler != null && this.timeout != null) {
                TabListFragment.this.handler.removeCallbacks(this.timeout);
            }
            if (this.timeout.isTimeout) {
                return;
            }
            if (ads != null && ads.size() > 0) {

                List<CampaignEx> campaignExList = new ArrayList<>();
                for (Campaign cpn : ads) {
                    campaignExList.add((CampaignEx) cpn);
                }
                // Only the first ad is shown, and a failure while building it is swallowed like
                // the other header paths.
                CampaignEx adv = campaignExList.get(0);
                if (adv != null) {
                    try {
                        if (TabListFragment.this.getActivity() != null) {
                            TabListFragment.this.showAdmobAd(adv);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }

        @Override
        public final void onAdClicked(Campaign campaign) {
        }

        @Override
        public final void onFrameAdLoaded(List<Frame> frames) {
        }
    }
}
