/*
 * Parses a selector XML resource into a ColorStateList. createFromXml advances the parser to the
 * root element, createFromXmlInner rejects any root other than selector, and inflate reads the
 * selector's direct item children in document order. For each item, a TypedArray supplies color
 * and alpha, and it is themed when a theme is given. The item's remaining attributes become a
 * state spec, and color and spec go into parallel buffers grown through GrowingArrayUtils. The
 * parser is consumed up to the selector's closing tag, and the buffers are trimmed to the item
 * count before the list is built.
 */
package android.support.v7.c.a;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.Xml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Builds a ColorStateList from a selector XML resource, one state spec and one color per item.
 */
final class AppCompatColorStateListInflater {
    /**
     * Red, green and blue are kept; only the alpha channel is replaced by the scaled value.
     */
    private static int modulateColorAlpha(int color, float alphaMod) {
        // Alpha is scaled by alphaMod and rounded, so alpha 255 with a modifier of 0.5 becomes
        // 128.
        return ColorUtils.setAlphaComponent(color, Math.round(Color.alpha(color) * alphaMod));
    }

    public static ColorStateList createFromXml(Resources resources, XmlPullParser parser, Resources.Theme theme) throws IOException, XmlPullParserException {
        // Xml.asAttributeSet gives a view onto the parser rather than a snapshot, so attrs always
        // describes whichever element the parser is on; inflate depends on this when it reads each
        // item through the same attrs.
        AttributeSet attrs = Xml.asAttributeSet(parser);
        int type;
        // Everything before the root element is skipped.
        do
            type = parser.next();
        while ((type != XmlPullParser.START_TAG) && (type != XmlPullParser.END_DOCUMENT));
        // Reached only when END_DOCUMENT came first, so an input without any element fails here
        // rather than in inflate.
        if (type != XmlPullParser.START_TAG)
            throw new XmlPullParserException("No start tag found");
        return createFromXmlInner(resources, parser, attrs, theme);
    }

    private static ColorStateList createFromXmlInner(Resources resources, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme) throws IOException, XmlPullParserException {
        String name = parser.getName();
        // The root element must be a selector; any other tag is rejected.
        if (!name.equals("selector"))
            throw new XmlPullParserException(parser.getPositionDescription() + ": invalid color state list tag " + name);
        return inflate(resources, parser, attrs, theme);
    }

    /**
     * Each call returns a TypedArray that the caller must recycle, which inflate does as soon as
     * color and alpha are read.
     */
    private static TypedArray obtainAttributes(Resources resources, Resources.Theme theme, AttributeSet attrs, int[] styleable) {
        // Without a theme, theme attribute references cannot be resolved, so only resources are
        // used.
        if (theme == null)
            return resources.obtainAttributes(attrs, styleable);
        // Default style attribute and default style resource are both 0, so values come only from
        // the item's own attributes and the theme references they contain.
        return theme.obtainStyledAttributes(attrs, styleable, 0, 0);
    }

    /**
     * Expects the parser on the selector's start tag, so its depth plus one is exactly the depth
     * of the item elements.
     */
    private static ColorStateList inflate(Resources resources, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme)
            throws IOException, XmlPullParserException {
        int type;
        int color;
        int[] stateSpec;
        // Only direct children of the selector count as items.
        int innerDepth = parser.getDepth() + 1;
        // The buffers start with room for 20 items and are replaced by larger arrays when more
        // arrive; entry i of colorList and entry i of stateSpecList always describe the same item.
        int[][] stateSpecList = new int[20][];
        int[] colorList = new int[stateSpecList.length];
        int listSize = 0;
        while (true) {
            type = parser.next();
            // The loop ends at the selector's closing tag or at the end of the document.
            if ((type == XmlPullParser.END_DOCUMENT) || ((parser.getDepth() < innerDepth) && (type == XmlPullParser.END_TAG)))
                break;
            // Text, elements nested inside an item and siblings other than item are all passed
            // over without reading attributes.
            if ((type != XmlPullParser.START_TAG) || (parser.getDepth() > innerDepth) || (!parser.getName().equals("item")))
                continue;
            TypedArray typedArray = obtainAttributes(resources, theme, attrs, android.support.v7.appcompat.R.styleable.ColorStateListItem);
            // An item that gives no color falls back to Color.MAGENTA.
            color = typedArray.getColor(android.support.v7.appcompat.R.styleable.ColorStateListItem_android_color, Color.MAGENTA);
            float alphaMod = 1.0F;
            // android:alpha wins over the unprefixed alpha; with neither, 1.0 leaves the color
            // unchanged.
            if (typedArray.hasValue(android.support.v7.appcompat.R.styleable.ColorStateListItem_android_alpha))
                alphaMod = typedArray.getFloat(android.support.v7.appcompat.R.styleable.ColorStateListItem_android_alpha, 1.0F);
            else if (typedArray.hasValue(android.support.v7.appcompat.R.styleable.ColorStateListItem_alpha))
                alphaMod = typedArray.getFloat(android.support.v7.appcompat.R.styleable.ColorStateListItem_alpha, 1.0F);
            typedArray.recycle();
            int attributeCount = attrs.getAttributeCount();
            stateSpec = new int[attributeCount];
            int stateCount = 0;
            // All attributes except color and alpha make up the state spec
            for (int index = 0; index < attributeCount; index++) {
                // The resource id of the attribute name is what ColorStateList matches against, so
                // a state written as true is stored as its positive id.
                int stateResId = attrs.getAttributeNameResource(index);
                if ((stateResId != android.R.attr.color) && (stateResId != android.R.attr.alpha)
                        && (stateResId != android.support.v7.appcompat.R.attr.alpha)) {
                    // A state declared false is stored negated, so the item matches only when that
                    // state is absent.
                    if (!attrs.getAttributeBooleanValue(index, false))
                        stateResId = -stateResId;
                    stateSpec[stateCount] = stateResId;
                    stateCount++;
                }
            }
            // stateSpec was sized for every attribute; keep only the states found.
            stateSpec = StateSet.trimStateSet(stateSpec, stateCount);
            color = modulateColorAlpha(color, alphaMod);
            // Both appends use listSize as the index, which keeps the two lists aligned. Each may
            // return a new array, so the result must be assigned back before the next item.
            colorList = GrowingArrayUtils.append(colorList, listSize, color);
            stateSpecList = GrowingArrayUtils.append(stateSpecList, listSize, stateSpec);
            listSize++;
        }
        // The buffers can be longer than listSize, so copy exactly the filled entries; an empty
        // selector yields empty arrays.
        int[] colors = new int[listSize];
        int[][] stateSpecs = new int[listSize][];
        System.arraycopy(colorList, 0, colors, 0, listSize);
        System.arraycopy(stateSpecList, 0, stateSpecs, 0, listSize);
        // Items keep document order and the first matching spec wins, so more specific items must
        // come first.
        return new ColorStateList(stateSpecs, colors);
    }
}
