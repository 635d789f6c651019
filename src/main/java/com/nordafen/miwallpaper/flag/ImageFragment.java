/*
 * Edits the image settings: the image source, the normal map and its strength and scale, the
 * slideshow delay range, and advance-on-touch. The source spinner, the preview and the flag/image
 * buttons are all derived from the stored countryCode and fileName by refreshSections. It runs
 * when the view is built, when either key changes, and when the image chooser returns. A picked
 * image comes back through the activity-result listener, is decoded and saved off the main thread
 * as the private file "flag", and only after that is recorded as fileName. A reset button removes
 * every key this dialog edits.
 */
package com.nordafen.miwallpaper.flag;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;

import io.apptik.widget.MultiSlider;

import java.io.FileOutputStream;
import java.io.IOException;

import com.nordafen.miwallpaper.flag.countries.NormalMaps;
import com.nordafen.ui.BaseActivity;
import com.nordafen.util.AppUtils;
import com.nordafen.util.Logger;

public class ImageFragment extends FlagDialogFragment implements BaseActivity.ActivityResultListener {
    private static final Logger.LogTag LOG = new Logger.LogTag("FlagDialogFragmentImage");

    /**
     * Each of these flags is raised while its method runs, so a nested call to that same method
     * returns without doing anything.
     */
    private boolean refreshing = false;
    private boolean handlingSource = false;
    private boolean syncingSpinner = false;
    private boolean handlingNormalMap = false;

    private void selectSpinner(View root, Spinner spinner) {
        if (!syncingSpinner) {
            syncingSpinner = true;
            // Spinner positions match NormalMaps.maps indices, because the normal-map adapter is
            // built on that array in order.
            spinner.setSelection(settings.getNormalMapIndex());
            syncingSpinner = false;
        }
    }

    public static ImageFragment newInstance() {
        return new ImageFragment();
    }

    private void refreshSections(View root) {
        if (!refreshing) {
            refreshing = true;
            boolean hasFlag = settings.getCountryCode() != null;
            boolean hasImage = settings.getFileName() != null;
            // Either a flag or an image counts as a source. With neither, only the slideshow
            // section shows. With only a flag, the preview and changeFlag show while slideshow and
            // browseImage are hidden.
            boolean hasSource = hasFlag || hasImage;
            root.findViewById(R.id.slideshowSection).setVisibility(hasSource ? View.GONE : View.VISIBLE);
            root.findViewById(R.id.previewSection).setVisibility(hasSource ? View.VISIBLE : View.GONE);
            root.findViewById(R.id.changeFlag).setVisibility(hasFlag && !hasImage ? View.VISIBLE : View.GONE);
            root.findViewById(R.id.browseImage).setVisibility(hasImage && !hasFlag ? View.VISIBLE : View.GONE);
            ImageView preview = root.findViewById(R.id.preview);
            // The old preview is cleared first. If both a file and a flag are stored, the file is
            // shown.
            preview.setImageBitmap(null);
            if (hasImage) {
                preview.setImageURI(Uri.fromFile(settings.getFile()));
            } else if (hasFlag) {
                preview.setImageResource(settings.getCountryFlagId());
            }
            // Maps the stored state onto the spinner positions that onSourceSelected handles: flag
            // gives 1, image gives 2, neither gives 0.
            int selector = hasFlag ? 1 : (hasImage ? 2 : 0);
            ((Spinner)root.findViewById(R.id.imageSource)).setSelection(selector);
            refreshing = false;
        }
    }

    /**
     * Copies of the stored values, loaded in onCreateView and reloaded on each change to either
     * key. onSourceSelected writes them back for the chosen source.
     */
    private String fileName, countryCode;
    private void onSourceSelected(int which) {
        if (!handlingSource) {
            // Position 0 clears both keys, 1 keeps only a country, 2 keeps only an image. The -1
            // sent by onNothingSelected matches no case and changes nothing.
            switch (which) {
                case 0:
                    settings.getEditor().remove("countryCode")
                        .remove("fileName");
                    settings.recordChange();
                    break;
                case 1:
                    settings.getEditor().remove("fileName");
                    if (countryCode == null) {
                        settings.getEditor().remove("countryCode");
                    } else {
                        settings.getEditor().putString("countryCode", countryCode);
                    }
                    settings.recordChange();
                    // With no country known, the country picker opens; its tap stores countryCode,
                    // which refreshes this dialog through the preference listener.
                    if (countryCode == null) {
                        ((FlagSettingsActivity)getActivity()).showFragment(CountryPickerFragment.newInstance());
                    }
                    break;
                case 2:
                    settings.getEditor().remove("countryCode");
                    if (fileName == null) {
                        settings.getEditor().remove("fileName");
                    } else {
                        settings.getEditor().putString("fileName", fileName);
                    }
                    settings.recordChange();
                    if (fileName == null) {
                        // With no image known, the chooser opens; the image is imported later, in
                        // handleActivityResult.
                        pickImage();
                    }
                    break;
            }
        }
    }

    private void onNormalMapSelected(int which) {
        // Picking the index already stored does nothing. This turns the callback caused by
        // selectSpinner's setSelection into a no-op instead of a second write.
        if (!handlingNormalMap && which != settings.getNormalMapIndex()) {
            handlingNormalMap = true;
            FlagSettings s;
            // An out-of-range index, including the -1 from onNothingSelected, removes the normal
            // map setting.
            if (which < 0 || which >= NormalMaps.maps.length) {
                settings.getEditor().remove("normalMap");
                s = settings;
            } else {
                s = settings.setNormalMap(NormalMaps.maps[which].name);
            }
            s.recordChange();
            handlingNormalMap = false;
        }
    }

    private void pickImage() {
        Intent getImage = new Intent();
        getImage.setType("image/*");
        getImage.setAction(Intent.ACTION_GET_CONTENT);
        // Started from the activity with request code 2935, so the result reaches this fragment
        // through the listener registered in onActivityCreated.
        getActivity().startActivityForResult(Intent.createChooser(getImage,
                getContext().getString(R.string.imageChooserTitle
                )), 2935);
    }

    private void deleteImageFile() {
        // Resolves "flag" in the app's private files directory, the same file that decodeAndSave
        // writes.
        getContext().getFileStreamPath("flag")
            .delete();
    }

    /**
     * doInBackground decodes and writes on a worker thread; onPostExecute then updates settings
     * and the view on the main thread.
     */
    private class SaveImageTask extends AsyncTask {
        public final Uri uri;

        public SaveImageTask(Uri uri) {
            this.uri = uri;
        }

        protected Boolean decodeAndSave(Object... args) {
            // Decoded with a 720 by 720 bound on the image size; null means the image could not be
            // decoded, and the task then reports false.
            Bitmap image = AppUtils.decodeSampledBitmap(getContext(), uri, 720, 720);

            if (image != null) {
                try {
                    // MODE_PRIVATE replaces any earlier "flag" file, so each import overwrites the
                    // last one.
                    FileOutputStream fos = settings.context.openFileOutput(
                            "flag", Context.MODE_PRIVATE);
                    // PNG is lossless, so the quality value of 100 has no effect on the result.
                    image.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.close();
                    // Reports success only after the stream has been closed without an
                    // IOException.
                    return true;
                } catch (IOException e) {
                    // Ignore
                }
            }
            return false;
        }

        protected void onSaveFinished(Boolean success) {
            if (success) {
                // Updates the cached fileName and the stored setting to "flag" at the same time,
                // then redraws the preview from the new file.
                settings.setFileName(fileName = "flag")
                        .recordChange();
                refreshSections(getView());
            } else if (fileName == null) {
                // On failure the "flag" file is deleted, unless it holds the image still stored.
                deleteImageFile();
            }
        }

        @Override
        protected Object doInBackground(Object[] args) {
            return decodeAndSave(args);
        }

        @Override
        protected void onPostExecute(Object res) {
            onSaveFinished((Boolean)res);
        }
    }

    private void importImage(Uri uri) {
        // Runs the task on AsyncTask's default executor; the chooser's Uri is held in the task.
        new SaveImageTask(uri).execute();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View root = inflater.inflate(R.layout.fragment_image, container);
        Spinner source = root.findViewById(R.id.imageSource);
        // The menu's order must match positions 0, 1 and 2 in onSourceSelected.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(),
            R.array.imageSourceMenu, R.layout.spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        source.setAdapter(adapter);
        source.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                onSourceSelected(pos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                onSourceSelected(-1);
            }
        });

        root.findViewById(R.id.changeFlag)
            .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The button acts only while the spinner shows the flag source.
                    if (source.getSelectedItemPosition() == 1) {
                        ((FlagSettingsActivity)getActivity()).showFragment(CountryPickerFragment.newInstance());
                    }
                }
            });
        root.findViewById(R.id.browseImage)
            .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The button acts only while the spinner shows the image source.
                    if (source.getSelectedItemPosition() == 2) {
                        pickImage();
                    }
                }
            });

        final Spinner normalMap = root.findViewById(R.id.normalMap);
        // ArrayAdapter labels each map with its toString(), and positions stay equal to array
        // indices.
        ArrayAdapter nmAdapter = new ArrayAdapter<>(getContext(),
            R.layout.spinner_item, NormalMaps.maps);
        nmAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        normalMap.setAdapter(nmAdapter);
        // Set before the listener is attached. If a callback comes later, the equality check in
        // onNormalMapSelected makes it a no-op.
        selectSpinner(root, normalMap);
        normalMap.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                onNormalMapSelected(pos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                onNormalMapSelected(-1);
            }
        });

        MultiSlider slideshowDelayMs = root.findViewById(R.id.slideshowDelayMs);
        // Delay range in milliseconds, default 60000 to 90000, allowed range 15000 to 120000. It
        // is stored under the Min and Max keys that reset removes.
        bindLongSlider(slideshowDelayMs, root.findViewById(R.id.slideshowDelayMsReset),
            "slideshowDelayMs",
            60000L, 90000L,
            15000L, 120000L,
            false, true,
            new RangeLabelUpdater<Long>(root.findViewById(R.id.slideshowDelayMsDescription)) {
                final String formatString = ImageFragment.this.getContext().getString(R.string.descSlideshowDurationMsFormat);
                @Override
                public String format(Long min, Long max) {
                    // Shows seconds: 60000 and 90000 are formatted as 60.0 and 90.0.
                    return String.format(formatString, min.longValue() / 1000.0f, max.longValue() / 1000.0f);
                }
            });

        final CheckBox advanceOnTouch = root.findViewById(R.id.imageAdvanceOnTouch);
        // Bit 0 of imageBehavior is advance-on-touch.
        advanceOnTouch.setChecked((settings.getImageBehavior() & 1) != 0);
        advanceOnTouch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Clears bit 0 and sets it from the box, keeping the other bits. For example, 6
                // becomes 7 when checked, and 7 becomes 6 when unchecked.
                settings.setImageBehavior((settings.getImageBehavior() & ~1) |
                        (checked ? 1 : 0))
                .recordChange();
            }
        });

        // Strength runs from 0 to 1 with a default of 1; each scale axis runs from 0.25 to 4 with
        // a default of 1.
        bindFloatSeekBar(root.findViewById(R.id.normalMapStrength), root.findViewById(R.id.normalMapStrengthReset),
            "normalMapStrength", 1.0f, 0.0f, 1.0f, true, false, null);

        bindFloatSeekBar(root.findViewById(R.id.normalMapScaleX), root.findViewById(R.id.normalMapScaleXReset),
            "normalMapScaleX", 1.0f, 0.25f, 4.0f, true, false, null);
        bindFloatSeekBar(root.findViewById(R.id.normalMapScaleY), root.findViewById(R.id.normalMapScaleYReset),
            "normalMapScaleY", 1.0f, 0.25f, 4.0f, true, false, null);

        root.findViewById(R.id.reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removes every key this dialog edits, so all of them fall back to their defaults;
                // then records the change and closes.
                settings.getEditor().remove("countryCode")
                        .remove("fileName")
                        .remove("normalMap")
                        .remove("normalMapScaleX")
                        .remove("normalMapScaleY")
                        .remove("normalMapStrength")
                        .remove("slideshowDelayMsMin")
                        .remove("slideshowDelayMsMax")
                        .remove("imageBehavior");
                settings.recordChange();
                dismiss();
            }
        });

        // The caches are loaded before the first refresh and before the listener is registered.
        countryCode = settings.getCountryCode();
        fileName = settings.getFileName();
        refreshSections(root);
        addPrefsListener(new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Keeps the sections, the normal-map spinner and the checkbox in step with changes
                // made anywhere.
                if ("fileName".equals(key) || "countryCode".equals(key)) {
                    countryCode = settings.getCountryCode();
                    fileName = settings.getFileName();
                    refreshSections(getView());
                } else if ("normalMap".equals(key)) {
                    selectSpinner(getView(), normalMap);
                } else if ("imageBehavior".equals(key)) {
                    advanceOnTouch.setChecked((settings.getImageBehavior() & 1) != 0);
                }
            }
        });

        return root;
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data, boolean isLastCall) {
        // The last call (from onDestroy), an empty result or a result for another request only
        // redraws the sections. This puts the spinner back on the stored source when the chooser
        // returns nothing.
        if (isLastCall || data == null || requestCode != 2935) {
            refreshSections(getView());
        } else if (requestCode == 2935) {
            // Hands the chosen image's Uri to the background save; fileName is set only if that
            // save succeeds.
            importImage(data.getData());
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The listener added here is removed in onDestroy().
        super.onActivityCreated(savedInstanceState);
        ((BaseActivity)getActivity()).addActivityResultListener(this);
    }

    @Override
    public void onDestroy() {
        ((BaseActivity)getActivity()).removeActivityResultListener(this);
        super.onDestroy();
    }
}
