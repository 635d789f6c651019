/*
 * Builds the overlay text settings dialog. It holds a text field, a duration slider labelled
 * through DurationFormatter, two behaviour checkboxes that share one int of bit flags, and sliders
 * for overlayX and overlayY. Edits go into settings followed by recordChange, and a preference
 * listener pushes text and behaviour changes back into the views. The updatingText and
 * updatingBehavior flags are raised around each write, so a refresh triggered by the write does
 * not overwrite the control being edited.
 */
package com.nordafen.miwallpaper.flag;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;

/**
 * A fragment showing the settings for the overlay text.
 */
public class TextSettingsFragment extends FlagDialogFragment {

    /**
     * Bit 1 drives the show-on-change box and bit 2 the show-on-touch box. Behaviour 3 checks
     * both, and 2 checks only the touch box.
     */
    private void updateBehaviorCheckBoxes(View v, CheckBox checkChange, CheckBox checkTouch) {
        if (updatingBehavior) {
            return;
        }
        updatingBehavior = true;
        checkChange.setChecked((settings.getOverlayBehavior() & 1) != 0);
        checkTouch.setChecked((settings.getOverlayBehavior() & 2) != 0);
        updatingBehavior = false;
    }

    /**
     * The text watcher raises this flag during its write, so updateText cannot call setText while
     * the user types. Doing so would replace the contents and fire the watcher again.
     */
    private boolean updatingText = false;

    /**
     * The behaviour listeners raise this flag, and updateBehaviorCheckBoxes does nothing while it
     * is set.
     */
    private boolean updatingBehavior = false;

    private void updateText(View v, EditText editText) {
        if (updatingText) {
            return;
        }
        updatingText = true;
        editText.setText(settings.getOverlayText());
        updatingText = false;
    }

    public static TextSettingsFragment newInstance() {
        return new TextSettingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_text, container);

        // Set up text.
        EditText editText = v.findViewById(R.id.customText);
        // The field is filled before the watcher is added, so this initial text is not written
        // back.
        editText.setText(settings.getOverlayText());
        editText.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        String s = editable.toString();
                        updatingText = true;
                        // An empty field is stored as null rather than as an empty string.
                        settings.setOverlayText(s.isEmpty() ? null : s).recordChange();
                        updatingText = false;
                    }
                }
        );

        // Set up duration slider word label.
        SeekBar durationBar = v.findViewById(R.id.durationMs);
        View durationReset = v.findViewById(R.id.durationMsReset);
        SingleLabelUpdater<Long> durationUpdater =
                new DurationFormatter(this, v.findViewById(R.id.durationMsDescription));
        // DurationFormatter shows 0 and -1, both passed here, with their own strings. Other values
        // show in seconds, so 2000 ms reads as 2.0 through the format resource.
        bindLongSeekBar(durationBar, durationReset, "overlayDurationMs", 2000L, 1000L, 5000L, 0L, -1L, false, true, durationUpdater);

        // Initialize behavior check boxes.
        CheckBox showOnChangeCheckBox = v.findViewById(R.id.textShowOnChange);
        CheckBox showOnTouchCheckBox = v.findViewById(R.id.textShowOnTouch);
        // The boxes are set before their listeners exist, so the initial state is not written
        // back.
        updateBehaviorCheckBoxes(v, showOnChangeCheckBox, showOnTouchCheckBox);
        showOnChangeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                updatingBehavior = true;
                // OR sets bit 1 and AND NOT clears it. Behaviour 2 becomes 3 when checked, and 3
                // becomes 2 when unchecked.
                settings.setOverlayBehavior(checked ? (settings.getOverlayBehavior() | 1)
                        : (settings.getOverlayBehavior() & ~1)).recordChange();
                updatingBehavior = false;
            }
        });

        showOnTouchCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                updatingBehavior = true;
                // The same applies for bit 2: behaviour 1 becomes 3 when checked, and 3 becomes 1
                // when unchecked.
                settings.setOverlayBehavior(checked ? (settings.getOverlayBehavior() | 2)
                        : (settings.getOverlayBehavior() & ~2)).recordChange();
                updatingBehavior = false;
            }
        });

        SeekBar overlayXBar = v.findViewById(R.id.overlayX);
        View overlayXReset = v.findViewById(R.id.overlayXReset);
        bindFloatSeekBar(overlayXBar, overlayXReset, "overlayX", 0.5f, 0.0f, 1.0f, true, true, null);

        SeekBar overlayYBar = v.findViewById(R.id.overlayY);
        View overlayYReset = v.findViewById(R.id.overlayYReset);
        bindFloatSeekBar(overlayYBar, overlayYReset, "overlayY", 0.5f, 0f, 1.0f, true, true, null);

        // Only text and behaviour are refreshed here, using the edit field and checkboxes captured
        // above.
        addPrefsListener(new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if ("overlayText".equals(key)) {
                    updateText(getView(), editText);
                } else if ("overlayBehavior".equals(key)) {
                    updateBehaviorCheckBoxes(getView(), showOnChangeCheckBox, showOnTouchCheckBox);
                }
            }
        });

        View reset = v.findViewById(R.id.reset);
        reset.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The five text keys are cleared, then refreshView redraws the controls
                        // from the result.
                        settings.getEditor().remove("overlayText").remove("overlayDurationMs").remove("overlayBehavior").remove("overlayX").remove("overlayY");
                        settings.recordChange();
                        refreshView();
                    }
                }
        );

        return v;
    }

}
