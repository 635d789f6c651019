/*
 * Lets the user pick a font for one preference key and stores the choice as a FontDescriptor
 * string. newInstance puts the key and a kinds value into the arguments. onCreateView fills the
 * FontsRecyclerView, marks the stored font and keeps that mark in step through a preference
 * listener. A user's pick of a downloadable font is stored only after FontLoader reports the
 * typeface; any other pick, including none, is stored at once and the dialog closes. The root
 * view's tag holds the callback of the latest pending request, so results of older requests store
 * nothing.
 */
package com.nordafen.miwallpaper.flag;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.provider.FontsContractCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nordafen.fonts.FontLoader;
import com.nordafen.fonts.FontQueryBuilder;
import com.nordafen.fonts.FontsRecyclerView;
import com.nordafen.util.AppUtils;
import com.nordafen.view.SectionedRecyclerView;

public class FontPickerFragment extends FlagDialogFragment {
    /**
     * key names the preference that is read and written. kinds is kept under "flags" and later
     * passed to populate.
     */
    public static FontPickerFragment newInstance(String key, int kinds) {
        FontPickerFragment pickerFragment = new FontPickerFragment();
        Bundle args = new Bundle(2);
        args.putString("key", key);
        args.putInt("flags", kinds);
        pickerFragment.setArguments(args);
        return pickerFragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View root = inflater.inflate(R.layout.fragment_fonts, container);

        String key = getArguments().getString("key", null);
        // Falls back to 2 when the arguments hold no "flags" value.
        int kinds = getArguments().getInt("flags", 2);

        final FontsRecyclerView fonts = root.findViewById(R.id.fonts);
        fonts.populate(getContext(), kinds,
            R.array.fontSections, R.array.fontPreviews, R.array.fontSectionNames);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        fonts.setLayoutManager(linearLayoutManager);
        FontsRecyclerView.FontsAdapter adapter = (FontsRecyclerView.FontsAdapter)fonts.getAdapter();
        // The stored string is parsed back into a descriptor and marked. When the key is unset,
        // null is passed to parse.
        fonts.selectItem(FontLoader.FontDescriptor.parse(settings.getPrefs().getString(key, null)), true);
        adapter.setSelectionListener(new SectionedRecyclerView.SectionSelectionListener<FontLoader.FontDescriptor>() {
            @Override
            public void onItemSelected(int position, FontLoader.FontDescriptor descriptor, boolean fromUser) {
                // Selections not made by the user write nothing and leave the dialog open.
                if (fromUser) {
                    if (descriptor != null) {
                        // Downloadable fonts are fetched through FontLoader before anything is
                        // saved. Other kinds are saved at once.
                        if (descriptor.kind == FontLoader.KIND_DOWNLOADABLE) {
                            // The pending dialog is released in both callbacks, whether or not the
                            // result is still the current one.
                            final AppUtils.PendingDialog pendingDialog = new AppUtils.PendingDialog(FontPickerFragment.this.getContext());
                            FontsContractCompat.FontRequestCallback fontLoaderCallback = new FontsContractCompat.FontRequestCallback() {
                                @Override
                                public void onTypefaceRetrieved(Typeface typeface) {
                                    // Only the callback stored in the tag counts. If the user
                                    // picks font A and then font B, A's late result sees B's
                                    // callback in the tag, so it only releases its own pending
                                    // dialog.
                                    if (root.getTag() == this) {
                                        root.setTag(null);
                                        // Stores descriptor.toString(), the same text that
                                        // FontDescriptor.parse reads back when the dialog opens or
                                        // the key changes.
                                        settings.getEditor().putString(key, descriptor.toString());
                                        settings.recordChange();
                                        FontPickerFragment.this.getDialog().dismiss();
                                    }
                                    pendingDialog.release();
                                }

                                @Override
                                public void onTypefaceRequestFailed(int reason) {
                                    if (root.getTag() == this) {
                                        root.setTag(null);
                                        Context context = FontPickerFragment.this.getActivity();
                                        // Falls back to getContext() when getActivity() gives null.
                                        String message = FontLoader.getErrorMessage(context != null ? context : FontPickerFragment.this.getContext(),
                                            reason, true);
                                        // getErrorMessage may return null for a reason; no
                                        // snackbar is shown then.
                                        if (message != null) {
                                            AppUtils.makeTextSnackbar(message, root, Snackbar.LENGTH_LONG)
                                                .show();
                                        }
                                    }
                                    pendingDialog.release();
                                }
                            };
                            // The tag is set before the request starts, so even a callback
                            // delivered at once finds itself current.
                            root.setTag(fontLoaderCallback);
                            FontLoader.requestFont(FontPickerFragment.this.getContext(),
                                new FontQueryBuilder(descriptor.name).build(), fontLoaderCallback);
                            // Returning here skips the shared record-and-dismiss below; for
                            // downloadable fonts those steps happen in onTypefaceRetrieved
                            // instead.
                            return;
                        } else {
                            settings.getEditor().putString(key, descriptor.toString());
                        }
                    } else {
                        // On a SharedPreferences editor, putting null removes the key, so choosing
                        // no font clears the setting.
                        settings.getEditor().putString(key, null);
                    }
                    settings.recordChange();
                    FontPickerFragment.this.getDialog().dismiss();
                }
            }
        });

        addPrefsListener(new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String changedKey) {
                // Only changes to this dialog's own key move the selection.
                if (key.equals(changedKey)) {
                    fonts.selectItem(FontLoader.FontDescriptor.parse(settings.getPrefs().getString(key, null)),
                        true);
                }
            }
        });

        return root;
    }
}
