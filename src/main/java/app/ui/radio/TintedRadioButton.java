/*
 * A radio button that themes itself through a Material overlay on its context. It applies an
 * explicit buttonTint from XML attributes when one is present. It also records whether to use
 * colors taken from the theme. When the view is attached and no tint is set, it builds a tint list
 * from the theme's colors, caches it, and applies it.
 */
package app.ui.radio;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.rentafen.xzimu.R;

import com.google.android.material.internal.ThemeEnforcement;

import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.resources.MaterialResources;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;

public final class TintedRadioButton extends AppCompatRadioButton {
    /**
     * ColorStateList uses the first spec that matches, and a negated attribute means that state
     * must be absent. The rows are ordered enabled+checked, enabled+unchecked, disabled+checked,
     * disabled+unchecked to match the colors array.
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
                MaterialThemeOverlay.wrap(context, attrs, R.attr.radioButtonStyle, R.style.Widget_MaterialComponents_CompoundButton_RadioButton),
                attrs
        );
        // Re-reads the context so that the attribute lookups below see the wrapped, overlaid
        // theme.
        context = getContext();

        final TypedArray a =
                ThemeEnforcement.obtainStyledAttributes(
                        context,
                        attrs,
                        R.styleable.MaterialRadioButton,
                        R.attr.radioButtonStyle,
                        R.style.Widget_MaterialComponents_CompoundButton_RadioButton
                );

        // An explicit buttonTint is applied only when that attribute is
        // present.
        if (a.hasValue(R.styleable.MaterialRadioButton_buttonTint)) {
            CompoundButtonCompat.setButtonTintList(
                    this, MaterialResources.getColorStateList(context, a, R.styleable.MaterialRadioButton_buttonTint));
        }
        useThemeTint = a.getBoolean(R.styleable.MaterialRadioButton_useMaterialThemeColors, false);

        // Returns the TypedArray for reuse. It must not be read after this.
        a.recycle();
    }

    /**
     * The list is computed on the first call and then reused, so later calls return the same
     * cached colors.
     */
    private ColorStateList getMaterialThemeColorsTintList() {
        if (tintList == null) {
            int colorControlActivated = MaterialColors.getColor(this, R.attr.colorControlActivated);
            int colorOnSurface = MaterialColors.getColor(this, R.attr.colorOnSurface);
            int colorSurface = MaterialColors.getColor(this, R.attr.colorSurface);
            int[][] stateSpecs = ENABLED_CHECKED_STATES;

            // Each color is the overlay laid at the given alpha over the surface color. Checked
            // uses the activated color at full strength, unchecked uses on-surface at 0.54, and
            // both disabled states use 0.38.
            final int[] colors =
                new int[]{
                    MaterialColors.layer(
                        colorSurface,
                        colorControlActivated, 1f),
                    MaterialColors.layer(
                        colorSurface,
                        colorOnSurface, 0.54f),
                    MaterialColors.layer(
                        colorSurface,
                        colorOnSurface, 0.38f),
                    MaterialColors.layer(
                        colorSurface,
                        colorOnSurface, 0.38f),
                };
            tintList = new ColorStateList(stateSpecs, colors);
        }
        return tintList;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Theme colors are applied only when requested and no button tint is set.
        if (useThemeTint && CompoundButtonCompat.getButtonTintList(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    /**
     * Sets the button tint to the colors derived from the theme, or clears it.
     */
    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        // Passing false clears any button tint, including one set from XML.
        this.useThemeTint = useMaterialThemeColors;
        CompoundButtonCompat.setButtonTintList(this, useMaterialThemeColors ? getMaterialThemeColorsTintList() : null);
    }
}
