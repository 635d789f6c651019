/*
 * Shows color resources grouped into sections, with a header row before each section.
 * ColorsAdapter builds one flat position space at construction: sectionStarts maps each header's
 * adapter position to its SectionInfo, and that section's colors fill the following positions.
 * getItemViewType, bindHolder, getColorResId and positionOfColor all translate positions through
 * that map. The current selection lives only in the adapter, so the view's selectPosition and
 * selectColor cast getAdapter() and need a ColorsAdapter to be set first, for example through
 * setAdapterFor.
 */
package com.nordafen.colors;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nordafen.common.R;

import java.util.Map;
import java.util.TreeMap;

public class ColorsRecyclerView extends RecyclerView {

    public ColorsRecyclerView(Context context) {
        super(context);
    }

    public ColorsRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorsRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Selection set here reports fromUser false; a negative position clears it and nothing
     * scrolls. Needs a ColorsAdapter.
     */
    public void selectPosition(int position, boolean scroll) {
        ((ColorsAdapter)getAdapter()).setSelected(position, false);
        if (scroll) {
            int scrollPos = ((ColorsAdapter) getAdapter()).getSelectedPosition();
            if (scrollPos >= 0) {
                getLayoutManager().scrollToPosition(scrollPos);
            }
        }
    }

    public void setAdapterFor(Context context, boolean showInvisible) {
        setAdapter(new ColorsAdapter(context, showInvisible));
    }

    /**
     * The color argument is a resolved color value, not a resource id. If no entry matches, the
     * selection stays as it was and the listener is not called.
     */
    public void selectColor(int color, boolean scroll) {
        int position = ((ColorsAdapter)getAdapter()).positionOfColor(getContext(), color);
        if (position >= 0) {
            selectPosition(position, scroll);
        }
    }

    /**
     * A simple interface for color selection listeners
     */
    public interface OnColorSelectedListener {
        /**
         * Called when a color is selected
         *
         * @param position the adapter position of the selected color
         * @param colorRes the selected color resource id
         * @param fromUser whether this change is from interaction with the widget
         */
        public void onSelected(int position, int colorRes, boolean fromUser);
    }

    /**
     * index points into the headers string array, and colors is the typed array for one section.
     */
    private static class SectionInfo {
        public final int index;
        public final TypedArray colors;
        public SectionInfo(int index, TypedArray colors) {
            this.index = index;
            this.colors = colors;
        }
    }

    /**
     * Adapter listing the color sections, each preceded by a header item
     */
    public static class ColorsAdapter extends RecyclerView.Adapter {
        /**
         * Keys are the adapter positions of the header rows. Keeping them sorted lets lowerEntry
         * find the section that owns any color row.
         */
        private TreeMap<Integer, SectionInfo> sectionStarts = new TreeMap<Integer, SectionInfo>();
        private String[] headers;
        private TypedArray sectionArrays;
        private OnColorSelectedListener listener;
        /**
         * Counts every header row plus every color row across the shown sections.
         */
        private int itemCount;
        /**
         * A value of -1 means nothing is selected.
         */
        private int selectedPosition = -1;

        public ColorsAdapter(Context context, boolean showInvisible) {
            Resources r = context.getResources();
            sectionArrays = r.obtainTypedArray(R.array.colorSections);
            headers = r.getStringArray(R.array.colorSectionsHeaders);
            itemCount = 0;
            // With two sections of 3 and 2 colors, the headers land at positions 0 and 4, the
            // colors at 1–3 and 5–6, and itemCount becomes 7.
            for (int i = 0, headerIndex = 0; i < sectionArrays.length(); i++) {
                int section = sectionArrays.getResourceId(i, 0);
                // Entries with no resource add no items but still advance headerIndex, so later
                // sections read the next header.
                if (section != 0) {
                    // A hidden invisible section still advances the header index
                    if (!showInvisible && section == R.array.colorsInvisible) {
                        headerIndex++;
                        continue;
                    }
                    TypedArray colors = r.obtainTypedArray(section);

                    // Add one extra for the header
                    sectionStarts.put(itemCount, new SectionInfo(headerIndex, colors));
                    itemCount += colors.length() + 1;
                }
                headerIndex++;
            }
        }

        public int getSelectedPosition() {
            return selectedPosition;
        }

        /**
         * Walks the section starts in ascending order and returns the first section whose offset
         * position - start - 1 falls within its colors. For example, in the 3+2 layout, position 5
         * gives offset 4 (too large) for start 0 and offset 0 for start 4, so the result is
         * section B's first color. Header positions, negative positions and out-of-range positions
         * return 0.
         */
        public int getColorResId(int position) {
            if (position >= 0) {
                for (int sectionStart : this.sectionStarts.navigableKeySet()) {
                    int itemPosition = position - sectionStart - 1;
                    if (itemPosition >= 0) {
                        SectionInfo info = this.sectionStarts.get(sectionStart);
                        if (itemPosition < info.colors.length()) {
                            return info.colors.getResourceId(itemPosition, 0);
                        }
                    }
                }
            }
            return 0;
        }

        /**
         * Scans the sections in position order, so the first match wins when a color appears more
         * than once. In the 3+2 layout, section B's second color maps to 4 + 1 + 1 = 6.
         */
        public int positionOfColor(Context context, int color) {
            for (Map.Entry<Integer, SectionInfo> e : this.sectionStarts.entrySet()) {
                TypedArray colors = e.getValue().colors;
                for (int j = 0; j < colors.length(); j++) {
                    int currentColor = ContextCompat.getColor(context, colors.getResourceId(j, 0));
                    if (currentColor == color) {
                        return e.getKey() + j + 1;
                    }
                }
            }
            return -1;
        }

        public class BaseHolder extends RecyclerView.ViewHolder {
            /**
             * Kept so bindHolder can tell which subclass to cast to without instanceof checks.
             */
            private final int viewType;

            public BaseHolder(View view, int viewType)
            {
                super(view);
                this.viewType = viewType;
            }
        }

        private class SectionHeaderHolder extends BaseHolder {
            public final TextView title;
            public SectionHeaderHolder(View v) {
                super(v, 1);
                title = v.findViewById(R.id.name);
            }
        }

        private class ColorHolder extends BaseHolder {
            public final View colorView;
            public final View invisibleIcon;

            public ColorHolder(View view) {
                super(view, 0);
                colorView = view.findViewById(R.id.color);
                invisibleIcon = view.findViewById(R.id.invisible);
            }
        }

        /**
         * View type 0 builds a color row and 1 builds a header, matching getItemViewType. Any
         * other type returns null.
         */
        public BaseHolder createHolder(ViewGroup parent, int viewType) {
            final View view;
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            switch (viewType) {
                case 0:
                    view = inflater.inflate(R.layout.pref_color_item, parent,
                            false);
                    return new ColorHolder(view);

                case 1:
                    view = inflater.inflate(R.layout.pref_color_dialog_section_header,
                            parent, false);
                    return new SectionHeaderHolder(view);
            }
            return null;
        }

        /**
         * Both the old row and the new row are notified so each one rebinds and updates its
         * selected state. The listener is called even when clearing the selection, and then it
         * receives the negative position and a colorRes of 0.
         */
        public void setSelected(int position, boolean fromUser) {

            if (this.selectedPosition >= 0) {
                this.notifyItemChanged(selectedPosition);
            }
            this.selectedPosition = position;
            if (this.selectedPosition >= 0) {
                this.notifyItemChanged(selectedPosition);
            }
            if (null != this.listener) {
                listener.onSelected(selectedPosition, getColorResId(selectedPosition),
                        fromUser);
            }
        }

        public void bindHolder(final BaseHolder holder, final int position) {
            if (holder.viewType == 0) {
                // lowerEntry returns the greatest start strictly below the position. A color row
                // is never a key, so this is always its own header. For example, position 5 gives
                // entry 4 and colorPos 0.
                Map.Entry<Integer, SectionInfo> section = this.sectionStarts.lowerEntry(position);
                int colorPos = position - section.getKey() - 1;
                TypedArray colors = section.getValue().colors;

                final ColorHolder colorHolder = (ColorHolder) holder;
                final View colorView = colorHolder.colorView;
                final View invisibleIcon = colorHolder.invisibleIcon;

                colorHolder.itemView.setSelected(position == selectedPosition);

                // Entries that are not resources fall back to transparent, and transparent colors
                // show the invisible icon instead of a swatch.
                final int colorResId = colors.getResourceId(colorPos,
                        R.color.transparent);
                colorView.setBackgroundResource(colorResId);

                if (colorResId == R.color.transparent) {
                    invisibleIcon.setVisibility(View.VISIBLE);
                } else {
                    invisibleIcon.setVisibility(View.GONE);
                }
                colorView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The holder's position is read at click time, so a recycled or moved
                        // holder reports its current row. RecyclerView's NO_POSITION (-1) would
                        // clear the selection.
                        setSelected(holder.getAdapterPosition(), true);
                    }
                });

            } else if (holder.viewType == 1) {
                ((SectionHeaderHolder) holder).title
                        .setText(this.headers[this.sectionStarts.get(position).index]);
            }
        }

        /**
         * The listener hears both user clicks (fromUser true) and programmatic selectPosition
         * calls (fromUser false).
         */
        public void setOnColorSelectedListener(OnColorSelectedListener listener) {
            this.listener = listener;
        }

        @Override
        public int getItemCount() {
            return this.itemCount;
        }

        @Override
        public int getItemViewType(int position) {
            // Header rows are exactly the section start keys, and every other position in range is
            // a color.
            if (this.sectionStarts.containsKey(position)) {
                return 1;
            } else {
                return 0;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            this.bindHolder((BaseHolder)holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return this.createHolder(parent, viewType);
        }
    }
}
