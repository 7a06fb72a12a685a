/*
 * Draws a two-line DATE text from SignatureTextFactory onto a 200x100 bitmap canvas. Robolectric's
 * canvas shadow must then record one text draw per line, the first in colour 0xFFE85428, and the
 * font cache must hold a DATE typeface other than the default.
 */
package com.elvaren.base.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
public class SignatureTextFactoryTest {

    @Test
    public void dateTextDrawsEachLineInTheLcdFont() {
        SignatureTextFactory factory = new SignatureTextFactory(RuntimeEnvironment.getApplication());
        SignatureTextFactory.TextBlockDrawable text = factory.createText("12:30\n2026", SignatureTextFactory.TextStyle.DATE);
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));

        text.setBounds(0, 0, 200, 100);
        text.draw(canvas);

        ShadowCanvas drawn = shadowOf(canvas);
        // Two draw events for "12:30\n2026" mean that the newline splits the text into separately
        // drawn lines.
        assertEquals(2, drawn.getTextHistoryCount());
        assertEquals("12:30", drawn.getDrawnTextEvent(0).text);
        assertEquals("2026", drawn.getDrawnTextEvent(1).text);
        assertEquals(0xFFE85428, drawn.getDrawnTextEvent(0).paint.getColor());
        assertNotEquals(Typeface.DEFAULT, factory.getFontCache().getTypeface(SignatureTextFactory.TextStyle.DATE));
    }
}
