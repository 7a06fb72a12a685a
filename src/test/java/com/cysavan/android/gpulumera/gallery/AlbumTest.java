/*
 * Robolectric tests of the album screen and of the GalleryLoader that fills it, run against a
 * media store over JPEGs written into a per-test temporary folder. Each test writes photos with
 * photos(), builds an activity or a loader, then drains the main looper with idle() before reading
 * the grid's mixed list of headers, ad cells and photos. The @Before hook swaps RxJava's io
 * scheduler for the trampoline, and the @After hook undoes it. openPicker() and answer() play out
 * a content pick round trip between ActivityExternAlbum and ActivityAlbum.
 */
package com.cysavan.android.gpulumera.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.camera.ActivityCameraInternal;
import com.cysavan.android.gpulumera.extern.ActivityExternAlbum;
import com.cysavan.android.gpulumera.host.ProgramStart;
import com.cysavan.android.gpulumera.loader.GalleryLoader;
import com.cysavan.android.gpulumera.util.Util;
import com.elvaren.base.ui.flexibleadapter.items.BaseItem;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AlbumTest {

    /**
     * Each test gets a fresh folder, deleted afterwards, and photos() points the media store at
     * it, so a test sees only the files it wrote.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void loadInPlace() {
        // the loader's io work runs on the calling thread; its results still come through the main looper
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
    }

    @After
    public void reset() {
        // Drops the io scheduler handler set in loadInPlace, so later tests in the same JVM get
        // RxJava's normal schedulers.
        RxJavaPlugins.reset();
    }

    /** The media store over count photos in Camera (over days days) and two of today in Screens. */
    private void photos(int count, int days) throws Exception {
        // File i is dated i % days days back, so count 7 over days 3 gives files 0, 3 and 6 today,
        // 1 and 4 a day back, and 2 and 5 two days back: three day sections.
        ProgramStart.writePhotos(new File(folder.getRoot(), "Camera"), count, days);
        // Two more photos, both dated today, so every test has count + 2 photos over two buckets.
        ProgramStart.writePhotos(new File(folder.getRoot(), "Screens"), 2, 1);
        ProgramStart.registerMediaStore(folder.getRoot());
    }

    private static void idle() {
        // Runs what is queued on the main looper; tests call it after each load, click or scroll,
        // before reading results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<BaseItem> grid(ActivityAlbum album) {
        // Reads the items of the fragment in layout_album_grid; the cast throws if another
        // fragment type sits there.
        return ((AlbumGridFragment) album.getSupportFragmentManager().findFragmentById(R.id.layout_album_grid)).getItems();
    }

    /**
     * Keeps, in their order, only the items of the given type, so photos can be counted apart from
     * headers and ad cells.
     */
    private static <T> List<T> of(Class<T> type, List<?> items) {
        List<T> found = new ArrayList<>();
        for (Object item : items) {
            if (type.isInstance(item)) {
                found.add(type.cast(item));
            }
        }
        return found;
    }

    @Test
    public void albumButtonShowsThePhotosInDaySectionsWithTheAlbums() throws Exception {
        photos(7, 3);
        // The album is opened the way the camera's album button opens it: from the intent the
        // click started.
        ActivityCameraInternal camera = Robolectric.buildActivity(ActivityCameraInternal.class).setup().get();
        camera.findViewById(R.id.btn_album).performClick();
        ActivityAlbum album = Robolectric.buildActivity(ActivityAlbum.class, shadowOf(camera).getNextStartedActivity()).setup().get();
        idle();

        List<BaseItem> items = grid(album);
        // 9 is the 7 Camera photos plus the 2 Screens ones.
        assertEquals(9, of(PhotoItem.class, items).size());
        List<String> days = new ArrayList<>();
        // Headers are AdSource items, and their titles are collected in grid order.
        for (AdSource header : of(AdSource.class, items)) {
            days.add(header.getTitle());
        }
        long day = 86_400L;
        long now = System.currentTimeMillis() / 1000;
        // The newest section is titled "Today"; the older ones get Util.paserTimeToYM of a time
        // one and two days back, in seconds.
        assertEquals(List.of("Today", Util.paserTimeToYM(now - day), Util.paserTimeToYM(now - 2 * day)), days);
        // the ad cell opens the first section, showing the Audience Network ad
        assertEquals(items.get(0), ((FacebookAdItem) items.get(1)).getHeader());
        RecyclerView grid = (RecyclerView) album.findViewById(R.id.recycler_view);
        // The view holder at adapter position 1 must already be laid out, and its ad image must
        // hold a drawable.
        assertNotNull(((FacebookAdItem.AdViewHolder) grid.findViewHolderForAdapterPosition(1)).adImage.getDrawable());

        ListView albums = (ListView) album.findViewById(R.id.list_album);
        // Entry 0 counts every photo; the bucket entries after it are compared as a set, since
        // their order is not asserted.
        assertEquals("All Photos (9)", albums.getAdapter().getItem(0).toString());
        Set<String> buckets = new HashSet<>();
        for (int i = 1; i < albums.getAdapter().getCount(); i++) {
            buckets.add(albums.getAdapter().getItem(i).toString());
        }
        assertEquals(Set.of("Camera (7)", "Screens (2)"), buckets);

        // With only two buckets after entry 0, Screens is at index 1 if entry 1 starts with
        // "Screens", otherwise at index 2.
        int screens = albums.getAdapter().getItem(1).toString().startsWith("Screens") ? 1 : 2;
        albums.performItemClick(null, screens, screens);
        idle();
        for (PhotoItem photo : of(PhotoItem.class, grid(album))) {
            assertEquals("Screens", photo.bucketName);
        }
        // After the click the grid holds only the two Screens photos.
        assertEquals(2, of(PhotoItem.class, grid(album)).size());
    }

    @Test
    public void scrollingLoadsTheNextPagesWithNoRowLost() throws Exception {
        // 150 Camera photos plus 2 Screens ones, 152 distinct paths in all.
        photos(150, 2);
        ActivityAlbum album = Robolectric.buildActivity(ActivityAlbum.class).setup().get();
        idle();
        // The first load must stop short of all photos, so the rest can only arrive through
        // scrolling.
        assertTrue(of(PhotoItem.class, grid(album)).size() < 100);

        RecyclerView list = (RecyclerView) album.findViewById(R.id.recycler_view);
        // Each pass scrolls to the last item, then drains the looper, so the next page can load
        // before the next scroll.
        for (int i = 0; i < 5; i++) {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            idle();
        }
        // Paths go into a set, so a duplicated row cannot make up for a lost one; 152 means every
        // photo arrived.
        Set<String> paths = new HashSet<>();
        for (PhotoItem photo : of(PhotoItem.class, grid(album))) {
            paths.add(photo.path);
        }
        assertEquals(152, paths.size());
    }

    @Test
    public void aPhotoWithNoBucketNameShowsWithTheOthers() throws Exception {
        photos(3, 1);
        // a photo at the storage's root: the media store gives it no bucket name
        File root = new File(folder.getRoot(), "IMG_root.jpg");
        // A copy of a written JPEG, so the file at the root is a real image.
        Files.copy(new File(folder.getRoot(), "Camera/IMG_000.jpg").toPath(), root.toPath());
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, root.getPath());
        row.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        row.put(MediaStore.MediaColumns.SIZE, root.length());
        // DATE_MODIFIED is in seconds, while File.lastModified is in milliseconds.
        row.put(MediaStore.MediaColumns.DATE_MODIFIED, root.lastModified() / 1000);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);

        ActivityAlbum album = Robolectric.buildActivity(ActivityAlbum.class).setup().get();
        idle();
        // 6 is the 3 Camera photos, the 2 Screens ones and the one at the root.
        assertEquals(6, of(PhotoItem.class, grid(album)).size());
    }

    /** ACTION_GET_CONTENT through ActivityExternAlbum: the album it opens in picker mode (request 1000). */
    private ActivityAlbum openPicker(Activity[] extern) throws Exception {
        photos(3, 1);
        // The storage permissions are granted before the activity is built, so setup runs with
        // them held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        extern[0] = Robolectric.buildActivity(ActivityExternAlbum.class, new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")).setup().get();
        // Setup must already have started the album for result with request code 1000; the album
        // is then built from that request's intent.
        ShadowActivity.IntentForResult request = shadowOf(extern[0]).getNextStartedActivityForResult();
        assertEquals(1000, request.requestCode);
        ActivityAlbum album = Robolectric.buildActivity(ActivityAlbum.class, request.intent).setup().get();
        idle();
        return album;
    }

    private static void answer(Activity extern, ActivityAlbum album) {
        // The album must have set its result and finished before the result is handed back.
        assertTrue(album.isFinishing());
        // The result goes to the extern activity as the answer to the album's intent, and the
        // extern activity must then finish in turn.
        shadowOf(extern).receiveResult(album.getIntent(), shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
        assertTrue(extern.isFinishing());
    }

    @Test
    public void getContentReturnsThePickedPhotosUri() throws Exception {
        Activity[] extern = new Activity[1];
        ActivityAlbum album = openPicker(extern);
        RecyclerView list = (RecyclerView) album.findViewById(R.id.recycler_view);
        // Headers and ad cells come before the first photo, so its adapter position is looked up
        // in the full grid.
        int position = grid(album).indexOf(of(PhotoItem.class, grid(album)).get(0));
        PhotoItem picked = (PhotoItem) grid(album).get(position);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        answer(extern[0], album);

        assertEquals(Activity.RESULT_OK, shadowOf(extern[0]).getResultCode());
        Uri uri = shadowOf(extern[0]).getResultIntent().getData();
        assertEquals("media", uri.getAuthority());
        // The returned uri must resolve back to the file of the photo that was clicked.
        assertEquals(picked.path, Util.getRealPathFromURI(album, uri));
    }

    @Test
    public void backFromThePickerCancels() throws Exception {
        Activity[] extern = new Activity[1];
        ActivityAlbum album = openPicker(extern);
        // Leaving without a pick must reach the extern activity's caller as RESULT_CANCELED.
        album.onBackPressed();
        answer(extern[0], album);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(extern[0]).getResultCode());
    }

    @Test
    public void aLoaderErrorDoesNotBlockTheNextLoad() throws Exception {
        photos(3, 1);
        ArrayList<Object> items = new ArrayList<>();
        GalleryLoader loader = new GalleryLoader(RuntimeEnvironment.getApplication()).setItemClass(PhotoItem.class).setSectionList(new ArrayList<AdSource>());
        loader.loadItems();   // no list to fill: the load fails
        idle();
        // The same loader, now given a list to fill, must still load after the failed run.
        loader.setDataList(items).loadItems();
        idle();
        // 5 is the three Camera and two Screens photos that photos(3, 1) writes.
        assertEquals(5, items.size());
    }

    @Test
    public void adLinesGoBeforeTheHeaderOfEveryAdIntervalthSection() throws Exception {
        // Ten photos over five days give two per day; the Camera bucket filter leaves out the
        // Screens photos.
        photos(10, 5);
        ArrayList<Object> items = new ArrayList<>();
        new GalleryLoader(RuntimeEnvironment.getApplication()).setDataList(items).setSectionList(new ArrayList<AdSource>())
                .setItemClass(PhotoItem.class).setBucketName("Camera")
                .setSectionMode(true, GalleryLoader.InsertMode.ADD_WITH_LINE_FRONT_OF_HEADER).loadItems();
        idle();
        // five day sections, an ad line before sections 1 and 4 (adInterval 3)
        List<Integer> adBefore = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            // For each photo whose header is set, the test records whether the item just before it
            // is a NativeAdItem.
            if (items.get(i) instanceof PhotoItem && ((PhotoItem) items.get(i)).getHeader() != null) {
                adBefore.add(i > 0 && items.get(i - 1) instanceof NativeAdItem ? 1 : 0);
            }
        }
        assertEquals(List.of(1, 0, 0, 1, 0), adBefore);
        // 12 is the ten photos plus the two ad lines.
        assertEquals(12, items.size());
    }
}
