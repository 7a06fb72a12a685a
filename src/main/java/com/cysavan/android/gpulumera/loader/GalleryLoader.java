/*
 * Loads device media from the Android MediaStore on an RxJava io thread and fills caller-supplied
 * lists with gallery entries, then switches to the main thread to notify listeners. loadItems
 * queries images, videos or both, drops unusable rows, groups the rest into sections keyed by a
 * date string, and can interleave native ad entries according to the insert mode. A pass stops
 * once its counter reaches 100, and the cursor stays open so a later CONTINUE call resumes where
 * it left off. loadBuckets runs a grouped query that builds album entries with counts, headed by
 * an all-items album. The chained setters configure the loader before a load, and one shared
 * loading flag keeps a second load of either kind from starting while one runs.
 */
package com.cysavan.android.gpulumera.loader;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import com.facebook.ads.NativeAd;
import com.elvaren.base.helper.log.Logger;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.AppConfig;
import com.cysavan.android.gpulumera.data.BucketItem;
import com.cysavan.android.gpulumera.gallery.AdSource;
import com.cysavan.android.gpulumera.gallery.FacebookAdItem;
import com.cysavan.android.gpulumera.gallery.NativeAdItem;
import com.cysavan.android.gpulumera.gallery.PhotoItem;
import com.cysavan.android.gpulumera.media.AlbumItem;
import com.cysavan.android.gpulumera.media.VideoItem;
import com.cysavan.android.gpulumera.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class GalleryLoader {
    /**
     * onFirstItem is called from inside the background subscribe, so on an io scheduler thread,
     * and only in INIT mode for the first row that passes the filters. onLoadFinished runs on the
     * main thread after each successful pass.
     */
    public interface LoadListener {
        void onFirstItem();

        void onLoadFinished();
    }

    /**
     * Called on the main thread after loadBuckets has filled dataList; it is not called when that
     * load ends in onError.
     */
    public interface CompleteListener {
        void onBucketsLoaded();
    }

    public enum InsertMode {
        ADD_WITH_UNIT, ADD_WITH_ARRAY_UNIT, ADD_WITH_LINE, ADD_WITH_CELL,
        ADD_WITH_LINE_FRONT_OF_HEADER, ADD_WITH_LINE_END_OF_SECTION, ADD_WITH_LINE_BEHIND_OF_HEADER;

        /**
         * Linear search over the constants in declaration order, so fromOrdinal(4) gives
         * ADD_WITH_LINE_FRONT_OF_HEADER, while any value outside 0 to 6, such as 9 or -1, falls
         * back to ADD_WITH_UNIT.
         */
        public static InsertMode fromOrdinal(int value) {
            for (InsertMode mode : InsertMode.values()) {
                if (mode.ordinal() == value) return mode;
            }
            return InsertMode.ADD_WITH_UNIT;
        }
    }

    public enum LoadMode {INIT, CONTINUE}

    public enum MediaType {IMAGES, VIDEOS, IMAGE_AND_VIDEO}

    private Context context;
    /**
     * Caller-owned output list; entries are appended through an unchecked cast to
     * ArrayList<Object>, so it receives media items and ad items mixed together.
     */
    private ArrayList<?> dataList;
    /**
     * In PhotoItem mode every new section appends its AdSource here, so this list must be set
     * before such a load.
     */
    private ArrayList<AdSource> sectionList;

    /**
     * Kept open between passes so CONTINUE reads on from its current position; onNext closes and
     * nulls it once it is exhausted.
     */
    private Cursor cursor = null;
    private LoadListener loadListener = null;
    /**
     * Both background loops hold this lock for the whole time they append to dataList.
     */
    private final Object lock = new Object();

    /**
     * PhotoItem entries whose time exceeds this value get waterMark set; the default
     * Long.MAX_VALUE means no row can exceed it.
     */
    private long dateLimit = Long.MAX_VALUE;
    /**
     * Nothing in this class sets this to false, so each INIT pass and each loadBuckets call
     * empties the lists first.
     */
    private boolean clearOnLoad = true;
    /**
     * When positive, it is appended to the sort order as a LIMIT clause; the default -1 adds none.
     */
    private int itemLimit = -1;
    private MediaType mediaType = MediaType.IMAGES;
    private String todayLabel = "";

    /**
     * Holds the Class passed to setItemClass; addItem and loadBuckets compare it by identity to
     * pick what to build, and any other class produces no entries.
     */
    private Object itemClass = null;
    private AdSource.SectionStyle headerCallback;

    /**
     * Next index to give a newly seen date key. It starts at 1 and is reset only by an INIT pass,
     * so CONTINUE passes extend the same sections.
     */
    private int sectionIndex = 1;
    /**
     * Maps each date key to the section index it was first given.
     */
    private Map<String, Integer> sectionIndexMap = new HashMap<>();
    private int pendingCount = 0;
    private NativeAdItem.AdRetryListener adListener;

    /**
     * When false, the line counters and addAdLine and addAdCell do nothing, so no ads are inserted
     * through those paths.
     */
    private boolean useSections = false;
    private InsertMode insertMode = InsertMode.ADD_WITH_CELL;
    /**
     * In ADD_WITH_ARRAY_UNIT mode an ad line is armed when dataList.size() equals exactly one of
     * these values.
     */
    private int[] arrayUnits = new int[]{10, 15, 100, 200, 500};
    /**
     * Interval for ADD_WITH_UNIT (list size) and ADD_WITH_LINE (row count).
     */
    private int unitSize = 30;

    /**
     * Cells placed in the current three-cell line of the current section; a value divisible by 3
     * marks the end of a line.
     */
    private int lineCounter = 0;
    /**
     * Completed lines, advanced on every third cell of a section; ADD_WITH_LINE arms an ad when it
     * reaches a multiple of unitSize.
     */
    private int rowCounter = 0;
    /**
     * Set when an ad line is due, cleared once one is inserted at the next line end.
     */
    private boolean adPending = false;
    /**
     * Set false by the first ad cell; nothing here sets it back, so at most one ad cell is added
     * per loader.
     */
    private boolean adAvailable = true;
    private NativeAd nativeAd;

    private String bucketName = null;
    private int parentId = -1;
    private LoadMode loadMode = LoadMode.INIT;
    /**
     * Name given to the synthetic album that heads the bucket list.
     */
    public static String allPhotosName = "All Photos";

    /**
     * Set before a load starts and cleared on the main thread in onNext or onError.
     */
    private boolean loading = false;

    /**
     * Reset when a load subscribes and incremented for each PhotoItem marked with waterMark.
     */
    private int skippedCount = 0;
    private CompleteListener completeListener = null;

    public GalleryLoader(Context context) {
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        todayLabel = this.context.getResources().getString(R.string.gallery_today);

        Logger.e("testtt2 " + InsertMode.ADD_WITH_ARRAY_UNIT.ordinal() + " " + InsertMode.ADD_WITH_LINE_FRONT_OF_HEADER.ordinal());
    }

    public GalleryLoader setNativeAd(NativeAd fbAd) {
        nativeAd = fbAd;
        return this;
    }

    public GalleryLoader setAdListener(NativeAdItem.AdRetryListener adListener) {
        this.adListener = adListener;
        return this;
    }

    public GalleryLoader setDataList(ArrayList<?> list) {
        dataList = list;
        return this;
    }

    public GalleryLoader setSectionList(ArrayList<AdSource> list) {
        sectionList = list;
        return this;
    }

    public GalleryLoader setHeaderCallback(AdSource.SectionStyle callback) {
        headerCallback = callback;
        return this;
    }

    public GalleryLoader setDateLimit(long limit) {
        dateLimit = limit;
        return this;
    }

    public GalleryLoader setMediaType(MediaType type) {
        mediaType = type;
        return this;
    }

    public GalleryLoader setLoadMode(LoadMode mode) {
        loadMode = mode;
        return this;
    }

    /**
     * The argument is stored as an Object and later compared by identity with BucketItem,
     * PhotoItem, VideoItem or AlbumItem class objects.
     */
    public GalleryLoader setItemClass(Class inClass) {
        itemClass = inClass;
        return this;
    }

    /**
     * Turns the ad counters on or off and selects where ads go; the default mode is ADD_WITH_CELL.
     */
    public GalleryLoader setSectionMode(boolean on, InsertMode mode) {
        useSections = on;
        insertMode = mode;
        return this;
    }

    public GalleryLoader setLoadListener(LoadListener listener) {
        loadListener = listener;
        return this;
    }

    public GalleryLoader setCompleteListener(CompleteListener completeListener) {
        this.completeListener = completeListener;
        return this;
    }

    /**
     * Only the INIT queries for IMAGES and VIDEOS filter by this; a null or empty name loads every
     * bucket.
     */
    public GalleryLoader setBucketName(String bucket) {
        bucketName = bucket;
        return this;
    }

    /**
     * Runs one pass. INIT builds a new query and clears the lists; CONTINUE reuses the cursor left
     * by the previous pass. Exceptions thrown in the background, including the checks below, reach
     * onError, which only logs and clears the flag.
     */
    public void loadItems() {
        // Only one load runs at a time. The flag is cleared in onNext, after the listeners have
        // run, or in onError.
        if (loading) {
            return;
        }
        Logger.e(loadMode + " " + mediaType);
        loading = true;
        Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> emitter) throws Exception {
                // dataList and itemClass must be set; throwing here ends the load through onError,
                // so no listener is called.
                if (dataList == null) {
                    throw new NullPointerException("mDataList is null");
                }

                if (itemClass == null) {
                    throw new NullPointerException("mArrayClass is null");
                }

                // A CONTINUE pass needs a cursor left open by an earlier pass; hasMore returning
                // true implies one is present.
                if (loadMode == LoadMode.CONTINUE && cursor == null) {
                    throw new NullPointerException("CONTINUE Mode,but mCursor is null");
                }

                if (loadMode == LoadMode.INIT) {
                    String[] requestedColumns = null;
                    Uri uri;
                    String sortOrder;
                    String select = null;

                    // Only this query requests TITLE and SIZE, so the zero-size filter and item
                    // titles apply to images only.
                    if (mediaType == MediaType.IMAGES) {
                        uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

                        requestedColumns = new String[]{
                                MediaStore.Images.Media._ID,
                                MediaStore.Images.Media.TITLE,
                                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                                MediaStore.Images.Media.DATA,
                                MediaStore.Images.Media.DATE_MODIFIED,
                                MediaStore.MediaColumns.SIZE};

                        if (bucketName != null && !bucketName.isEmpty()) {
                            // Single quotes are doubled for the SQL literal, so a bucket named
                            // It's Here gives BUCKET_DISPLAY_NAME = 'It''s Here'.
                            select = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = '" + bucketName.replace("'", "''") + "'";
                        }
                        sortOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC, " +
                                MediaStore.Images.Media.DATE_MODIFIED + " DESC, " +
                                MediaStore.Images.Media.DATE_ADDED + " DESC";

                    } else if (mediaType == MediaType.VIDEOS) {
                        uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        requestedColumns = new String[]{
                                MediaStore.Video.Media._ID,
                                MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                                MediaStore.Video.Media.DATA,
                                MediaStore.Video.Media.DATE_MODIFIED};

                        if (bucketName != null && !bucketName.isEmpty()) {
                            select = MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " = '" + bucketName.replace("'", "''") + "'";
                        }
                        sortOrder = MediaStore.Video.Media.DATE_TAKEN + " DESC, " +
                                MediaStore.Video.Media.DATE_MODIFIED + " DESC, " +
                                MediaStore.Video.Media.DATE_ADDED + " DESC";

                    } else {
                        // The Files table holds both kinds; MEDIA_TYPE is requested so each row
                        // can be marked as video, and with no bucket column the folder name comes
                        // from the path.
                        uri = MediaStore.Files.getContentUri("external");
                        requestedColumns = new String[]{
                                MediaStore.Files.FileColumns._ID,
                                MediaStore.Files.FileColumns.MEDIA_TYPE,
                                MediaStore.Files.FileColumns.DATA,
                                MediaStore.Files.FileColumns.DATE_MODIFIED};
                        if (parentId > -1) {
                            select = " AND " + MediaStore.Files.FileColumns.PARENT + " = " + parentId;
                        } else {
                            // Without a parent filter, only rows whose type is image or video are
                            // kept.
                            select = MediaStore.Files.FileColumns.MEDIA_TYPE +
                                    "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR " +
                                    MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
                        }
                        sortOrder = MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC, " +
                                MediaStore.Files.FileColumns.DATE_ADDED + " DESC";
                    }

                    if (itemLimit > 0) {
                        // The limit rides on the sort order string, so a limit of 50 yields
                        // ordering clauses ending in LIMIT 50.
                        sortOrder += " LIMIT " + itemLimit;
                    }

                    cursor = context.getContentResolver().query(uri,
                            requestedColumns,
                            select,
                            null,
                            sortOrder);

                    // Emptying the lists and section map here starts section numbering again at 1
                    // for the new result.
                    if (clearOnLoad) {
                        dataList.clear();
                        if (sectionList != null) sectionList.clear();
                        sectionIndexMap.clear();
                        sectionIndex = 1;
                    }

                    Logger.e("cursor load " + cursor.getCount());
                }

                // getColumnIndex returns -1 for a column the current projection lacks, and most
                // reads below check for -1, so one loop serves all three queries.
                int bucketColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                int dataColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                int modifyDateColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED);
                int idColumn = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
                int titleColumn = cursor.getColumnIndex(MediaStore.MediaColumns.TITLE);
                int typeColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE);
                int sizeColumn = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);

                int counter = 0;
                // Each pass resets the line counters before reading, so ad spacing restarts at
                // every pass.
                synchronized (lock) {
                    resetVideoCounters();
                    while (cursor.moveToNext()) {
                        String path = "";
                        if (dataColumn != -1) {
                            path = cursor.getString(dataColumn);
                        }

                        String subTitle;
                        // With no bucket column the folder comes from the path, so
                        // /storage/emulated/0/DCIM/Camera/a.jpg gives Camera; this needs at least
                        // one slash in the path.
                        if (bucketColumn == -1 && path != null) {
                            String[] array = path.split("/");
                            subTitle = array[array.length - 2];
                        } else {
                            subTitle = cursor.getString(bucketColumn);
                        }

                        // Bucket names holding any of these percent-encoded sequences are skipped
                        // entirely.
                        if (subTitle != null && (subTitle.contains("%3A") || subTitle.contains("%2F") || subTitle.contains("%3F"))) {
                            Logger.e("!!!! pass bucket=" + subTitle);
                            continue;
                        }

                        // The test is case-sensitive and checks only the ending, so a.gif is
                        // skipped and a.GIF is kept.
                        if ((path != null) && path.endsWith("gif")) {
                            Logger.e("!!!! pass gif");
                            continue;
                        }

                        // Only the images query has a size column, so zero-byte rows are dropped
                        // only there.
                        if (sizeColumn != -1 && cursor.getInt(sizeColumn) == 0) {
                            Logger.e("!!!! pass size 0");
                            continue;
                        }

                        // Rows are counted only after the filters, so skipped rows do not count
                        // toward the limit of 100 per pass.
                        counter++;

                        // This runs on the background thread, before the first row is added to
                        // dataList.
                        if (counter == 1 && loadMode == LoadMode.INIT && loadListener != null) {
                            loadListener.onFirstItem();
                        }

                        // A pass stops when counter reaches 100, before that row is added; the cursor
                        // steps back so the next pass starts with it. counter also grows for each ad
                        // line that addAdLine inserts.
                        if (counter == 100) {
                            cursor.moveToPrevious();
                            break;
                        }

                        // A row with no modified date keeps an empty key and a time of 0, so all
                        // such rows share one section.
                        String date = "";
                        long dateTaken = 0;
                        if (modifyDateColumn != -1) {
                            dateTaken = cursor.getLong(modifyDateColumn);
                            date = Util.paserTimeToYM(dateTaken);
                        }

                        int imgId = -1;
                        if (idColumn != -1) {
                            imgId = cursor.getInt(idColumn);
                        }

                        String title = "";
                        if (titleColumn != -1) {
                            title = cursor.getString(titleColumn);
                        }

                        // A duration of -1 marks a non-video; addItem copies the video fields only
                        // when duration is above -1.
                        long durationInSecond = -1L;
                        int width = 0;
                        int height = 0;
                        int rotation = 0;
                        boolean isVideo = false;
                        // The type column exists only in the Files query; otherwise only a VIDEOS
                        // load treats rows as videos.
                        if (typeColumn != -1) {
                            if (cursor.getInt(typeColumn) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                                isVideo = true;
                            }
                        } else if (mediaType == MediaType.VIDEOS) {
                            isVideo = true;
                        }

                        if (isVideo) {
                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                            try {
                                retriever.setDataSource(path);

                                String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                                String sWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                                String sHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                                String sRotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                                // Metadata gives milliseconds, so 2500 rounds to 3 seconds. A
                                // video with zero or negative duration is skipped here after
                                // counter was raised, so it still uses up one of the 100 slots.
                                long duration = Long.parseLong(time);
                                durationInSecond = Math.round(((float) duration) / 1000);
                                if (duration <= 0l) {
                                    Logger.e("query video abnormal pass!");
                                    continue;
                                }
                                if (sWidth != null) {
                                    width = Integer.parseInt(sWidth);
                                } else {
                                    width = 0;
                                }
                                if (sHeight != null) {
                                    height = Integer.parseInt(sHeight);
                                } else {
                                    height = 0;
                                }
                                rotation = sRotation != null ? Integer.parseInt(sRotation) : 0;
                                Logger.e("query video : " + width + " " + height + " " + sRotation + " " + durationInSecond);
                            } catch (RuntimeException e) {
                                continue;
                            } finally {
                                try {
                                    retriever.release();
                                } catch (Exception ignored) {
                                }
                            }
                        }

                        // A new key takes the current index before it is raised, so the first key
                        // A maps to 1, sectionIndex becomes 2, and sectionIndex - 1 passes 1. For
                        // a row of a known key, sectionIndex - 1 is the newest section, so addItem
                        // reads the row's own index from the map.
                        boolean sectioned = sectionIndexMap.containsKey(date);
                        updateLineCounters(!sectioned);
                        if (!sectioned) {
                            sectionIndexMap.put(date, sectionIndex);
                            sectionIndex++;
                        }

                        // When the ad cell takes a new key's slot, the key is already mapped, so
                        // the row read again is filed as sectioned under the same section without
                        // a second header.
                        if (!addAdCell(counter, date, sectioned, sectionIndex - 1)) {
                            addItem(path, dateTaken, date, imgId, title, subTitle, sectioned, sectionIndex - 1, durationInSecond, width, height, rotation);
                        } else {
                            // the ad cell took this slot, so read the same row again
                            cursor.moveToPrevious();
                        }

                        // addAdLine returns counter plus one when it inserts an ad line, so ad
                        // lines count toward the 100 limit.
                        counter = addAdLine(counter, date);
                    }
                }
                // One value is emitted per pass, so the observer's onNext runs once per successful
                // pass.
                emitter.onNext(new Object());
                emitter.onComplete();
            }
        }).
                subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Observer<Object>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Closes any cursor kept from an earlier load before the new query
                        // replaces it.
                        if (loadMode == LoadMode.INIT) {
                            if (cursor != null) cursor.close();
                        }
                        skippedCount = 0;
                    }

                    @Override
                    public void onNext(Object value) {
                        Logger.e("Result : " + ((AppConfig.componentList != null) ? AppConfig.componentList.size() : "LoadComplete!!"));
                        if (loadMode == LoadMode.INIT) {
                            // A result under 100 rows that was read to its end is released after
                            // the first pass. Others stay open so a CONTINUE load can read
                            // further, and hasMore reports true.
                            if (cursor != null && !cursor.isClosed() && cursor.getCount() < 100 && cursor.isAfterLast()) {
                                cursor.close();
                                cursor = null;
                            }
                        } else {
                            // After a CONTINUE pass, the cursor is closed and nulled once it sits
                            // on or past the last row, which makes hasMore return false.
                            if (cursor != null && !cursor.isClosed()) {
                                if (cursor.isLast()) {
                                    cursor.close();
                                    cursor = null;
                                }
                                if (cursor != null && cursor.isAfterLast()) {
                                    cursor.close();
                                    cursor = null;
                                }
                            }
                        }
                        // The listener runs while loading is still true, so a loadItems call made
                        // from inside onLoadFinished returns without doing anything.
                        if (loadListener != null) loadListener.onLoadFinished();
                        loading = false;
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.e("Error : " + e.getLocalizedMessage());
                        // Clearing the flag here lets a later load start after a failed one.
                        loading = false;
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Builds one album entry per bucket from a grouped query, plus a leading all-items album when
     * itemClass is AlbumItem. It shares the loading flag with loadItems, so neither starts while
     * the other runs.
     */
    public void loadBuckets() {
        if (loading) {
            return;
        }

        loading = true;
        Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> emitterSingle) throws Exception {
                if (dataList == null) {
                    throw new NullPointerException("mDataList is null");
                }

                if (itemClass == null) {
                    throw new NullPointerException("mArrayClass is null");
                }

                Uri uri;
                String[] projections;
                String selection;
                String sortOrder;
                // Index of the count column, the third entry of every projection below.
                int countIndex = 2;

                // each selection closes the WHERE clause early to append a GROUP BY
                if (mediaType == MediaType.IMAGES) {
                    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    projections = new String[]{
                            "DISTINCT " + MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                            MediaStore.Images.Media.DATA,
                            "count(" + MediaStore.Images.Media.BUCKET_DISPLAY_NAME + ")"};
                    // If the provider wraps the selection in parentheses, this yields WHERE
                    // (BUCKET_DISPLAY_NAME IS NOT NULL) GROUP BY (BUCKET_DISPLAY_NAME), so each
                    // bucket comes back as one row with its count.
                    selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " IS NOT NULL) GROUP BY (" + MediaStore.Images.Media.BUCKET_DISPLAY_NAME;
                    sortOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC, " +
                            MediaStore.Images.Media.DATE_MODIFIED + " DESC, " +
                            MediaStore.Images.Media.DATE_ADDED + " DESC";
                } else if (mediaType == MediaType.VIDEOS) {
                    uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    projections = new String[]{
                            "DISTINCT " + MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                            MediaStore.Video.Media.DATA,
                            "count(" + MediaStore.Video.Media.BUCKET_DISPLAY_NAME + ")"};
                    selection = MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " IS NOT NULL) GROUP BY (" + MediaStore.Video.Media.BUCKET_DISPLAY_NAME;
                    sortOrder = MediaStore.Video.Media.DATE_TAKEN + " DESC, " +
                            MediaStore.Video.Media.DATE_MODIFIED + " DESC, " +
                            MediaStore.Video.Media.DATE_ADDED + " DESC";
                } else {
                    uri = MediaStore.Files.getContentUri("external");
                    // The combined query groups by PARENT, the folder id, since the Files
                    // projection has no bucket column.
                    projections = new String[]{
                            "DISTINCT " + MediaStore.Files.FileColumns.PARENT,
                            MediaStore.Files.FileColumns.DATA,
                            "count(" + MediaStore.Files.FileColumns.PARENT + ")"};
                    selection = MediaStore.Files.FileColumns.MEDIA_TYPE +
                            "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR " +
                            MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + " AND " +
                            MediaStore.Files.FileColumns.PARENT + " IS NOT NULL) GROUP BY (" + MediaStore.Files.FileColumns.PARENT;
                    sortOrder = MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC, " +
                            MediaStore.Files.FileColumns.DATE_ADDED + " DESC";
                }
                Cursor cursor = context.getContentResolver().query(
                        uri,
                        projections,
                        selection,
                        null,
                        sortOrder);
                // The list is cleared each time, so the result always replaces what was there.
                if (clearOnLoad) {
                    dataList.clear();
                    if (sectionList != null) sectionList.clear();
                }
                Logger.e("cursor load " + cursor.getCount());

                int imgId;
                String title;

                int bucketColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                int dataColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                // Only the Files projection includes PARENT; in the other modes every album gets
                // parentId -1.
                int parentColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.PARENT);
                int count = 0;
                int totalCount = 0;

                synchronized (lock) {
                    while (cursor.moveToNext()) {
                        // The DATA value of the row kept for each group serves as the album's
                        // cover path.
                        title = cursor.getString(dataColumn);

                        // This local shadows the bucketName field, so the load filter set by
                        // setBucketName is not used here.
                        String bucketName;
                        if (bucketColumn == -1) {
                            String path = title;
                            String[] array = path.split("/");
                            // The folder name is the second-to-last path segment, so
                            // .../Pictures/Trips/x.jpg gives Trips.
                            bucketName = array[array.length - 2];
                        } else {
                            bucketName = cursor.getString(bucketColumn);
                        }

                        if (bucketName.contains("%3A") || bucketName.contains("%2F") || bucketName.contains("%3F")) {
                            Logger.e("!!!! pass bucket=" + bucketName);
                            continue;
                        }

                        imgId = -1;
                        if (parentColumn != -1) {
                            imgId = cursor.getInt(parentColumn);
                        }

                        // A null count leaves 0, which then adds nothing to the total.
                        int imgCount = 0;
                        if (!cursor.isNull(countIndex)) {
                            imgCount = cursor.getInt(countIndex);
                        }

                        if (itemClass == AlbumItem.class) {
                            // count is 0 only before the first album is kept, so the all-items
                            // entry is added once and takes the first kept bucket's cover.
                            if (count == 0) {
                                AlbumItem tItem = new AlbumItem();
                                tItem.parentId = -1;
                                tItem.setName(allPhotosName);
                                tItem.setPath(title);
                                ((ArrayList<Object>) dataList).add(tItem);
                                count++;
                            }
                            // Each bucket's count is added before the gif check below, so a
                            // skipped bucket still counts toward the all-items total.
                            totalCount += imgCount;
                            count++;

                            // A bucket holding exactly one file whose path ends in gif gets no
                            // album entry.
                            if (imgCount == 1 && title != null && title.endsWith("gif")) {
                                Logger.e("!!!! pass gif");
                                continue;
                            }

                            AlbumItem item = new AlbumItem();
                            item.parentId = imgId;
                            item.setName(bucketName);
                            item.setPath(title);
                            item.setCount(imgCount);
                            ((ArrayList<Object>) dataList).add(item);
                        }
                        Logger.e(dataList.size() + " / " + title + " " + bucketName);
                    }

                    if (itemClass == AlbumItem.class) {
                        // The size check above 1 means the total is written only when at least one
                        // real bucket followed the all-items entry; with buckets of 40 and 10 it
                        // becomes 50.
                        if (dataList.size() > 1) ((AlbumItem) dataList.get(0)).setCount(totalCount);
                    }
                }

                if (cursor != null) {
                    // The cursor here is local, so nothing is kept for a later pass.
                    cursor.close();
                }

                emitterSingle.onNext(new Object());
                emitterSingle.onComplete();
            }
        }).
                subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Observer<Object>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Object value) {
                        // The flag is cleared after the listener returns, so a load started from
                        // onBucketsLoaded returns at once.
                        if (completeListener != null) completeListener.onBucketsLoaded();
                        loading = false;
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.e("Error : " + e.getLocalizedMessage());
                        loading = false;
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * True only while a cursor is kept and rows remain past its position, which is the case in
     * which a CONTINUE load may follow.
     */
    public boolean hasMore() {
        return cursor != null && !cursor.isLast() && !cursor.isAfterLast();
    }

    /**
     * Counts rows of uri whose DATE_MODIFIED is above time, which MediaStore keeps in seconds
     * since the epoch. It returns 0 for a null context or uri, an empty result or any exception.
     */
    public static int countSince(Context context, Uri uri, long time) {
        int count = 0;

        if (context != null && uri != null) {
            try {
                String[] projections = {"count(*)"};

                String modifySelect = MediaStore.Images.Media.DATE_MODIFIED + " > " + time;

                Cursor cursor = context.getContentResolver().query(
                        uri,
                        projections,
                        modifySelect,
                        null,
                        null);

                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    count = cursor.getInt(0);
                    cursor.close();
                    Logger.e("uri " + uri.toString() + " count : " + count);
                    return count;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return 0;
    }

    /**
     * Builds the entry for one row according to itemClass. parent carries the row's _ID, and
     * sectioned is true when the row's key was seen before it.
     */
    private void addItem(String path,
                         long date,
                         String month,
                         int parent,
                         String title,
                         String bucket,
                         boolean sectioned,
                         int sectionIndex,
                         long duration,
                         int width,
                         int height,
                         int rotation) {
        if (itemClass == BucketItem.class) {
            BucketItem item = new BucketItem<>(parent, null);
            item.path = path;
            item.time = String.valueOf(date);
            item.setMonth(month);
            item.index = parent;
            item.bucketName = bucket;
            // The first row of a section carries its header source; later rows only take the
            // section's index as their item type.
            if (!sectioned) {
                AdSource source = new AdSource(sectionIndex, context);
                source.setTodayText(todayLabel);
                source.setMonth(month);
                item.setItemType(sectionIndex);
                item.setAdSource(source);
            } else {
                item.setItemType(sectionIndexMap.get(month).intValue());
            }
            ((ArrayList<Object>) dataList).add(item);
        } else if (itemClass == PhotoItem.class) {
            // Each PhotoItem stores its time as the decimal text of the modified date, which the
            // limit check parses back.
            PhotoItem item = new PhotoItem(parent, null);
            item.path = path;
            item.time = String.valueOf(date);
            item.setMonth(month);
            item.index = parent;
            item.title = title;
            item.bucketName = bucket;
            try {
                // With dateLimit 1000, a time of 1500 sets waterMark and raises skippedCount; a
                // time of 900 leaves the item unmarked.
                if (dateLimit > 0l && Long.parseLong(item.time) > dateLimit) {
                    if (AppConfig.componentList != null) {
                    }
                    item.waterMark = true;
                    skippedCount++;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            if (duration > -1) {
                item.duration = duration;
                item.width = width;
                item.height = height;
                item.rotation = rotation;
            }

            boolean sourceUsed = false;
            if (!sectioned) {
                // Section numbers are 1-based, so with adInterval 3 an ad line is placed before
                // the headers of sections 1, 4, 7 and so on.
                if (insertMode == InsertMode.ADD_WITH_LINE_FRONT_OF_HEADER && (sectionIndex - 1) % AppConfig.adInterval == 0) {
                    NativeAdItem nItem = new NativeAdItem(++parent, R.layout.layout_ad);
                    nItem.setAdRetryListener(adListener);
                    nItem.setViewType(sectionIndex);
                    nItem.setAdUnitId(month);
                    ((ArrayList<Object>) dataList).add(nItem);
                } else if (insertMode == InsertMode.ADD_WITH_LINE_END_OF_SECTION && sectionIndex > 1 && (sectionIndex + 1) % AppConfig.adInterval == 0) {
                    // With adInterval 3 this matches sections 2, 5, 8, and since the ad is added
                    // before the new header, it ends the previous section.
                    NativeAdItem nItem = new NativeAdItem(++parent, R.layout.layout_ad);
                    nItem.setAdRetryListener(adListener);
                    nItem.setViewType(sectionIndex);
                    nItem.setAdUnitId(month);
                    ((ArrayList<Object>) dataList).add(nItem);
                }

                // One AdSource per new section is appended to sectionList, which must therefore be
                // set.
                AdSource source = new AdSource(sectionIndex, context);
                source.setTodayText(todayLabel);
                source.setMonth(month);
                source.setSectionStyle(headerCallback);
                sectionList.add(source);
                // In behind-of-header mode the ad item carries the header source on the matching
                // sections and the photo gets none; otherwise the photo carries the header.
                if (insertMode == InsertMode.ADD_WITH_LINE_BEHIND_OF_HEADER && (sectionIndex - 1) % AppConfig.adInterval == 0) {
                    NativeAdItem nItem = new NativeAdItem(parent + 1, R.layout.layout_ad);
                    nItem.setAdRetryListener(adListener);
                    nItem.setViewType(sectionIndex);
                    nItem.setAdUnitId(month);
                    nItem.setAdSource(source);
                    ((ArrayList<Object>) dataList).add(nItem);
                } else {
                    sourceUsed = true;
                    item.setAdSource(source);
                }

                item.setPosition(sectionIndex);
            } else {
                if (sourceUsed) {
                    item.setAdSource(null);
                }
                // Rows of a known section take their position from the map, not from the latest
                // index.
                item.setPosition(sectionIndexMap.get(month).intValue());
            }
            ((ArrayList<Object>) dataList).add(item);
        } else if (itemClass == VideoItem.class) {
            // Video entries get only id, path and time; they take no part in sections or ads.
            VideoItem item = new VideoItem();
            item.id = parent;
            item.path = path;
            item.time = String.valueOf(date);
            ((ArrayList<Object>) dataList).add(item);
        }
    }

    /**
     * At the start of each pass with sections on, rowCounter restarts at 1 so the first full row
     * makes it 2.
     */
    private void resetVideoCounters() {
        if (useSections) {
            rowCounter = 1;
            lineCounter = 0;
            adPending = false;
        }
    }

    /**
     * A new section restarts at cell 1; otherwise, with cells counting 2, 3, 4 up to 6, rowCounter
     * rises at 3 and at 6, once per three-cell line.
     */
    private void updateLineCounters(boolean newSection) {
        if (useSections) {
            if (newSection) {
                lineCounter = 1;
            } else {
                lineCounter++;
                if (lineCounter % 3 == 0) {
                    rowCounter++;
                }
            }
        }
    }

    /**
     * Inserts one ad cell ahead of the current row and returns true, which makes the caller read
     * the row again. The field this.sectionIndex and the parameter sectionIndex are distinct
     * values.
     */
    private boolean addAdCell(int counter, String date, boolean sectioned, int sectionIndex) {
        boolean added = false;

        // Fires only in cell mode with sections on, and only while adAvailable is still true.
        if (useSections && adAvailable && insertMode == InsertMode.ADD_WITH_CELL) {
            FacebookAdItem fItem = new FacebookAdItem(-999, R.layout.layout_ad_cell);
            fItem.setItemType(this.sectionIndex - 1);
            fItem.setTag(date);
            fItem.setFacebookAd(nativeAd);

            // The ad cell for a new key carries that section's header, so the row read again after
            // it gets none.
            if (!sectioned) {
                AdSource source = new AdSource(sectionIndex, context);
                source.setTodayText(todayLabel);
                source.setMonth(date);
                fItem.setItemType(sectionIndex);
                fItem.setAdSource(source);
            } else {
                fItem.setItemType(sectionIndexMap.get(date).intValue());
            }
            ((ArrayList<Object>) dataList).add(fItem);
            // Clearing the flag makes this the only ad cell the loader inserts.
            adAvailable = false;
            added = true;
        }

        return added;
    }

    /**
     * Arms an ad line when the mode's condition is met and inserts it at the next line end. It
     * returns counter increased by one when an ad is added, and unchanged otherwise.
     */
    private int addAdLine(int counter, String date) {
        if (useSections) {
            if (!adPending) {
                // With unitSize 30 this arms when dataList holds 30, 60, 90 entries, counting ad
                // entries too.
                if (insertMode == InsertMode.ADD_WITH_UNIT && dataList.size() % unitSize == 0) {
                    adPending = true;
                } else if (insertMode == InsertMode.ADD_WITH_ARRAY_UNIT) {
                    // Arms only on an exact size match, so a list that passes 10 during an ad
                    // insertion does not arm at 10.
                    for (int i : arrayUnits) {
                        if (i == dataList.size()) {
                            adPending = true;
                            break;
                        }
                    }
                } else if (insertMode == InsertMode.ADD_WITH_LINE && rowCounter % unitSize == 0) {
                    // Restarting rowCounter at 1 means the next ad is armed another unitSize minus
                    // one rows later.
                    adPending = true;
                    rowCounter = 1;
                }
            }

            if (adPending && lineCounter % 3 == 0) { // end of line
                // The incremented counter doubles as the ad item's id and is handed back so the
                // pass limit includes this ad.
                NativeAdItem nItem = new NativeAdItem(++counter, R.layout.layout_ad);
                nItem.setViewType(sectionIndex - 1);
                nItem.setAdUnitId(date);
                ((ArrayList<Object>) dataList).add(nItem);
                // Resetting lineCounter starts a fresh line after the ad; the next known-section
                // row makes it 1.
                lineCounter = 0;
                adPending = false;
            }
        }

        return counter;
    }

    /**
     * Drops the load listener and context and closes any kept cursor; the field still points at
     * the closed cursor afterwards.
     */
    public void release() {
        loadListener = null;
        context = null;
        if (cursor != null) {
            cursor.close();
        }
    }
}
