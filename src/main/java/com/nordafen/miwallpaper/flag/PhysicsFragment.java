/*
 * Binds a seek bar for mass and a two-thumb slider for wind strength. A reset button removes their
 * keys, records the change and closes the dialog.
 */
package com.nordafen.miwallpaper.flag;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class PhysicsFragment extends FlagDialogFragment {
    public static PhysicsFragment newInstance() {
        return new PhysicsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.fragment_physics, container);

        // Mass runs from 0.02 to 0.2 with a default of 0.075.
        bindFloatSeekBar(root.findViewById(R.id.mass),
            root.findViewById(R.id.massReset),
            "mass", 0.075f, 0.02f, 0.2f,
            true, false, null);

        // Wind strength is a range within 0 to 5, default 1 to 4, stored under the Min and Max
        // keys that reset removes.
        bindFloatSlider(root.findViewById(R.id.windStrength),
            root.findViewById(R.id.windStrengthReset),
            "windStrength", 1.0f, 4.0f,
            0.0f, 5.0f,
            true, false, null);

        root.findViewById(R.id.reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                settings.getEditor().remove("mass")
                        .remove("windStrengthMin")
                        .remove("windStrengthMax");
                settings.recordChange();
                dismiss();
            }
        });

        return root;
    }
}
