/*
 * Lists fonts to pick from in a sectioned recycler view: optional sections for the clock font
 * files and for the platform's system families, then one section for each downloadable group
 * defined in resources. The adapter builds its sections once in its constructor and registers each
 * one under the flat position of its header row. It picks a row layout by section type: clock and
 * system fonts get a text preview drawn in the font itself, downloadable ones a preview image.
 * Each item resolves to a FontLoader.FontDescriptor, and tapping a row makes it the selected row
 * of the base adapter.
 */
package com.nordafen.fonts;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordafen.res.Resources2;
import com.nordafen.util.AppUtils;
import com.nordafen.util.Logger;
import com.nordafen.view.SectionedRecyclerView;

import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

public class FontsRecyclerView extends SectionedRecyclerView<FontLoader.FontDescriptor> {
    private static final Logger.LogTag logger = new Logger.LogTag("FontsRecyclerView");

    public FontsRecyclerView(Context context) {
        super(context);
    }

    public FontsRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FontsRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Replaces the adapter; fontKinds is a bit mask, and the three ids name resource arrays that
     * the adapter reads in its constructor.
     */
    public void populate(Context context, int fontKinds, int fontSectionsId, int fontPreviewsId, int sectionNamesId) {
        setAdapter(new FontsAdapter(context, fontKinds, fontSectionsId, fontPreviewsId, sectionNamesId));
    }

    public static class FontsAdapter extends SectionAdapter {
        /**
         * fontSections and fontPreviews are recycled at the end of the constructor, so these
         * fields must not be read after it.
         */
        public final TypedArray fontSections;
        public final TypedArray fontPreviews;
        public final String sectionNames[];

        public FontsAdapter(Context context, int fontKinds, int fontSectionsId, int fontPreviewsId, int sectionNamesId) {
            Resources res = context.getResources();
            fontSections = res.obtainTypedArray(fontSectionsId);
            fontPreviews = res.obtainTypedArray(fontPreviewsId);
            sectionNames = res.getStringArray(sectionNamesId);

            // headerPosition is the flat adapter position of the next section header, and
            // sectionIndex counts the sections. Each section takes one header row plus its item
            // rows, so three clock fonts put their header at 0, their items at 1 to 3, and the next
            // header at 4.
            int headerPosition = 0;
            int sectionIndex = 0;
            Map<String, Typeface> fonts;
            
            // bit 1 of fontKinds selects the clock fonts, bit 2 the system fonts
            if ((fontKinds & 1) != 0 && (fonts = FontLoader.getFallbackFontMap()) != null) {
                // sectionIndex grows only for sections that are actually added, so section indices
                // stay contiguous whichever bits are set.
                sections.put(headerPosition++, new FontGroup(context, sectionIndex++, FontLoader.KIND_FALLBACK, context.getString(Resources2.string.clockFonts), fonts));
                headerPosition += fonts.size();
            }

            if ((fontKinds & 2) != 0 && (fonts = FontLoader.getSystemFontMap()) != null) {
                sections.put(headerPosition++, new FontGroup(context, sectionIndex++, FontLoader.KIND_SYSTEM, context.getString(Resources2.string.systemFonts), fonts));
                headerPosition += fonts.size();
            }

            // Rows where either resource id is 0 are skipped. sectionNames is still indexed by i,
            // so all three arrays must stay aligned.
            for (int i = 0; i < fontSections.length(); i++) {
                int fontNamesId = fontSections.getResourceId(i, 0);
                int previewsId = fontPreviews.getResourceId(i, 0);
                if (fontNamesId != 0 && previewsId != 0)  {
                    // The names array fixes the item count and the previews array is read at the
                    // same index, so both must list their entries in the same order.
                    TypedArray fontTypedArray = res.obtainTypedArray(fontNamesId);
                    TypedArray previewsTypedArray = res.obtainTypedArray(previewsId);
                    sections.put(headerPosition++, new DownloadableItem(sectionIndex++, sectionNames[i], fontTypedArray, previewsTypedArray));
                    headerPosition += fontTypedArray.length();
                }
            }
            fontSections.recycle();
            fontPreviews.recycle();
        }

        @Override
        protected int getSectionItemViewType(int position, Section section) {
            // Clock and system sections share view type 200 and downloadable sections use 201;
            // both must match the cases in createHolder, where header rows arrive as type 1.
            return section instanceof DownloadableItem ? 201 : 200;
        }

        /**
         * Maps each view type to its layout and holder; any other type returns null.
         */
        public SectionViewHolder createHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case 1:
                    return new SectionHolder(LayoutInflater.from(parent.getContext()).inflate(Resources2.layout.recycler_view_font_section, parent, false));

                case 200:
                    return new SystemHolder(LayoutInflater.from(parent.getContext()).inflate(Resources2.layout.recycler_view_font_item_system, parent, false));

                case 201:
                    return new DownloadableHolder(LayoutInflater.from(parent.getContext()).inflate(Resources2.layout.recycler_view_font_item_downloadable, parent, false));
            }

            return null;
        }

        @Override
        public SectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }
        
        /**
         * Header row; the cast works for both section classes because every section the
         * constructor adds extends TitledItem.
         */
        private static class SectionHolder extends SectionViewHolder<FontLoader.FontDescriptor> {
            public final TextView titleView;

            public SectionHolder(View itemView) {
                super(itemView, 1);

                titleView = itemView.findViewById(Resources2.id.name);
            }

            @Override
            public void onRecycle() {
            }
            
            @Override
            public void onBind(int position, Section<FontLoader.FontDescriptor> section, int itemPosition) {
                titleView.setText(((TitledItem)section).title);
            }
        }

        /**
         * Not static, so its bind code can read the enclosing adapter's selected position and
         * change it.
         */
        private class SystemHolder extends SectionViewHolder<FontLoader.FontDescriptor> {
            public final TextView previewText;
            public final CheckBox checkBox;

            public SystemHolder(View itemView) {
                super(itemView, 200);

                previewText = itemView.findViewById(Resources2.id.preview);
                checkBox = itemView.findViewById(Resources2.id.checkbox);
            }

            @Override
            public void onRecycle() {

            }

            @Override
            public void onBind(int position, Section<FontLoader.FontDescriptor> section, int itemPosition) {
                FontGroup group = (FontGroup)section;
                // itemPosition indexes the FontGroup array after it has been sorted by name.
                previewText.setText(group.fonts[itemPosition].getDisplayName());
                // As FontLoader.applyFont shows a picked font: a clock font from its file, a
                // system font in its own style.
                previewText.setTypeface(group.fonts[itemPosition].kind == FontLoader.KIND_FALLBACK
                        ? FontLoader.getFallbackFontMap().get(group.fonts[itemPosition].name)
                        : Typeface.create(group.fonts[itemPosition].name, group.fonts[itemPosition].style));
                // position is the flat adapter position, the same space as the selected position,
                // so only the chosen row is checked.
                checkBox.setChecked(position == selectedPosition);
                
                // The listener reads getAdapterPosition when clicked instead of keeping position,
                // so the selection stays correct after rows move.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setSelectedPosition(getAdapterPosition(), true);
                    }
                });
            }
        }

        /**
         * Shows a drawable preview taken from the section's preview array at the item's index, so
         * the list is drawn without fetching any font.
         */
        private class DownloadableHolder extends SectionViewHolder<FontLoader.FontDescriptor> {
            public final ImageView previewView;
            public final CheckBox checkBox;

            public DownloadableHolder(View itemView) {
                super(itemView, 201);

                this.previewView = itemView.findViewById(Resources2.id.preview);
                this.checkBox = itemView.findViewById(Resources2.id.checkbox);
            }

            @Override
            public void onRecycle() {

            }

            @Override
            public void onBind(int position, Section<FontLoader.FontDescriptor> section, int itemPosition) {
                DownloadableItem downloadable = (DownloadableItem)section;

                previewView.setImageResource(downloadable.previewIds.getResourceId(itemPosition, 0));
                checkBox.setChecked(position == selectedPosition);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setSelectedPosition(getAdapterPosition(), true);
                    }
                });
            }
        }


        /**
         * Section backed by two parallel resource arrays: family query strings and preview
         * drawables.
         */
        private static class DownloadableItem extends TitledItem {
            public final TypedArray familyNames;
            public final TypedArray previewIds;

            public DownloadableItem(int sectionIndex, String title, TypedArray familyNames, TypedArray previewIds) {
                super(sectionIndex, title);
                this.familyNames = familyNames;
                this.previewIds = previewIds;
            }

            @Override
            public int getCount() {
                return familyNames.length();
            }

            /**
             * Every downloadable item gets style 0, and its name is the raw string from the
             * resource array, which FontLoader.applyFont turns into a provider query.
             */
            public FontLoader.FontDescriptor getFont(int position) {
                return new FontLoader.FontDescriptor(familyNames.getString(position), FontLoader.KIND_DOWNLOADABLE, 0);
            }

            @Override
            public FontLoader.FontDescriptor getItem(int position) {
                return getFont(position);
            }
        }
        
        /**
         * Snapshot of a font map as descriptors sorted for display; each style comes from the
         * typeface's own getStyle().
         */
        private static class FontGroup extends TitledItem {
            public final FontLoader.FontDescriptor fonts[];

            public FontGroup(Context context, int sectionIndex, int kind, String title, Map<String, Typeface> fonts) {
                super(sectionIndex, title);
                int i = 0;
                // Filled in the map's own iteration order and sorted afterwards, so that order
                // never reaches the list.
                this.fonts = new FontLoader.FontDescriptor[fonts.size()];
                for (Map.Entry<String, Typeface> entry : fonts.entrySet()) {
                    this.fonts[i++] = new FontLoader.FontDescriptor(entry.getKey(), kind, entry.getValue().getStyle());
                }
                
                // Primary strength ignores case and accents, so "Serif" and "serif" tie on name;
                // within a group every entry has the same kind, so such ties are settled by style.
                final Collator collator = Collator.getInstance(AppUtils.getLocale(context));
                collator.setStrength(Collator.PRIMARY);
                Arrays.sort(this.fonts, new Comparator<FontLoader.FontDescriptor>() {
                    @Override
                    public int compare(FontLoader.FontDescriptor f1, FontLoader.FontDescriptor f2) {
                        // Name, then kind, then style gives a total order, so fonts with equal
                        // names always come out in the same order.
                        int ret = collator.compare(f1.name, f2.name);
                        if (ret == 0) {
                            if (f1.kind < f2.kind) {
                                ret = -1;
                            } else if (f1.kind > f2.kind){
                                ret = 1;
                            } else {
                                ret = 0;
                            }
                        }
                        if (ret == 0) {
                            if (f1.style < f2.style) {
                                ret = -1;
                            } else if (f1.style > f2.style){
                                ret = 1;
                            } else {
                                ret = 0;
                            }
                        }
                        return ret;                        
                    }
                });
            }

            @Override
            public int getCount() {
                return fonts.length;
            }
            
            public FontLoader.FontDescriptor getFont(int position) {
                return fonts[position];
            }

            @Override
            public FontLoader.FontDescriptor getItem(int position) {
                return getFont(position);
            }
        }
        
        /**
         * Adds the header title that SectionHolder shows to a section.
         */
        private static abstract class TitledItem extends Section<FontLoader.FontDescriptor> {
            public final String title;
            
            public TitledItem(int sectionIndex, String title) {
                super(sectionIndex);
                this.title = title;
            }
        }
    }
}
