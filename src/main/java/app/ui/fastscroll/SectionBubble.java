/*
 * Holds the paints, geometry, text and alpha of the section label, and draws it as a rounded box.
 * FastScroller writes bubbleRect, textBounds, sectionText and alpha directly and uses dirtyRect
 * for invalidation. isShowing decides both whether FastScroller places the bubble and whether draw
 * paints it. Alpha changes made through setAlpha invalidate the current bubbleRect.
 */
package app.ui.fastscroll;

import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

import app.music.mediastore.ActivityHelper;

import obsarix.mp3player.mp3cutter.ringtonemaker.extras.secindx.fastRecyclerView;

public class SectionBubble {

    public final Paint bgPaint;
    public final Paint textPaint;
    public final fastRecyclerView recyclerView;
    public final Resources resources;

    public final RectF pathBounds = new RectF();
    public final Rect dirtyRect = new Rect();
    public final Rect tmpRect = new Rect();
    public final Rect bubbleRect = new Rect();
    public final Rect textBounds = new Rect();
    public boolean shown;
    public float alpha = 1f;
    public String sectionText;
    public ObjectAnimator alphaAnimator;
    public int bubbleSize;
    public int bubbleRadius;


    public SectionBubble(Resources resources, fastRecyclerView parent) {
        this.resources = resources;
        this.recyclerView = parent;
        // Starting values only: FastScroller's constructor replaces bubbleSize, bubbleRadius and
        // the text size from its attributes.
        this.bubbleSize = ActivityHelper.dpToPx(88);
        this.bubbleRadius = bubbleSize / 2;
        bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The text starts transparent. draw sets the alpha of both paints from the alpha field
        // each time it paints.
        textPaint.setAlpha(0);
        textPaint.setTextSize(ActivityHelper.dpToPx(56));
    }

    public final boolean isShowing() {
        return alpha > 0f && !TextUtils.isEmpty(sectionText);
    }

    public final Path path = new Path();

    /** A rounded box with the section name centred, rounded except at the corner by the thumb. */
    public void draw(Canvas canvas) {
        if (!isShowing()) {
            return;
        }
        int save = canvas.save();
        canvas.translate(bubbleRect.left, bubbleRect.top);
        tmpRect.set(bubbleRect);
        tmpRect.offsetTo(0, 0);
        pathBounds.set(tmpRect);
        float r = bubbleRadius;
        // Radii run top-left, top-right, bottom-right, bottom-left as x,y pairs. The one square
        // corner is bottom-right in left-to-right layouts and bottom-left in right-to-left ones.
        float[] radii = ActivityHelper.isRtl(resources)
                ? new float[]{r, r, r, r, r, r, 0, 0}
                : new float[]{r, r, r, r, 0, 0, r, r};
        path.reset();
        path.addRoundRect(pathBounds, radii, Path.Direction.CW);
        bgPaint.setAlpha((int) (255 * alpha));
        textPaint.setAlpha((int) (255 * alpha));
        canvas.drawPath(path, bgPaint);
        // Centres the text: x is half the spare width, and the baseline sits at the bottom of a
        // vertically centred text box. Height 100 and text height 40 put the baseline at 70.
        canvas.drawText(sectionText, (bubbleRect.width() - textBounds.width()) / 2f,
                bubbleRect.height() - (bubbleRect.height() - textBounds.height()) / 2f, textPaint);
        canvas.restoreToCount(save);
    }

    // Property "alpha" of the fade animator.
    public void setAlpha(float alpha) {
        // Invalidates only the current bubbleRect; a change of position is invalidated separately
        // by FastScroller through dirtyRect.
        this.alpha = alpha;
        recyclerView.invalidate(bubbleRect);
    }

    public float getAlpha() {
        return alpha;
    }
}
