/*
 * Builds the overlay text appearance dialog and keeps its controls in step with the stored
 * settings. Sliders for size, outline size, blur and boost factor use the inherited bind helpers,
 * and the font label and colour swatches open picker fragments. The alignment spinner and the bold
 * and italic checkboxes write straight to settings, and each write ends in recordChange. A
 * preference listener pushes font, alignment and colour changes back into the views. The updating
 * flags stop a programmatic view update from being handled as a user edit.
 */
package com.nordafen.miwallpaper.flag;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import com.nordafen.fonts.FontLoader;

public class TextAppearanceFragment extends FlagDialogFragment {

    /**
     * SRC mode replaces the background drawable's colour with the stored one, and invalidate makes
     * the swatch redraw with it.
     */
    private void updateColorSwatches(View v, View textColor, View outlineColor) {
        textColor.getBackground().setColorFilter(settings.getOverlayTextColor(), PorterDuff.Mode.SRC);
        textColor.invalidate();
        outlineColor.getBackground().setColorFilter(settings.getOverlayOutlineColor(), PorterDuff.Mode.SRC);
        outlineColor.invalidate();
    }

    /**
     * updatingAlignmentSpinner guards updateAlignmentSpinner and updatingAlignment guards
     * applyAlignment. A call that arrives while the same method is still running returns at once
     * instead of selecting or writing again.
     */
    private boolean updatingAlignmentSpinner = false;
    private boolean updatingAlignment = false;

    /**
     * The bold and italic listeners set this flag around their writes, and
     * updateFontStyleCheckBoxes does nothing while it is set.
     */
    private boolean updatingFontStyle = false;

    private void updateFontStyleCheckBoxes(View v, CheckBox checkBold, CheckBox checkItalic) {
        if (updatingFontStyle) {
            return;
        }
        updatingFontStyle = true;
        // The style is a bit mask in which Typeface.BOLD is 1 and ITALIC is 2. Style 3 checks both
        // boxes and style 2 checks only italic.
        checkBold.setChecked((settings.getOverlayFontStyle() & Typeface.BOLD) != 0);
        checkItalic.setChecked((settings.getOverlayFontStyle() & Typeface.ITALIC) != 0);
        updatingFontStyle = false;
    }

    private void updateAlignmentSpinner(View v, Spinner alignSpinner) {
        if (updatingAlignmentSpinner) {
            return;
        }
        updatingAlignmentSpinner = true;
        // Positions 0, 1 and 2 stand for LEFT, CENTER and RIGHT, here and in applyAlignment. The
        // default case falls through into CENTER, so any other value selects position 1.
        switch (settings.getOverlayAlignment()) {
            case LEFT:
                alignSpinner.setSelection(0);
                break;
            default:
            case CENTER:
                alignSpinner.setSelection(1);
                break;
            case RIGHT:
                alignSpinner.setSelection(2);
                break;
        }
        updatingAlignmentSpinner = false;
    }

    private void updateFontLabel(View v, TextView fontLabel) {
        FontLoader.applyFont(getContext(), fontLabel, settings.getOverlayFont(), null);
    }

    public static TextAppearanceFragment newInstance() {
        return new TextAppearanceFragment();
    }

    private void applyAlignment(int position) {
        if (updatingAlignment) {
            return;
        }
        updatingAlignment = true;
        FlagSettings newSettings;
        // Positions map back as 0 LEFT, 1 CENTER and 2 RIGHT. The -1 from onNothingSelected, and
        // any other value, becomes CENTER.
        switch (position) {
            case 0:
                newSettings = settings.setOverlayAlignment(Paint.Align.LEFT);
                break;
            case 1:
                newSettings = settings.setOverlayAlignment(Paint.Align.CENTER);
                break;
            case 2:
                newSettings = settings.setOverlayAlignment(Paint.Align.RIGHT);
                break;
            default:
                newSettings = settings.setOverlayAlignment(Paint.Align.CENTER);
                break;
        }
        // The setter returns the settings object that recordChange is called on.
        newSettings.recordChange();
        updatingAlignment = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_text_appearance, container);

        // Set up font size.
        SeekBar fontSizeBar = v.findViewById(R.id.textFontSize);
        View fontSizeReset = v.findViewById(R.id.textFontSizeReset);
        bindIntSeekBar(fontSizeBar, fontSizeReset, "overlayFontSize", 30, 12, 96, true, true, null);

        // Set up font.
        TextView fontLabel = v.findViewById(R.id.textFont);
        // The label is filled once here. Later changes to overlayFont, such as from the picker
        // opened below with that key, refresh it through the preference listener.
        updateFontLabel(v, fontLabel);
        View changeFonts = v.findViewById(R.id.changeFont);
        changeFonts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FlagSettingsActivity activity = (FlagSettingsActivity) getActivity();
                activity.showFragment(FontPickerFragment.newInstance("overlayFont", 2));
            }
        });

        // Set up colors.
        View textColor = v.findViewById(R.id.textColor);
        View outlineColor = v.findViewById(R.id.outlineColor);
        // The swatches are painted once here, and the preference listener repaints them when
        // either colour key changes.
        updateColorSwatches(v, textColor, outlineColor);

        // Set up alignment spinner.
        Spinner alignSpinner = v.findViewById(R.id.alignment);
        ArrayAdapter<CharSequence> alignSpinnerAdapter = ArrayAdapter.createFromResource(getContext(), R.array.alignmentMenu,
                R.layout.spinner_item);
        alignSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        alignSpinner.setAdapter(alignSpinnerAdapter);
        // The stored alignment is selected before the listener is attached.
        updateAlignmentSpinner(v, alignSpinner);
        alignSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                applyAlignment(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // The -1 reaches applyAlignment's default case, so an empty selection stores
                // CENTER.
                applyAlignment(-1);
            }
        });

        // Set text color on click.
        View textSwatch = v.findViewById(R.id.textColor);
        textSwatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FlagSettingsActivity activity = (FlagSettingsActivity) getActivity();
                activity.showFragment(ColorPickerFragment.newInstance("overlayTextColor", Color.WHITE, true));
            }
        });
        // Set outline color on click.
        View outlineSwatch = v.findViewById(R.id.outlineColor);
        outlineSwatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FlagSettingsActivity activity = (FlagSettingsActivity) getActivity();
                activity.showFragment(ColorPickerFragment.newInstance("overlayOutlineColor", Color.BLACK, true));
            }
        });
        // Reset color on click.
        View resetColors = v.findViewById(R.id.resetTextAndOutlineColor);
        resetColors.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both colour keys are cleared without refreshView. Once the removal is saved, the
                // preference listener sees both keys and repaints the swatches.
                settings.getEditor().remove("overlayTextColor").remove("overlayOutlineColor");
                settings.recordChange();
            }
        });
        // Initialize bold and italic checkboxes.
        CheckBox boldCheckBox = v.findViewById(R.id.fontBold);
        CheckBox italicCheckBox = v.findViewById(R.id.fontItalic);
        // The boxes are set before their listeners exist, so the initial state is not written
        // back.
        updateFontStyleCheckBoxes(v, boldCheckBox, italicCheckBox);
        boldCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // The flag makes updateFontStyleCheckBoxes skip if it runs during the write, so
                // the boxes are not reset mid-change.
                updatingFontStyle = true;
                // OR sets the bold bit and AND NOT clears it, leaving italic alone. Style 2
                // becomes 3 when checked, and 3 becomes 2 when unchecked.
                settings.setOverlayFontStyle(
                        checked ? (settings.getOverlayFontStyle() | Typeface.BOLD)
                                : (settings.getOverlayFontStyle() & ~Typeface.BOLD)).recordChange();
                updatingFontStyle = false;
            }
        });

        // Italic changed.
        italicCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                updatingFontStyle = true;
                // The same bit arithmetic applies for italic: style 1 becomes 3 when checked, and
                // 3 becomes 1 when unchecked.
                settings.setOverlayFontStyle(
                        checked ? (settings.getOverlayFontStyle() | Typeface.ITALIC)
                                : (settings.getOverlayFontStyle() & ~Typeface.ITALIC)).recordChange();
                updatingFontStyle = false;
            }
        });

        // Bind the outline size slider.
        SeekBar outlineSizeBar = v.findViewById(R.id.textOutlineSize);
        View outlineSizeReset = v.findViewById(R.id.textOutlineSizeReset);
        bindIntSeekBar(outlineSizeBar, outlineSizeReset, "overlayOutlineSize", 1, 0, 10, true, true, null);

        // Bind the outline blur slider.
        SeekBar outlineBlurBar = v.findViewById(R.id.textOutlineBlur);
        View outlineBlurReset = v.findViewById(R.id.textOutlineBlurReset);
        bindIntSeekBar(outlineBlurBar, outlineBlurReset, "overlayOutlineBlur", 2, 0, 10, true, true, null);

        // Bind the boost factor slider.
        SeekBar boostFactorBar = v.findViewById(R.id.textBoostFactor);
        View boostFactorReset = v.findViewById(R.id.textBoostFactorReset);
        bindFloatSeekBar(boostFactorBar, boostFactorReset, "overlayBoostFactor", 1f, -2f, 2f, true, true, null);

        View reset = v.findViewById(R.id.reset);
        reset.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // All nine appearance keys are cleared, then refreshView redraws every
                        // control from the result.
                        settings.getEditor().remove("overlayFont").remove("overlayFontSize").remove("overlayAlignment")
                                .remove("overlayFontStyle").remove("overlayTextColor").remove("overlayOutlineColor")
                                .remove("overlayOutlineSize").remove("overlayOutlineBlur").remove("overlayBoostFactor");
                        settings.recordChange();
                        refreshView();
                    }
                }
        );

        // Only the font label, the alignment spinner and the colour swatches are refreshed from
        // here, using the views captured in onCreateView.
        addPrefsListener(new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if ("overlayFont".equals(key)) {
                    updateFontLabel(getView(), fontLabel);
                } else if ("overlayAlignment".equals(key)) {
                    updateAlignmentSpinner(getView(), alignSpinner);
                } else if ("overlayTextColor".equals(key) || "overlayOutlineColor".equals(key)) {
                    updateColorSwatches(getView(), textColor, outlineColor);
                }
            }
        });

        return v;
    }

}
