/*
 * A RecyclerView whose adapter lays items out as sections, each a header row followed by its
 * items, keyed in a sorted map by the header's adapter position. Positions map to items by their
 * offset from the nearest header. Selection is kept in the adapter and reported to a listener. An
 * item decoration adds a top gap above each header after the first row. The view's select methods
 * cast the current adapter to SectionAdapter and forward to it.
 */
package com.nordafen.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.nordafen.res.Resources2;
import com.nordafen.util.Logger;

import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeMap;

/**
 * Recycler view that groups items with a section view into blocks
 */

public class SectionedRecyclerView<T> extends RecyclerView {

    private static final Logger.LogTag logger = new Logger.LogTag("SectionedRecyclerView");

    private ItemDecoration sectionOffsets;

    public SectionedRecyclerView(Context context) {
        super(context);
    }

    public SectionedRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SectionedRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The adapter must be a SectionAdapter. The listener fires whenever one is set; scroll only
     * decides whether to scroll, and then only for a non-negative position.
     */
    public void selectPosition(int position, boolean scroll) {
        ((SectionAdapter<T>)getAdapter()).setSelectedPosition(position, false);
        // The position is read back from the adapter rather than taken from the argument, so
        // scrolling follows whatever the adapter stored.
        position = ((SectionAdapter<T>) getAdapter()).getSelectedPosition();
        if (scroll) {
            if (position >= 0) {
                getLayoutManager().scrollToPosition(position);
            }
        }

    }

    public interface SectionSelectionListener<T> {
        void onItemSelected(int position, T item, boolean fromUser);
    }

    public void selectItem(T item, boolean scroll) {
        // An item that is not found gives NO_POSITION, and then nothing is selected or scrolled.
        int position = ((SectionAdapter<T>)getAdapter()).positionOf(item);
        if (position >= 0) {
            selectPosition(position, scroll);
        }

    }

    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);
        // The decoration reads the current adapter, so one is kept and the offsets never add up.
        if (sectionOffsets != null) {
            removeItemDecoration(sectionOffsets);
        }
        addItemDecoration(sectionOffsets = new ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
                super.getItemOffsets(outRect, view, parent, state);
                final int itemPosition = parent.getChildAdapterPosition(view);
                // Position 0 gets no gap, and a detached view's NO_POSITION of -1 is also skipped.
                if (itemPosition > 0 ) {
                    Adapter adapter = parent.getAdapter();
                    boolean isSection = adapter instanceof SectionAdapter && ((SectionAdapter<T>)adapter).sections.containsKey(itemPosition);
                    if (isSection) {
                        final Context context = parent.getContext();
                        outRect.top = context.getResources().getDimensionPixelSize(Resources2.Dimen.recyclerViewSectionHeadingOffset);
                    }
                }
            }
        });
    }

    public static abstract class SectionAdapter<T> extends Adapter {
        /**
         * Keys are header positions and must leave room for the section's items: a section at key
         * k occupies rows k to k + getCount(). For example, sections at 0 with three items and at
         * 4 with two give headers at 0 and 4 and items at 1 to 3 and 5 to 6.
         */
        protected TreeMap<Integer, Section<T>> sections = new TreeMap<>();
        protected int selectedPosition = RecyclerView.NO_POSITION;
        private SectionSelectionListener<T> listener;
        /**
         * Cached total row count; -1 means not yet computed, and getItemCount fills it on its next
         * call.
         */
        protected int itemCount = -1;

        public int getSelectedPosition() {
            return selectedPosition;
        }

        public int positionOf(T item) {
            if (item != null) {
                for (Map.Entry<Integer, Section<T>> entry : sections.entrySet()) {
                    Section<T> section = entry.getValue();
                    for (int i = 0; i < section.getCount(); i++) {
                        T candidate = section.getItem(i);
                        if (item.equals(candidate)) {
                            // The key is the header row, so the item at index i sits i + 1 rows
                            // below it.
                            return entry.getKey() + i + 1;
                        }
                    }
                }
            }
            return NO_POSITION;
        }

        public T getItem(int position) {
            if (position >= 0) {
                NavigableSet<Integer> positions = sections.navigableKeySet();
                for (Integer sectionStart : positions) {
                    // Each section is tried in key order. For position 5 in the example, key 0
                    // gives offset 4, past its three items, and key 4 gives offset 0, its first
                    // item. A header position such as 4 matches no section and yields null.
                    int itemPosition = position - sectionStart - 1;
                    if (itemPosition >= 0) {
                        Section<T> section = sections.get(sectionStart);
                        if (itemPosition < section.getCount()) {
                            return section.getItem(itemPosition);
                        }
                    }
                }
            }
            return null;
        }

        public void setSelectedPosition(int position, boolean fromUser) {
            // The old and new rows are both notified so they rebind with the changed selection; a
            // negative position notifies only the old row.
            if (selectedPosition >= 0) {
                notifyItemChanged(selectedPosition);
            }
            selectedPosition = position;
            if (selectedPosition >= 0) {
                notifyItemChanged(selectedPosition);
            }
            if (listener != null) {
                // The item is null when the position is a header or negative.
                listener.onItemSelected(selectedPosition, getItem(selectedPosition), fromUser);
            }
        }

        public abstract static class Section<T> {
            public final int index;

            public Section(int index) {
                this.index = index;
            }

            public abstract int getCount();

            public abstract T getItem(int position);
        }

        public static class SectionViewHolder<T> extends RecyclerView.ViewHolder {
            public final int viewType;

            protected SectionViewHolder(View itemView, int viewType) {
                super(itemView);
                this.viewType = viewType;
            }

            public void onBind(int position, Section<T> section, int itemPosition) {
            }

            public void onRecycle() {
            }
        }

        /**
         * Subclasses override these to pick view types; by default items are type 0 and headers
         * are type 1.
         */
        protected int getSectionItemViewType(int position, Section<T> section) {
            return 0;
        }

        protected int getHeaderViewType(int position, Section<T> section) {
            return 1;
        }

        public void recycleHolder(SectionViewHolder holder) {
            holder.onRecycle();
        }

        public void bindHolder(SectionViewHolder holder, int position) {
            if (sections.containsKey(position)) {
                // Headers are bound with an item index of -1; other rows get their offset within
                // the nearest section above them.
                holder.onBind(position, sections.get(position), -1);
            } else {
                Map.Entry<Integer, Section<T>> section = sections.lowerEntry(position);
                // A position below the first key has no section and is left unbound.
                if (section != null) {
                    holder.onBind(position, section.getValue(), position - section.getKey() - 1);
                }
            }
        }

        @Override
        public int getItemCount() {
            if (itemCount < 0) {
                // One row per header plus every section's items; in the example this is 2 + 3 + 2
                // = 7.
                itemCount = sections.size();
                for (Map.Entry<Integer, Section<T>> entry : sections.entrySet()) {
                    itemCount += entry.getValue().getCount();
                }
            }
            return itemCount;
        }

        @Override
        public int getItemViewType(int position) {
            Section<T> section = sections.get(position);
            if (section != null) { // section position
                return getHeaderViewType(position, section);
            }
            // Key positions use getHeaderViewType; every other row uses getSectionItemViewType
            // with the section just above it.
            return getSectionItemViewType(position, sections.lowerEntry(position).getValue());
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onBindViewHolder(ViewHolder holder, int position) {
            bindHolder((SectionViewHolder)holder, position);
        }

        @Override
        public void onViewRecycled(ViewHolder holder) {
            recycleHolder((SectionViewHolder)holder);
        }

        public void setSelectionListener(SectionSelectionListener<T> listener) {
            this.listener = listener;
        }
    }
}
