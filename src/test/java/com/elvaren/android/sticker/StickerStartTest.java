package com.elvaren.android.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvaren.android.sticker.ad.StickerLoader;
import com.elvaren.android.sticker.ad.StickerRepository;
import com.elvaren.android.sticker.model.StickerItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StickerStartTest {
    private StickerHost host;

    @Before
    public void setUp() throws Exception {
        host = new StickerHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void catalogueLoadsAtStart() {
        host.start();
        StringBuilder b = new StringBuilder();
        for (StickerItem i : StickerLoader.displayStickers) b.append(i.stickerId).append(i.selected ? "*" : "").append(',');
        System.out.println("DISPLAY " + b);
        assertEquals(8, StickerRepository.storeInfo.categories.allItems.size());
        assertTrue(StickerLoader.displayStickers.size() > 6);
    }
}
