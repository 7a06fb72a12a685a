package com.cysavan.android.gpulumera.gallery;

import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.loader.GalleryLoader;
import com.cysavan.android.gpulumera.media.AlbumItem;
import com.elvaren.android.ad.AdManager;
import com.elvaren.base.BaseActivity;
import com.elvaren.base.helper.log.Logger;
import com.elvaren.base.ui.flexibleadapter.FlexibleAdapter;
import com.elvaren.base.ui.flexibleadapter.items.BaseItem;
import com.facebook.ads.NativeAd;
import com.mopub.nativeads.NativeAdFactory;

import java.util.ArrayList;

/**
 * The album: the media store's photos in day sections, 100 rows a page with more on scrolling, ad
 * cells where the loader puts them, and the albums (buckets) list with "All Photos" first. With the
 * extra "isImageGetIntent" it picks a photo for the caller (RESULT_OK with its media store Uri);
 * otherwise a chosen photo opens in the editor.
 */
public class ActivityAlbum extends BaseActivity implements GalleryLoader.LoadListener, GalleryLoader.CompleteListener,
        FlexibleAdapter.OnItemClickListener, NativeAdItem.AdRetryListener, AdapterView.OnItemClickListener {

    private boolean imageGetIntent;
    private AlbumGridFragment gridFragment;
    private GalleryLoader loader;
    private GalleryLoader bucketLoader;
    private final ArrayList<BaseItem> items = new ArrayList<>();
    private final ArrayList<AlbumItem> buckets = new ArrayList<>();
    private ArrayAdapter<AlbumItem> albumAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);
        imageGetIntent = getIntent().getBooleanExtra("isImageGetIntent", false);

        gridFragment = (AlbumGridFragment) getSupportFragmentManager().findFragmentById(R.id.layout_album_grid);
        if (gridFragment == null) {
            gridFragment = AlbumGridFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.layout_album_grid, gridFragment).commit();
        }
        // the loader's ad lines fill a whole row
        gridFragment.setFullSpanViewType(R.layout.layout_ad);

        albumAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<AlbumItem>());
        ListView albumList = (ListView) findViewById(R.id.list_album);
        albumList.setAdapter(albumAdapter);
        albumList.setOnItemClickListener(this);

        bucketLoader = new GalleryLoader(this).setDataList(buckets).setItemClass(AlbumItem.class).setCompleteListener(this);
        bucketLoader.loadBuckets();

        loader = new GalleryLoader(this).setDataList(items).setSectionList(new ArrayList<AdSource>())
                .setItemClass(PhotoItem.class)
                .setSectionMode(true, GalleryLoader.InsertMode.ADD_WITH_CELL)
                .setNativeAd(new NativeAd(this, "YOUR_FACEBOOK_PLACEMENT_ID"))
                .setAdListener(this)
                .setLoadListener(this);
        loadImages(null);
    }

    /**
     * Loads the first page of a bucket's photos, or of all photos for null.
     */
    private void loadImages(String bucketName) {
        gridFragment.clearAll();
        loader.setBucketName(bucketName).setLoadMode(GalleryLoader.LoadMode.INIT).loadItems();
    }

    /**
     * The grid's endless scroll: the next page, while the media store has more rows.
     */
    public void loadMoreImages() {
        if (loader.hasMore()) {
            loader.setLoadMode(GalleryLoader.LoadMode.CONTINUE).loadItems();
        }
    }

    @Override
    public void onFirstItem() {
    }

    @Override
    public void onLoadFinished() {
        gridFragment.setItems(items);
    }

    @Override
    public void onBucketsLoaded() {
        albumAdapter.clear();
        albumAdapter.addAll(buckets);
    }

    /**
     * A tap on the albums list: its first entry is "All Photos".
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        loadImages(position == 0 ? null : albumAdapter.getItem(position).getName());
    }

    /**
     * A tap on the grid: a photo is picked for the caller or opened in the editor.
     */
    @Override
    public boolean onItemClick(int position) {
        BaseItem item = gridFragment.getItem(position);
        if (!(item instanceof PhotoItem)) {
            return false;
        }
        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ((PhotoItem) item).index);
        if (imageGetIntent) {
            setResult(RESULT_OK, new Intent().setData(uri));
            finish();
        } else {
            openEditor(uri);
        }
        return true;
    }

    /**
     * Opens the photo in the editor. The editor is not written yet (the editor issue fills this in).
     */
    protected void openEditor(Uri uri) {
        Logger.e("editor not available yet for " + uri);
    }

    /**
     * Loads the Adx native ad of an ad line's unit once; the line is shown again when it arrives.
     */
    @Override
    public void onAdRetry(String adUnitId, final int position) {
        if (!AdManager.getInstance().isAdLoaded(adUnitId)) {
            AdManager.getInstance().loadNativeAdWithBinder(this, adUnitId, R.layout.item_album_native_ad, R.id.tv_ad_title, 0, R.id.iv_ad_icon, R.id.iv_ad_cover, 0);
            AdManager.getInstance().loadAdxAd(adUnitId, new NativeAdFactory.NativeAdListener() {
                @Override
                public void onSuccess(String s, com.mopub.nativeads.NativeAd nativeAd) {
                    gridFragment.refreshAdItem(position);
                }

                @Override
                public void onFailure(String s) {
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        loader.release();
        bucketLoader.release();
        gridFragment.releaseResources();
        super.onDestroy();
    }
}
