/*
 * Binds three seek bars for light0's ambient, diffuse and specular strength, each from 0 to 1,
 * with defaults 0.1, 0.5 and 0.5. A reset button removes the three keys, records the change and
 * closes the dialog.
 */
package com.nordafen.miwallpaper.flag;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class LightingFragment extends FlagDialogFragment {
    public static LightingFragment newInstance() {
        return new LightingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.fragment_lighting, container);

        bindFloatSeekBar(root.findViewById(R.id.ambient),
            root.findViewById(R.id.ambientReset),
            "light0Ambient", 0.1f, 0.0f, 1.0f, true, false, null);

        bindFloatSeekBar(root.findViewById(R.id.diffuse),
            root.findViewById(R.id.diffuseReset),
            "light0Diffuse", 0.5f, 0.0f, 1.0f, true, false, null);

        bindFloatSeekBar(root.findViewById(R.id.specular),
            root.findViewById(R.id.specularReset),
            "light0Specular", 0.5f, 0.0f, 1.0f, true, false, null);

        root.findViewById(R.id.reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removing the keys lets each value fall back to the default passed to its seek
                // bar.
                settings.getEditor().remove("light0Ambient")
                        .remove("light0Diffuse")
                        .remove("light0Specular");
                settings.recordChange();
                dismiss();
            }
        });

        return root;
    }
}
