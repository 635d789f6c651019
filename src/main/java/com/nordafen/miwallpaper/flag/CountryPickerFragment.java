/*
 * Shows the country list as a two-column grid, marks the stored country, and keeps that mark in
 * step with the "countryCode" preference. onCreateView builds the grid and its adapter, reads
 * settings.getCountryIndex() to mark and scroll to the stored country, and then registers a
 * preference listener that repeats the same step whenever "countryCode" changes. A negative index
 * clears the mark. Grid positions and CountryList.countries indices are the same numbers
 * throughout, so the adapter and the tap handler index the array directly.
 */
package com.nordafen.miwallpaper.flag;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordafen.miwallpaper.flag.countries.CountryList;

/**
 * Grid of every entry in CountryList.countries in array order. Tapping a row stores that country,
 * records the change and then calls dismiss().
 */
public class CountryPickerFragment extends FlagDialogFragment {
    public static CountryPickerFragment newInstance() {
        return new CountryPickerFragment();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The result of the base call is dropped; the dialog's view is the one inflated on the
        // next line.
        super.onCreateView(inflater, container, savedInstanceState);
        final View root = inflater.inflate(R.layout.fragment_flags, container);
        final Context context = getContext();

        final RecyclerView recyclerView = root.findViewById(R.id.countries);
        // Two columns. Cells fill row by row, so position 5 is the left cell of the third row.
        recyclerView.setLayoutManager(new GridLayoutManager(context, 2));
        final CountryAdapter adapter = new CountryAdapter(context);
        recyclerView.setAdapter(adapter);
        int index = settings.getCountryIndex();
        // A negative index is taken to mean no stored country, so nothing is marked and the list
        // stays at the top.
        if (index >= 0) {
            adapter.setSelectedPosition(index);
            recyclerView.scrollToPosition(index);
        }

        addPrefsListener(new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // The listener hears every preference change, so all keys except "countryCode" are
                // ignored here.
                if ("countryCode".equals(key)) {
                    int index = settings.getCountryIndex();
                    if (index >= 0) {
                        adapter.setSelectedPosition(index);
                        recyclerView.scrollToPosition(index);
                    } else {
                        // -1 matches no position, so after the rebind bindHolder leaves every cell
                        // unselected.
                        adapter.setSelectedPosition(-1);
                    }
                }
            }
        });

        return root;
    }

    /**
     * Raw adapter type. onCreateViewHolder always builds a CountryViewHolder, which is why
     * onBindViewHolder can cast back to it.
     */
    private class CountryAdapter extends RecyclerView.Adapter {
        private Context context;
        /**
         * -1 means no cell is marked.
         */
        private int selectedPosition = -1;

        public class CountryViewHolder extends RecyclerView.ViewHolder {
            ImageView preview;
            TextView name;

            public CountryViewHolder(View itemView) {
                super(itemView);

                preview = itemView.findViewById(R.id.preview);
                name = itemView.findViewById(R.id.name);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The holder's current adapter position is also the array index, so this
                        // stores the tapped country. The change is then recorded before the dialog
                        // closes.
                        settings.setCountryCode(CountryList.countries[getAdapterPosition()]);
                        settings.recordChange();
                        CountryPickerFragment.this.dismiss();
                    }
                });
            }
        }

        public CountryAdapter(Context context) {
            this.context = context;
        }

        public CountryViewHolder inflateHolder(ViewGroup parent, int viewType) {
            return new CountryViewHolder(LayoutInflater.from(context).inflate(R.layout.fragment_country_holder, parent, false));
        }

        /**
         * Both the old and the new position are notified, so the previous cell is redrawn
         * unselected and the new one selected. For example, moving from 3 to 7 rebinds cells 3 and
         * 7 only.
         */
        public void setSelectedPosition(int position) {
            int old = selectedPosition;
            selectedPosition = position;
            notifyItemChanged(old);
            notifyItemChanged(selectedPosition);
        }

        public void bindHolder(CountryViewHolder holder, int position) {
            holder.preview.setImageResource(CountryList.countries[position].flagResId);
            holder.name.setText(CountryList.countries[position].name);
            // setSelected drives any selected-state styling of the item layout; exactly one
            // position, or none, matches.
            holder.itemView.setSelected(selectedPosition == position);
        }

        @Override
        public int getItemCount() {
            // The item count follows the array length, so every country gets a cell.
            return CountryList.countries.length;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((CountryViewHolder)holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateHolder(parent, viewType);
        }
    }
}
