/*
 * An image view that clips all of its drawing to a rounded rectangle covering the whole view. The
 * corner radius comes from a static field shared by every instance.
 */
package galtetia.mypowermanagement.common.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class CustomImageView extends AppCompatImageView {

    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The radius is in pixels. Because the field is static, changing it affects every instance the
     * next time each one draws.
     */
    public static float cornerRadius = 50.0f;

    @Override
    protected void onDraw(Canvas canvas) {
        Path clipPath = new Path();
        RectF rectF = new RectF(0, 0, getWidth(), getHeight());
        clipPath.addRoundRect(rectF, cornerRadius, cornerRadius, Path.Direction.CW);
        // The clip has to be set before super.onDraw, or the image would be drawn with square
        // corners.
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
    }
}
