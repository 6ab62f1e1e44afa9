package emoji;

import android.graphics.Paint;
import android.graphics.Paint.FontMetricsInt;
import android.text.style.ReplacementSpan;

import androidx.core.util.Preconditions;
import androidx.emoji2.text.EmojiMetadata;

public abstract class BaseEmojiSpan extends ReplacementSpan {

    private final EmojiMetadata mMetadata;

    private final FontMetricsInt mFontMetrics = new FontMetricsInt();
    private float mRatio = 1f;

    /**
     * Both stay -1 until getSize runs, so getWidth reports -1 before the first measure.
     */
    private short mWidth = -1;
    private short mHeight = -1;

    BaseEmojiSpan(EmojiMetadata metadata) {
        Preconditions.checkNotNull(metadata, "metadata cannot be null");
        mMetadata = metadata;
    }

    public final EmojiMetadata getMetadata() {
        return mMetadata;
    }

    final int getWidth() {
        return mWidth;
    }

    @Override
    public int getSize(final Paint paint, final CharSequence text,
                       final int start, final int end,
                       final FontMetricsInt fm) {
        paint.getFontMetricsInt(mFontMetrics);
        // Scales to the paint's line height: ascent -40 and descent 10 give 50, and with a metadata
        // height of 100 the ratio is 0.5, so a metadata width of 121 becomes width 60 after the
        // short cast truncates.
        mRatio = Math.abs(mFontMetrics.descent - mFontMetrics.ascent) * 1.0f
                / mMetadata.getHeight();
        mHeight = (short) (mMetadata.getHeight() * mRatio);
        mWidth = (short) (mMetadata.getWidth() * mRatio);

        // report the paint's own metrics to the caller
        if (fm != null) {
            fm.ascent = mFontMetrics.ascent;
            fm.descent = mFontMetrics.descent;
            fm.top = mFontMetrics.top;
            fm.bottom = mFontMetrics.bottom;
        }

        return mWidth;
    }
}
