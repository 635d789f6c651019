/*
 * Lists the normal-map textures a user can pick, each pairing a display name with a drawable
 * resource id. NormalMap.toString returns only the name, so anything that shows items through
 * their string form shows that name. The static maps array fixes both the set of choices and their
 * order.
 */
package com.nordafen.miwallpaper.flag.countries;

import com.nordafen.miwallpaper.flag.R;

public class NormalMaps {
    public static class NormalMap {
        public final String name;
        /**
         * Drawable resource id from the generated R class, which holds the normal-map image for
         * this entry.
         */
        public final int resourceId;

        public NormalMap(String name, int resourceId) {
            this.name = name;
            this.resourceId = resourceId;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Shared, fixed table whose index order is the order the entries are listed; the array
     * reference is final but its slots can still be reassigned.
     */
    public static final NormalMap[] maps = {
        new NormalMap("Circuit", R.drawable.normal_map_circuit),
        new NormalMap("Cuneiform", R.drawable.normal_map_cuneiform),
        new NormalMap("Denim", R.drawable.normal_map_denim),
        new NormalMap("Fabric 01", R.drawable.normal_map_fabric_01),
        new NormalMap("Fabric 04", R.drawable.normal_map_fabric_04),
        new NormalMap("Fabric 10", R.drawable.normal_map_fabric_10),
        new NormalMap("Fabric 12", R.drawable.normal_map_fabric_12),
        new NormalMap("Fabric 14", R.drawable.normal_map_fabric_14),
        new NormalMap("Fabric 15", R.drawable.normal_map_fabric_15),
        new NormalMap("Fine Leather", R.drawable.normal_map_fine_leather),
        new NormalMap("Regular", R.drawable.normal_map_regular),
    };
}
