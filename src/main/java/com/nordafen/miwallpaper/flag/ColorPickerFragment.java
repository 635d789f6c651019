/*
 * Lets the user pick a color for one int preference in a bottom sheet. newInstance packs the
 * preference key, the default color and the invisible-option flag into the arguments. onCreateView
 * reads them and builds a seven-column grid of colors, preselecting the stored value. A color the
 * user picks is stored as a resolved color int, and the sheet then closes. A preference listener
 * re-selects the color whenever that key changes elsewhere.
 */
package com.nordafen.miwallpaper.flag;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nordafen.colors.ColorsRecyclerView;

public class ColorPickerFragment extends FlagDialogFragment
{
  /**
   * The key is required: it is read back from the arguments and used both to read and write the
   * preference and to filter change events.
   */
  public static ColorPickerFragment newInstance(String key, int defaultValue, boolean hasInvisible)
  {
    final ColorPickerFragment f = new ColorPickerFragment();
    final Bundle args = new Bundle(3);
    args.putString("key", key);
    args.putInt("default", defaultValue);
    args.putBoolean("hasInvisible", hasInvisible);
    f.setArguments(args);
    return f;
  }

  @Override
  public View onCreateView(
    LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // This must run first because it sets the settings field, which is read below.
    super.onCreateView(inflater, container, savedInstanceState);

    View view = inflater.inflate(R.layout.fragment_colors, container);

    final Context context = getContext();
    final String key = getArguments().getString("key", null);
    // When the argument is absent, opaque white is used.
    final int defaultValue = getArguments().getInt("default", Color.WHITE);
    final boolean hasInvisible = getArguments().getBoolean("hasInvisible", false);

    final ColorsRecyclerView colors = view.findViewById(R.id.colors);
    colors.setAdapterFor(getContext(), hasInvisible);
    // Seven is the column count. The span lookup below uses the same number so that full-width
    // items fill exactly one row.
    final GridLayoutManager colorsLayoutManager = new GridLayoutManager(view.getContext(), 7);
    colorsLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
    {
      @Override
      public int getSpanSize(int i)
      {
        // Items of view type 1 span the whole row
        return colors.getAdapter().getItemViewType(i) == 1 ? 7 : 1;
      }
    });
    colors.setLayoutManager(colorsLayoutManager);
    // The grid opens on the stored color, or on the argument default when nothing is stored.
    colors.selectColor(settings.getPrefs().getInt(key, defaultValue), true);
    final ColorsRecyclerView.ColorsAdapter adapter = (ColorsRecyclerView.ColorsAdapter) colors.getAdapter();
    adapter.setOnColorSelectedListener(new ColorsRecyclerView.OnColorSelectedListener()
    {
      @Override
      public void onSelected(int position, int colorRes, boolean fromUser)
      {
        // Only selections the adapter reports as coming from the user are written. Selections made
        // in code, here or in the preference listener, leave the preferences alone.
        if (fromUser)
        {
          // The resource id is resolved to the actual color value through the Context, so the
          // stored int is an ARGB color rather than an id.
          settings.getEditor().putInt(key, android.support.v4.content.ContextCompat.getColor(context, colorRes));
          settings.recordChange();
          getDialog().dismiss();
        }
      }
    });
    // The listener goes through addPrefsListener, so it fires only while the fragment's shared
    // listener is registered and is dropped in onDestroyView().
    addPrefsListener(new SharedPreferences.OnSharedPreferenceChangeListener()
    {
      @Override
      public void onSharedPreferenceChanged(
        SharedPreferences sharedPreferences, String changedKey)
      {
        if (key.equals(changedKey))
        {
          colors.selectColor(settings.getPrefs().getInt(key, defaultValue), true);
        }
      }
    });

    return view;
  }
}
