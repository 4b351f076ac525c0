/*
 * Draws the navigation drawer toggle as one stroked path that morphs from three horizontal bars at
 * progress 0 to a back arrow at progress 1. The constructor reads color, thickness, spin, gap,
 * size and lengths from the theme and applies several of them through the setters. Each setter
 * updates the shared paint or a field and invalidates, and draw rebuilds the whole path from those
 * values on every call. The direction field together with the layout direction decides whether the
 * shape is flipped, and spin decides whether the canvas also turns with progress.
 */
package android.support.v7.d.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

public class DrawerArrowDrawable
        extends Drawable {
    /**
     * 45 degrees in radians, the angle of the arrow head strokes.
     */
    private static final float ARROW_HEAD_ANGLE = (float) Math.toRadians(45.0);
    /**
     * Holds color, alpha, stroke width and color filter; the stroke width read here is the bar
     * thickness used by both setBarThickness and draw.
     */
    private final Paint paint = new Paint();
    /**
     * Reused by every draw, which rewinds it first, so no path is allocated per frame.
     */
    private final Path path = new Path();
    private float barLength;
    private final int size;
    private float barGap;
    private float arrowShaftLength;
    private float arrowHeadLength;
    /**
     * Set only by setBarThickness, and 0 until a thickness different from the paint's current
     * width arrives.
     */
    private float maxCutForBarSize;
    private boolean verticalMirror;
    /**
     * draw interpolates every dimension from this value; nothing clamps it, so values outside 0 to
     * 1 extrapolate past both shapes.
     */
    private float progress;
    /**
     * Starts at 2, which draw handles in its default branch: the shape is flipped only under a
     * right-to-left layout.
     */
    private int direction;
    private boolean spin;
    /**
     * lerp(10, 20, 0.25) is 12.5; t of 0 returns from and t of 1 returns to.
     */
    private static float lerp(float from, float to, float t) {
        return from + (to - from) * t;
    }
    /**
     * The setters are used rather than direct field writes so derived values follow. The paint
     * starts with stroke width 0, so any nonzero thickness reaches the maxCutForBarSize
     * computation.
     */
    public DrawerArrowDrawable(Context context) {
        this.verticalMirror = false;
        this.direction = 2;
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeJoin(Paint.Join.MITER);
        this.paint.setStrokeCap(Paint.Cap.BUTT);
        this.paint.setAntiAlias(true);
        // Values come from the drawerArrowStyle theme attribute, falling back to the base
        // DrawerArrowToggle style.
        TypedArray typedArray = context.getTheme()
                .obtainStyledAttributes(null, android.support.v7.appcompat.R.styleable.DrawerArrowToggle, android.support.v7.appcompat.R.attr.drawerArrowStyle, android.support.v7.appcompat.R.style.Base_Widget_AppCompat_DrawerArrowToggle);
        this.setColor(typedArray.getColor(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_color, 0));
        this.setBarThickness(typedArray.getDimension(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_thickness, 0.0F));
        this.setSpinEnabled(typedArray.getBoolean(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_spinBars, true));
        // Gap, bar length and arrow head length are rounded to whole pixels; shaft length and
        // thickness keep fractions.
        this.setGapSize(Math.round(typedArray.getDimension(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_gapBetweenBars, 0.0F)));
        // Final, so the intrinsic size never changes after construction.
        this.size = typedArray.getDimensionPixelSize(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_drawableSize, 0);
        this.barLength = Math.round(typedArray.getDimension(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_barLength, 0.0F));
        this.arrowHeadLength = Math.round(typedArray.getDimension(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_arrowHeadLength, 0.0F));
        this.arrowShaftLength = typedArray.getDimension(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_arrowShaftLength, 0.0F);
        typedArray.recycle();
    }
    /**
     * Every setter invalidates only when the value actually changes, avoiding needless redraws.
     */
    public void setColor(int color) {
        if (color != this.paint.getColor()) {
            this.paint.setColor(color);
            this.invalidateSelf();
        }

    }

    public void setSpinEnabled(boolean spin) {
        if (this.spin != spin) {
            this.spin = spin;
            this.invalidateSelf();
        }

    }

    public void setGapSize(float gap) {
        if (gap != this.barGap) {
            this.barGap = gap;
            this.invalidateSelf();
        }

    }

    public void setBarThickness(float thickness) {
        if (this.paint.getStrokeWidth() != thickness) {
            this.paint.setStrokeWidth(thickness);
            thickness /= 2.0F;
            // Half the stroke width times cos 45°: a thickness of 4 gives a cut of about 1.41,
            // used to shorten and shift the outer bars as progress rises.
            this.maxCutForBarSize = (float) (thickness * Math.cos(ARROW_HEAD_ANGLE));
            this.invalidateSelf();
        }

    }

    public void setVerticalMirror(boolean flip) {
        if (this.verticalMirror != flip) {
            this.verticalMirror = flip;
            this.invalidateSelf();
        }

    }

    public void setProgress(float progress) {
        if (this.progress != progress) {
            this.progress = progress;
            this.invalidateSelf();
        }

    }

    /**
     * The path is built around the origin, centered on x = 0 with the middle stroke at y = 0.
     * Bounds enter only through the canvas translation, so the path itself never depends on them.
     */
    public void draw(Canvas canvas) {
        Rect bounds = this.getBounds();
        boolean flipped = false;
        // Modes 0 and 1 fix the direction; other modes depend on the layout direction, and mode 3
        // flips on the opposite value from the default.
        switch (this.direction) {
            case 0:
                break;
            case 1:
                flipped = true;
                break;
            case 3:
                flipped = android.support.v4.graphics.drawable.DrawableCompat.getLayoutDirection(this) == View.LAYOUT_DIRECTION_LTR;
                break;
            default:
                flipped = android.support.v4.graphics.drawable.DrawableCompat.getLayoutDirection(this) == View.LAYOUT_DIRECTION_RTL;
                break;
        }

        // The diagonal of a square with the arrow head length as side: 10 gives about 14.14.
        float arrowWidth = (float) Math.sqrt(this.arrowHeadLength * this.arrowHeadLength * 2.0F);
        // Each value interpolates with progress: 0 gives the bar shape, 1 the arrow shape.
        float middleBarLength = lerp(this.barLength, arrowWidth, this.progress);
        float topBottomArrowSize = lerp(this.barLength, this.arrowShaftLength, this.progress);
        float topBottomBarOffset = Math.round(lerp(0.0F, this.maxCutForBarSize, this.progress));
        float arrowRotation = lerp(0.0F, ARROW_HEAD_ANGLE, this.progress);
        // The canvas turns half a circle over the animation, from -180 to 0, or from 0 to 180 when
        // flipped.
        float canvasRotation = lerp(flipped ? 0.0F : -180.0F, flipped ? 180.0F : 0.0F, this.progress);
        // These are the horizontal and vertical parts of each outer stroke. At progress 1 the
        // rotation is 45 degrees, so a middleBarLength of 14.14 gives 10 and 10 after rounding. At
        // progress 0 they are the full bar length and 0, so the strokes lie flat.
        float arrowBarOffset = (float) Math.round(middleBarLength * Math.cos(arrowRotation));
        float arrowToMiddleOffset = (float) Math.round(middleBarLength * Math.sin(arrowRotation));
        this.path.rewind();
        // Vertical offset of the outer strokes, from gap plus thickness at progress 0 down to the
        // negative cut at progress 1.
        float topBottomLength = lerp(this.barGap + this.paint.getStrokeWidth(), -this.maxCutForBarSize, this.progress);
        // Starting half the length left of x = 0 centers the middle stroke; the outer strokes
        // start from the same x.
        float endTrim = (-topBottomArrowSize) / 2.0F;
        // The middle stroke is shortened by the rounded cut at each end: with length 20 and a cut
        // of 1 it runs from -9 to 9.
        this.path.moveTo(endTrim + topBottomBarOffset, 0.0F);
        this.path.rLineTo(topBottomArrowSize - topBottomBarOffset * 2.0F, 0.0F);
        // The outer strokes are mirror images about y = 0. At progress 0 they are flat bars offset
        // by gap plus thickness on either side of the middle one. As progress rises they tilt by
        // arrowRotation while their starts move in toward y = 0.
        this.path.moveTo(endTrim, topBottomLength);
        this.path.rLineTo(arrowBarOffset, arrowToMiddleOffset);
        this.path.moveTo(endTrim, -topBottomLength);
        this.path.rLineTo(arrowBarOffset, -arrowToMiddleOffset);
        this.path.close();
        // save and restore bracket the translation and rotation so the canvas is handed back
        // unchanged.
        canvas.save();
        float strokeWidth = this.paint.getStrokeWidth();
        float extraWindowArea = bounds.height() - 3.0F * strokeWidth - this.barGap * 2.0F;
        // Dividing by 4 as an integer and doubling keeps the offset even: height 48, thickness 2
        // and gap 6 leave 30 spare, giving 14 and a y translation of 14 + 3 + 6 = 23.
        float windowLeftOver = ((int) extraWindowArea / 4) * 2.0F;
        // This is half the height of three strokes and two gaps, so after the translation y = 0
        // falls on the middle bar.
        double yRotOffset = strokeWidth * 1.5D + this.barGap;
        float yTranslation = (float) (windowLeftOver + yRotOffset);
        canvas.translate(bounds.centerX(), yTranslation);
        if (this.spin) {
            // While spinning, the direction reverses when exactly one of verticalMirror and
            // flipped is set.
            canvas.rotate(canvasRotation * (this.verticalMirror ^ flipped ? -1 : 1));
        } else if (flipped) {
            // Without spinning, a flipped drawable is simply turned half a circle.
            canvas.rotate(180.0F);
        }

        canvas.drawPath(this.path, this.paint);
        canvas.restore();
    }

    public void setAlpha(int alpha) {
        if (alpha != this.paint.getAlpha()) {
            this.paint.setAlpha(alpha);
            this.invalidateSelf();
        }

    }

    public void setColorFilter(ColorFilter colorFilter) {
        // Unlike the other setters, this one invalidates on every call, even when the same filter
        // is passed again.
        this.paint.setColorFilter(colorFilter);
        this.invalidateSelf();
    }

    public int getOpacity() {
        // Anti-aliased strokes leave partly transparent pixels.
        return PixelFormat.TRANSLUCENT;
    }

    public int getIntrinsicWidth() {
        // The drawable is square; width and height both come from the drawableSize attribute.
        return this.size;
    }

    public int getIntrinsicHeight() {
        return this.size;
    }


}
