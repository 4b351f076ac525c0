package android.support.v7.d.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class b
        extends Drawable {
    /**
     * 45 degrees in radians, the angle of the arrow head strokes.
     */
    private static final float b = (float) Math.toRadians(45.0);
    private final Paint a_4 = new Paint();
    private final Path h = new Path();
    private float d;
    private final int i;
    private float f;
    private float e;
    private float c;
    private float l;
    private boolean j_2;
    private float k_2;
    private int m;
    private boolean g;
    private static float a(float from, float to, float t) {
        return from + (to - from) * t;
    }
    public b(Context context) {
        this.j_2 = false;
        this.m = 2;
        this.a_4.setStyle(Paint.Style.STROKE);
        this.a_4.setStrokeJoin(Paint.Join.MITER);
        this.a_4.setStrokeCap(Paint.Cap.BUTT);
        this.a_4.setAntiAlias(true);
        // Values come from the drawerArrowStyle theme attribute, falling back to the base
        // DrawerArrowToggle style.
        TypedArray a = context.getTheme()
                .obtainStyledAttributes(null, android.support.v7.appcompat.R.styleable.DrawerArrowToggle, android.support.v7.appcompat.R.attr.drawerArrowStyle, android.support.v7.appcompat.R.style.Base_Widget_AppCompat_DrawerArrowToggle);
        this.a(a.getColor(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_color, 0));
        this.a(a.getDimension(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_thickness, 0.0F));
        this.a(a.getBoolean(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_spinBars, true));
        this.b(Math.round(a.getDimension(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_gapBetweenBars, 0.0F)));
        this.i = a.getDimensionPixelSize(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_drawableSize, 0);
        this.d = Math.round(a.getDimension(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_barLength, 0.0F));
        this.c = Math.round(a.getDimension(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_arrowHeadLength, 0.0F));
        this.e = a.getDimension(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_arrowShaftLength, 0.0F);
        a.recycle();
    }
    /**
     * Every setter invalidates only when the value actually changes, avoiding needless redraws.
     */
    public void a(int color) {
        if (color != this.a_4.getColor()) {
            this.a_4.setColor(color);
            this.invalidateSelf();
        }

    }

    public void a(boolean spin) {
        if (this.g != spin) {
            this.g = spin;
            this.invalidateSelf();
        }

    }

    public void b(float gap) {
        if (gap != this.f) {
            this.f = gap;
            this.invalidateSelf();
        }

    }

    public void a(float thickness) {
        if (this.a_4.getStrokeWidth() != thickness) {
            this.a_4.setStrokeWidth(thickness);
            thickness /= 2.0F;
            // Half the stroke width times cos 45°: a thickness of 4 gives l of about 1.41, used to
            // shorten and shift the outer bars as progress rises.
            this.l = (float) ((double) thickness * Math.cos((double) b));
            this.invalidateSelf();
        }

    }

    public void b(boolean flip) {
        if (this.j_2 != flip) {
            this.j_2 = flip;
            this.invalidateSelf();
        }

    }

    public void c(float progress) {
        if (this.k_2 != progress) {
            this.k_2 = progress;
            this.invalidateSelf();
        }

    }

    public void draw(Canvas canvas) {
        Rect bounds = this.getBounds();
        boolean flipped = false;
        // Modes 0 and 1 fix the direction; other modes depend on h(this), and mode 3 flips on the
        // opposite value from the default.
        switch (this.m) {
            case 0:
                break;
            case 1:
                flipped = true;
                break;
            case 3:
                flipped = android.support.v4.graphics.drawable.DrawableCompat.getLayoutDirection(this) == 0;
                break;
            default:
                flipped = android.support.v4.graphics.drawable.DrawableCompat.getLayoutDirection(this) == 1;
                break;
        }

        // The diagonal of a square with side c: c = 10 gives about 14.14.
        float arrowWidth = (float) Math.sqrt((double) (this.c * this.c * 2.0F));
        // Each value interpolates with progress k_2: 0 gives the bar shape, 1 the arrow shape.
        float middleBarLength = a(this.d, arrowWidth, this.k_2);
        float topBottomArrowSize = a(this.d, this.e, this.k_2);
        float topBottomBarOffset = Math.round(a(0.0F, this.l, this.k_2));
        float arrowRotation = a(0.0F, b, this.k_2);
        // The canvas turns half a circle over the animation, from -180 to 0, or from 0 to 180 when
        // flipped.
        float canvasRotation = a(flipped ? 0.0F : -180.0F, flipped ? 180.0F : 0.0F, this.k_2);
        float arrowBarOffset = (float) Math.round((double) middleBarLength * Math.cos((double) arrowRotation));
        float arrowToMiddleOffset = (float) Math.round((double) middleBarLength * Math.sin((double) arrowRotation));
        this.h.rewind();
        // Vertical offset of the outer strokes, from gap plus thickness at progress 0 down to -l
        // at progress 1.
        float topBottomLength = a(this.f + this.a_4.getStrokeWidth(), -this.l, this.k_2);
        float endTrim = (-topBottomArrowSize) / 2.0F;
        this.h.moveTo(endTrim + topBottomBarOffset, 0.0F);
        this.h.rLineTo(topBottomArrowSize - topBottomBarOffset * 2.0F, 0.0F);
        this.h.moveTo(endTrim, topBottomLength);
        this.h.rLineTo(arrowBarOffset, arrowToMiddleOffset);
        this.h.moveTo(endTrim, -topBottomLength);
        this.h.rLineTo(arrowBarOffset, -arrowToMiddleOffset);
        this.h.close();
        canvas.save();
        float strokeWidth = this.a_4.getStrokeWidth();
        float extraWindowArea = (float) bounds.height() - 3.0F * strokeWidth - this.f * 2.0F;
        // Dividing by 4 as an integer and doubling keeps the offset even: height 48, thickness 2
        // and gap 6 leave 30 spare, giving 14 and a y translation of 14 + 3 + 6 = 23.
        float windowLeftOver = (float) ((int) extraWindowArea / 4) * 2.0F;
        double yRotOffset = strokeWidth * 1.5D + (double) this.f;
        float yTranslation = (float) ((double) windowLeftOver + yRotOffset);
        canvas.translate((float) bounds.centerX(), yTranslation);
        if (this.g) {
            // While spinning, the direction reverses when exactly one of j_2 and flipped is set.
            canvas.rotate(canvasRotation * (float) (this.j_2 ^ flipped ? -1 : 1));
        } else if (flipped) {
            // Without spinning, a flipped drawable is simply turned half a circle.
            canvas.rotate(180.0F);
        }

        canvas.drawPath(this.h, this.a_4);
        canvas.restore();
    }

    public void setAlpha(int alpha) {
        if (alpha != this.a_4.getAlpha()) {
            this.a_4.setAlpha(alpha);
            this.invalidateSelf();
        }

    }

    public void setColorFilter(ColorFilter colorFilter) {
        this.a_4.setColorFilter(colorFilter);
        this.invalidateSelf();
    }

    public int getOpacity() {
        // -3 is PixelFormat.TRANSLUCENT; anti-aliased strokes leave partly transparent pixels.
        return -3;
    }

    public int getIntrinsicWidth() {
        // The drawable is square; width and height both come from the drawableSize attribute.
        return this.i;
    }

    public int getIntrinsicHeight() {
        return this.i;
    }


}
