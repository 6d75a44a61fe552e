/*
 * Static helpers that resolve color theme attributes through MaterialAttributes and mix colors
 * with ColorUtils. Attributes that point at a color resource are looked up by id; inline color
 * values are taken from the TypedValue data.
 */
package ui.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.google.android.material.resources.MaterialAttributes;

public class ThemeColors {

    // Scales the color's existing alpha by alpha / 255.
    public static int withAlpha(int color, int alpha) {
        // Example: alpha 128 on an opaque color gives 128 * 255 / 255 = 128; on a color with alpha
        // 128 it gives 16384 / 255 = 64 after integer division.
        return ColorUtils.setAlphaComponent(color, (alpha * Color.alpha(color)) / 255);
    }

    public static int getColorOrDefault(Context context, int attr, int defaultColor) {
        Integer resolveColorOrNull = resolveColorOrNull(context, attr);
        return resolveColorOrNull != null ? resolveColorOrNull.intValue() : defaultColor;
    }

    public static int getColorByName(Context context, int attr, String errorMessage) {
        // Throws with errorMessage when the attribute is missing, before the second resolve whose
        // result is then used.
        MaterialAttributes.resolveOrThrow(context, attr, errorMessage);
        return resolveColor(context, MaterialAttributes.resolve(context, attr));
    }

    public static int getColor(View view, int attr) {
        // The attribute must resolve in the view's theme; unlike resolveColorOrNull, there is no
        // null check before resolveColor.
        return resolveColor(view.getContext(), MaterialAttributes.resolve(view.getContext(), attr));
    }

    public static int getColorOrDefault(View view, int attr, int defaultColor) {
        return getColorOrDefault(view.getContext(), attr, defaultColor);
    }

    public static Integer resolveColorOrNull(Context context, int attr) {
        TypedValue typedValue = MaterialAttributes.resolve(context, attr);
        return typedValue != null ? Integer.valueOf(resolveColor(context, typedValue)) : null;
    }

    public static ColorStateList getColorStateList(Context context, int attr) {
        TypedValue typedValue = MaterialAttributes.resolve(context, attr);
        if (typedValue == null) {
            return null;
        }
        int resourceId = typedValue.resourceId;
        // A resource id is preferred, so selector resources keep their per-state colors.
        if (resourceId != 0) {
            return ContextCompat.getColorStateList(context, resourceId);
        }
        int data = typedValue.data;
        // An inline value of 0, which is fully transparent black, is treated as absent and returns
        // null.
        if (data != 0) {
            return ColorStateList.valueOf(data);
        }
        return null;
    }

    public static boolean isLightColor(int color) {
        // Transparent black (0) always counts as dark; otherwise luminance above 0.5 is light,
        // e.g. white at 1.0 is true and black at 0 is false.
        return color != 0 && ColorUtils.calculateLuminance(color) > 0.5d;
    }

    // Composites the overlay color on top of the background color.
    public static int blendColors(int background, int overlay) {
        return ColorUtils.compositeColors(overlay, background);
    }

    public static int blendWithAlpha(int background, int overlay, float alphaFraction) {
        // Example: overlay alpha 255 with alphaFraction 0.5 becomes round(127.5) = 128 before
        // compositing.
        return blendColors(background, ColorUtils.setAlphaComponent(overlay, Math.round(Color.alpha(overlay) * alphaFraction)));
    }

    public static int blendViewColors(View view, int backgroundAttr, int overlayAttr, float alphaFraction) {
        return blendWithAlpha(getColor(view, backgroundAttr), getColor(view, overlayAttr), alphaFraction);
    }

    private static int resolveColor(Context context, TypedValue typedValue) {
        int resourceId = typedValue.resourceId;
        return resourceId != 0 ? ContextCompat.getColor(context, resourceId) : typedValue.data;
    }
}
