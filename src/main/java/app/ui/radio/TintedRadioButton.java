package app.ui.radio;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.rentafen.xzimu.R;

import k2.m_2;

import app.ui.autoscroll.b_2;

import n2.c_2;

public final class TintedRadioButton extends AppCompatRadioButton {
    /**
     * The order matters: a ColorStateList takes the first spec that matches, and each entry pairs
     * with the color at the same index in getMaterialThemeColorsTintList.
     */
    public static final int[][] ENABLED_CHECKED_STATES = {
            new int[]{android.R.attr.state_enabled, android.R.attr.state_checked},
            new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked},
            new int[]{-android.R.attr.state_enabled, android.R.attr.state_checked},
            new int[]{-android.R.attr.state_enabled, -android.R.attr.state_checked},
    };

    public boolean useThemeTint;
    public ColorStateList tintList;

    public TintedRadioButton(Context context, AttributeSet attrs) {
        super(
                x2.a_2.a(context, attrs, R.attr.radioButtonStyle, R.style.Widget_MaterialComponents_CompoundButton_RadioButton),
                attrs
        );
        // Reads below use the context the view was built with, not the constructor argument.
        context = getContext();

        final TypedArray a =
                m_2.d(
                        context,
                        attrs,
                        a1.a_2.j0_3,
                        R.attr.radioButtonStyle,
                        R.style.Widget_MaterialComponents_CompoundButton_RadioButton
                );

        // An explicit tint from the attribute at index 0 is applied only when that attribute is
        // present.
        if (a.hasValue(0)) {
            b_2.c(
                    this, c_2.a(context, a, 0));
        }
        // Theme colors are off unless the attribute says otherwise. They are applied later, on
        // attach.
        useThemeTint = a.getBoolean(1, false);

        // The TypedArray is recycled only after all reads are done.
        a.recycle();
    }

    private ColorStateList getMaterialThemeColorsTintList() {
        // The list is built once and cached, so theme colors read on the first call stay in use.
        if (tintList == null) {
            int colorControlActivated = a1.a_2.K(this, R.attr.colorControlActivated);
            int colorOnSurface = a1.a_2.K(this, R.attr.colorOnSurface);
            int colorSurface = a1.a_2.K(this, R.attr.colorSurface);
            int[][] stateSpecs = ENABLED_CHECKED_STATES;

            // The fractions are 1 for enabled-checked, 0.54 for enabled-unchecked, and 0.38 for
            // both disabled states.
            final int[] colors =
                new int[]{
                    a1.a_2.T(
                        1f,
                        colorSurface,
                        colorControlActivated),
                    a1.a_2.T(
                        0.54f,
                        colorSurface,
                        colorOnSurface),
                    a1.a_2.T(
                        0.38f,
                        colorSurface,
                        colorOnSurface),
                    a1.a_2.T(
                        0.38f,
                        colorSurface,
                        colorOnSurface),
                };
            tintList = new ColorStateList(stateSpecs, colors);
        }
        return tintList;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Theme colors are applied only when requested and b_2.a(this) returns null.
        if (useThemeTint && b_2.a(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    /**
     * Sets the button tint to the colors derived from the theme, or clears it.
     */
    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        // The flag is stored even when false, and false passes a null tint.
        this.useThemeTint = useMaterialThemeColors;
        b_2.c(this, useMaterialThemeColors ? getMaterialThemeColorsTintList() : null);
    }
}
