/*
 * Draws an emoji from its metadata. When EmojiCompat has the span indicator enabled, it first
 * fills a rectangle behind the emoji. The rectangle runs from the line's top to its bottom and is
 * as wide as the width the base span measured in its last getSize call. One static fill paint is
 * shared by every span.
 */
package emoji;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;

import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.EmojiMetadata;

public final class EmojiHighlightSpan extends BaseEmojiSpan {

    private static Paint sRectPaint;

    public EmojiHighlightSpan(EmojiMetadata metadata) {
        super(metadata);
    }

    /**
     * Built once and shared; the indicator colour is read on first use only.
     */
    private static Paint getRectPaint() {
        if (sRectPaint == null) {
            sRectPaint = new TextPaint();
            sRectPaint.setColor(EmojiCompat.get().getEmojiSpanIndicatorColor());
            sRectPaint.setStyle(Paint.Style.FILL);
        }

        return sRectPaint;
    }

    @Override
    public void draw(final Canvas canvas, final CharSequence text, final int start, final int end,
                     final float x, final int top, final int y, final int bottom,
                     final Paint paint) {
        if (EmojiCompat.get().isEmojiSpanIndicatorEnabled()) {
            canvas.drawRect(x, top, x + getWidth(), bottom, getRectPaint());
        }
        // The emoji is drawn with the caller's paint whether or not the indicator rectangle was
        // drawn.
        getMetadata().draw(canvas, x, y, paint);
    }
}
