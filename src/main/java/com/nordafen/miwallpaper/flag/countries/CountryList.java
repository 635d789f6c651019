/*
 * Holds a fixed, in-memory table of countries and territories, pairing each with display names, a
 * two-letter code, a continent, a subregion and two Android drawable resource IDs for its flag.
 * Country is a plain record with no behaviour. The single static countries array is filled once,
 * when CountryList is first initialised, so every reader shares the same Country instances.
 * Nothing here loads an image; callers take the resource IDs and resolve them through the Android
 * resource system. There is no index by code or name, so finding an entry means a linear scan over
 * countries.
 */
package com.nordafen.miwallpaper.flag.countries;

import com.nordafen.miwallpaper.flag.R;

/**
 * CountryList has only static members. Its implicit public constructor would create an object with
 * no state, so the table is reached as CountryList.countries rather than through an instance.
 */
public class CountryList {
    /**
     * Country is static, so it holds no hidden reference to a CountryList and can be created on
     * its own. Using Country alone does not run the initialiser that builds the countries array.
     * equals and hashCode are not overridden, so two Country objects with identical fields compare
     * unequal; compare entries by countryCode instead.
     */
    public static class Country {
        /**
         * English display name exactly as it should appear. It may contain non-ASCII letters such
         * as Å, ô, ç and é, so the build must read this source in its real encoding or these names
         * will be garbled. Some names put a qualifier in parentheses or after a comma, for example
         * "Korea (Republic of)" or "Palestine, State of".
         */
        public final String name;
        /**
         * Reworded form of name, or the empty string when the entry has none; no table entry
         * passes null. Where it is present, it turns a qualified name into natural order: "Korea
         * (Republic of)" becomes "Republic of Korea" and "Saint Martin (French part)" becomes
         * "Saint Martin". Not every qualified name has one, since "Palestine, State of" and
         * "Falkland Islands (Malvinas)" keep "". A caller choosing a label should test isEmpty()
         * and fall back to name.
         */
        public final String formalName;
        /**
         * Two lowercase letters in ISO 3166-1 alpha-2 style, such as "gb" for the United Kingdom
         * or "do" for the Dominican Republic. In each table entry it is also the suffix of both
         * drawable names, so "gb" goes with flag_gb and small_flag_gb. Adding a country means
         * supplying both drawables with that same suffix.
         */
        public final String countryCode;
        /**
         * One of "Africa", "Americas", "Asia", "Europe" or "Oceania", or the empty string for
         * Antarctica, the only entry with no continent. Code that groups or filters by continent
         * needs to skip "" or give it a bucket of its own.
         */
        public final String continent;
        /**
         * Finer region inside continent, for example "Sub-Saharan Africa" or "Northern Africa"
         * under "Africa", and "Latin America and the Caribbean" or "Northern America" under
         * "Americas". Like continent, it is "" for Antarctica, so code that displays it should
         * handle a blank value.
         */
        public final String subregion;
        /**
         * Resource ID from the generated R class for the flag_<code> drawable. It is an int, not
         * an image, so it must be resolved through Resources or handed to a view before anything
         * is drawn. Every table entry names its drawable in source, so deleting or renaming a flag
         * drawable makes this file fail to compile rather than fail at run time.
         */
        public final int flagResId;
        /**
         * Resource ID of the companion small_flag_<code> drawable for the same country. Every
         * table entry sets both IDs, so callers can choose either one for any listed country.
         */
        public final int smallFlagResId;

        /**
         * The arguments are positional and five of them are Strings, so swapping, for example,
         * continent and subregion still compiles and silently mislabels the entry. The order is
         * name, formalName, countryCode, continent, subregion, then the flag ID and the small flag
         * ID. Nothing is checked, trimmed or lower-cased: values are stored exactly as passed.
         * That includes null, which the table never passes but a Country built elsewhere could
         * carry.
         */
        public Country(String name, String formalName, String countryCode, String continent, String subregion, int flagResId, int smallFlagResId) {
            // Plain assignments with no copying or normalisation. Strings are immutable and the
            // fields are final, so keeping the caller's references is enough to fix the entry's
            // contents for good.
            this.name = name;
            this.formalName = formalName;
            this.countryCode = countryCode;
            this.continent = continent;
            this.subregion = subregion;
            // Both IDs are stored as given, with no check that they name existing drawables. A
            // Country built outside the table with a wrong ID fails only when that resource is
            // later looked up.
            this.flagResId = flagResId;
            this.smallFlagResId = smallFlagResId;
        }
    }

    /**
     * Built once, in CountryList's static initialiser. The reference is final but the array slots
     * are not, so any code that assigns countries[i] changes the entry for every reader; treat the
     * array as read-only. Entries are ordered the way a person alphabetises, with accented letters
     * beside their base letter: Åland Islands sits between Afghanistan and Albania. This is not
     * String.compareTo order, since "United States of America" precedes "United States Minor
     * Outlying Islands" even though 'M' sorts before 'o' by code unit. Sort a copy with your own
     * comparator if you need a strict order.
     */
    public static final Country[] countries = {
            new Country("Afghanistan", "", "af", "Asia", "Southern Asia", R.drawable.flag_af, R.drawable.small_flag_af),
            new Country("Åland Islands", "", "ax", "Europe", "Northern Europe", R.drawable.flag_ax, R.drawable.small_flag_ax),
            new Country("Albania", "", "al", "Europe", "Southern Europe", R.drawable.flag_al, R.drawable.small_flag_al),
            new Country("Algeria", "", "dz", "Africa", "Northern Africa", R.drawable.flag_dz, R.drawable.small_flag_dz),
            new Country("American Samoa", "", "as", "Oceania", "Polynesia", R.drawable.flag_as, R.drawable.small_flag_as),
            new Country("Andorra", "", "ad", "Europe", "Southern Europe", R.drawable.flag_ad, R.drawable.small_flag_ad),
            new Country("Angola", "", "ao", "Africa", "Sub-Saharan Africa", R.drawable.flag_ao, R.drawable.small_flag_ao),
            new Country("Anguilla", "", "ai", "Americas", "Latin America and the Caribbean", R.drawable.flag_ai, R.drawable.small_flag_ai),
            new Country("Antarctica", "", "aq", "", "", R.drawable.flag_aq, R.drawable.small_flag_aq),
            new Country("Antigua and Barbuda", "", "ag", "Americas", "Latin America and the Caribbean", R.drawable.flag_ag, R.drawable.small_flag_ag),
            new Country("Argentina", "", "ar", "Americas", "Latin America and the Caribbean", R.drawable.flag_ar, R.drawable.small_flag_ar),
            new Country("Armenia", "", "am", "Asia", "Western Asia", R.drawable.flag_am, R.drawable.small_flag_am),
            new Country("Aruba", "", "aw", "Americas", "Latin America and the Caribbean", R.drawable.flag_aw, R.drawable.small_flag_aw),
            new Country("Australia", "", "au", "Oceania", "Australia and New Zealand", R.drawable.flag_au, R.drawable.small_flag_au),
            new Country("Austria", "", "at", "Europe", "Western Europe", R.drawable.flag_at, R.drawable.small_flag_at),
            new Country("Azerbaijan", "", "az", "Asia", "Western Asia", R.drawable.flag_az, R.drawable.small_flag_az),
            new Country("Bahamas", "", "bs", "Americas", "Latin America and the Caribbean", R.drawable.flag_bs, R.drawable.small_flag_bs),
            new Country("Bahrain", "", "bh", "Asia", "Western Asia", R.drawable.flag_bh, R.drawable.small_flag_bh),
            new Country("Bangladesh", "", "bd", "Asia", "Southern Asia", R.drawable.flag_bd, R.drawable.small_flag_bd),
            new Country("Barbados", "", "bb", "Americas", "Latin America and the Caribbean", R.drawable.flag_bb, R.drawable.small_flag_bb),
            new Country("Belarus", "", "by", "Europe", "Eastern Europe", R.drawable.flag_by, R.drawable.small_flag_by),
            new Country("Belgium", "", "be", "Europe", "Western Europe", R.drawable.flag_be, R.drawable.small_flag_be),
            new Country("Belize", "", "bz", "Americas", "Latin America and the Caribbean", R.drawable.flag_bz, R.drawable.small_flag_bz),
            new Country("Benin", "", "bj", "Africa", "Sub-Saharan Africa", R.drawable.flag_bj, R.drawable.small_flag_bj),
            new Country("Bermuda", "", "bm", "Americas", "Northern America", R.drawable.flag_bm, R.drawable.small_flag_bm),
            new Country("Bhutan", "", "bt", "Asia", "Southern Asia", R.drawable.flag_bt, R.drawable.small_flag_bt),
            new Country("Bolivia (Plurinational State of)", "Plurinational State of Bolivia", "bo", "Americas", "Latin America and the Caribbean", R.drawable.flag_bo, R.drawable.small_flag_bo),
            new Country("Bonaire, Sint Eustatius and Saba", "", "bq", "Americas", "Latin America and the Caribbean", R.drawable.flag_bq, R.drawable.small_flag_bq),
            new Country("Bosnia and Herzegovina", "", "ba", "Europe", "Southern Europe", R.drawable.flag_ba, R.drawable.small_flag_ba),
            new Country("Botswana", "", "bw", "Africa", "Sub-Saharan Africa", R.drawable.flag_bw, R.drawable.small_flag_bw),
            new Country("Bouvet Island", "", "bv", "Americas", "Latin America and the Caribbean", R.drawable.flag_bv, R.drawable.small_flag_bv),
            new Country("Brazil", "", "br", "Americas", "Latin America and the Caribbean", R.drawable.flag_br, R.drawable.small_flag_br),
            new Country("British Indian Ocean Territory", "", "io", "Africa", "Sub-Saharan Africa", R.drawable.flag_io, R.drawable.small_flag_io),
            new Country("Brunei Darussalam", "", "bn", "Asia", "South-eastern Asia", R.drawable.flag_bn, R.drawable.small_flag_bn),
            new Country("Bulgaria", "", "bg", "Europe", "Eastern Europe", R.drawable.flag_bg, R.drawable.small_flag_bg),
            new Country("Burkina Faso", "", "bf", "Africa", "Sub-Saharan Africa", R.drawable.flag_bf, R.drawable.small_flag_bf),
            new Country("Burundi", "", "bi", "Africa", "Sub-Saharan Africa", R.drawable.flag_bi, R.drawable.small_flag_bi),
            new Country("Cabo Verde", "", "cv", "Africa", "Sub-Saharan Africa", R.drawable.flag_cv, R.drawable.small_flag_cv),
            new Country("Cambodia", "", "kh", "Asia", "South-eastern Asia", R.drawable.flag_kh, R.drawable.small_flag_kh),
            new Country("Cameroon", "", "cm", "Africa", "Sub-Saharan Africa", R.drawable.flag_cm, R.drawable.small_flag_cm),
            new Country("Canada", "", "ca", "Americas", "Northern America", R.drawable.flag_ca, R.drawable.small_flag_ca),
            new Country("Cayman Islands", "", "ky", "Americas", "Latin America and the Caribbean", R.drawable.flag_ky, R.drawable.small_flag_ky),
            new Country("Central African Republic", "", "cf", "Africa", "Sub-Saharan Africa", R.drawable.flag_cf, R.drawable.small_flag_cf),
            new Country("Chad", "", "td", "Africa", "Sub-Saharan Africa", R.drawable.flag_td, R.drawable.small_flag_td),
            new Country("Chile", "", "cl", "Americas", "Latin America and the Caribbean", R.drawable.flag_cl, R.drawable.small_flag_cl),
            new Country("China", "", "cn", "Asia", "Eastern Asia", R.drawable.flag_cn, R.drawable.small_flag_cn),
            new Country("Christmas Island", "", "cx", "Oceania", "Australia and New Zealand", R.drawable.flag_cx, R.drawable.small_flag_cx),
            new Country("Cocos (Keeling) Islands", "", "cc", "Oceania", "Australia and New Zealand", R.drawable.flag_cc, R.drawable.small_flag_cc),
            new Country("Colombia", "", "co", "Americas", "Latin America and the Caribbean", R.drawable.flag_co, R.drawable.small_flag_co),
            new Country("Comoros", "", "km", "Africa", "Sub-Saharan Africa", R.drawable.flag_km, R.drawable.small_flag_km),
            new Country("Congo", "", "cg", "Africa", "Sub-Saharan Africa", R.drawable.flag_cg, R.drawable.small_flag_cg),
            new Country("Congo (Democratic Republic of the)", "Democratic Republic of the Congo", "cd", "Africa", "Sub-Saharan Africa", R.drawable.flag_cd, R.drawable.small_flag_cd),
            new Country("Cook Islands", "", "ck", "Oceania", "Polynesia", R.drawable.flag_ck, R.drawable.small_flag_ck),
            new Country("Costa Rica", "", "cr", "Americas", "Latin America and the Caribbean", R.drawable.flag_cr, R.drawable.small_flag_cr),
            new Country("Côte d'Ivoire", "", "ci", "Africa", "Sub-Saharan Africa", R.drawable.flag_ci, R.drawable.small_flag_ci),
            new Country("Croatia", "", "hr", "Europe", "Southern Europe", R.drawable.flag_hr, R.drawable.small_flag_hr),
            new Country("Cuba", "", "cu", "Americas", "Latin America and the Caribbean", R.drawable.flag_cu, R.drawable.small_flag_cu),
            new Country("Curaçao", "", "cw", "Americas", "Latin America and the Caribbean", R.drawable.flag_cw, R.drawable.small_flag_cw),
            new Country("Cyprus", "", "cy", "Asia", "Western Asia", R.drawable.flag_cy, R.drawable.small_flag_cy),
            new Country("Czechia", "", "cz", "Europe", "Eastern Europe", R.drawable.flag_cz, R.drawable.small_flag_cz),
            new Country("Denmark", "", "dk", "Europe", "Northern Europe", R.drawable.flag_dk, R.drawable.small_flag_dk),
            new Country("Djibouti", "", "dj", "Africa", "Sub-Saharan Africa", R.drawable.flag_dj, R.drawable.small_flag_dj),
            new Country("Dominica", "", "dm", "Americas", "Latin America and the Caribbean", R.drawable.flag_dm, R.drawable.small_flag_dm),
            new Country("Dominican Republic", "", "do", "Americas", "Latin America and the Caribbean", R.drawable.flag_do, R.drawable.small_flag_do),
            new Country("Ecuador", "", "ec", "Americas", "Latin America and the Caribbean", R.drawable.flag_ec, R.drawable.small_flag_ec),
            new Country("Egypt", "", "eg", "Africa", "Northern Africa", R.drawable.flag_eg, R.drawable.small_flag_eg),
            new Country("El Salvador", "", "sv", "Americas", "Latin America and the Caribbean", R.drawable.flag_sv, R.drawable.small_flag_sv),
            new Country("Equatorial Guinea", "", "gq", "Africa", "Sub-Saharan Africa", R.drawable.flag_gq, R.drawable.small_flag_gq),
            new Country("Eritrea", "", "er", "Africa", "Sub-Saharan Africa", R.drawable.flag_er, R.drawable.small_flag_er),
            new Country("Estonia", "", "ee", "Europe", "Northern Europe", R.drawable.flag_ee, R.drawable.small_flag_ee),
            new Country("Ethiopia", "", "et", "Africa", "Sub-Saharan Africa", R.drawable.flag_et, R.drawable.small_flag_et),
            new Country("Falkland Islands (Malvinas)", "", "fk", "Americas", "Latin America and the Caribbean", R.drawable.flag_fk, R.drawable.small_flag_fk),
            new Country("Faroe Islands", "", "fo", "Europe", "Northern Europe", R.drawable.flag_fo, R.drawable.small_flag_fo),
            new Country("Fiji", "", "fj", "Oceania", "Melanesia", R.drawable.flag_fj, R.drawable.small_flag_fj),
            new Country("Finland", "", "fi", "Europe", "Northern Europe", R.drawable.flag_fi, R.drawable.small_flag_fi),
            new Country("France", "", "fr", "Europe", "Western Europe", R.drawable.flag_fr, R.drawable.small_flag_fr),
            new Country("French Guiana", "", "gf", "Americas", "Latin America and the Caribbean", R.drawable.flag_gf, R.drawable.small_flag_gf),
            new Country("French Polynesia", "", "pf", "Oceania", "Polynesia", R.drawable.flag_pf, R.drawable.small_flag_pf),
            new Country("French Southern Territories", "", "tf", "Africa", "Sub-Saharan Africa", R.drawable.flag_tf, R.drawable.small_flag_tf),
            new Country("Gabon", "", "ga", "Africa", "Sub-Saharan Africa", R.drawable.flag_ga, R.drawable.small_flag_ga),
            new Country("Gambia", "", "gm", "Africa", "Sub-Saharan Africa", R.drawable.flag_gm, R.drawable.small_flag_gm),
            new Country("Georgia", "", "ge", "Asia", "Western Asia", R.drawable.flag_ge, R.drawable.small_flag_ge),
            new Country("Germany", "", "de", "Europe", "Western Europe", R.drawable.flag_de, R.drawable.small_flag_de),
            new Country("Ghana", "", "gh", "Africa", "Sub-Saharan Africa", R.drawable.flag_gh, R.drawable.small_flag_gh),
            new Country("Gibraltar", "", "gi", "Europe", "Southern Europe", R.drawable.flag_gi, R.drawable.small_flag_gi),
            new Country("Greece", "", "gr", "Europe", "Southern Europe", R.drawable.flag_gr, R.drawable.small_flag_gr),
            new Country("Greenland", "", "gl", "Americas", "Northern America", R.drawable.flag_gl, R.drawable.small_flag_gl),
            new Country("Grenada", "", "gd", "Americas", "Latin America and the Caribbean", R.drawable.flag_gd, R.drawable.small_flag_gd),
            new Country("Guadeloupe", "", "gp", "Americas", "Latin America and the Caribbean", R.drawable.flag_gp, R.drawable.small_flag_gp),
            new Country("Guam", "", "gu", "Oceania", "Micronesia", R.drawable.flag_gu, R.drawable.small_flag_gu),
            new Country("Guatemala", "", "gt", "Americas", "Latin America and the Caribbean", R.drawable.flag_gt, R.drawable.small_flag_gt),
            new Country("Guernsey", "", "gg", "Europe", "Northern Europe", R.drawable.flag_gg, R.drawable.small_flag_gg),
            new Country("Guinea", "", "gn", "Africa", "Sub-Saharan Africa", R.drawable.flag_gn, R.drawable.small_flag_gn),
            new Country("Guinea-Bissau", "", "gw", "Africa", "Sub-Saharan Africa", R.drawable.flag_gw, R.drawable.small_flag_gw),
            new Country("Guyana", "", "gy", "Americas", "Latin America and the Caribbean", R.drawable.flag_gy, R.drawable.small_flag_gy),
            new Country("Haiti", "", "ht", "Americas", "Latin America and the Caribbean", R.drawable.flag_ht, R.drawable.small_flag_ht),
            new Country("Heard Island and McDonald Islands", "", "hm", "Oceania", "Australia and New Zealand", R.drawable.flag_hm, R.drawable.small_flag_hm),
            new Country("Holy See", "", "va", "Europe", "Southern Europe", R.drawable.flag_va, R.drawable.small_flag_va),
            new Country("Honduras", "", "hn", "Americas", "Latin America and the Caribbean", R.drawable.flag_hn, R.drawable.small_flag_hn),
            new Country("Hong Kong", "", "hk", "Asia", "Eastern Asia", R.drawable.flag_hk, R.drawable.small_flag_hk),
            new Country("Hungary", "", "hu", "Europe", "Eastern Europe", R.drawable.flag_hu, R.drawable.small_flag_hu),
            new Country("Iceland", "", "is", "Europe", "Northern Europe", R.drawable.flag_is, R.drawable.small_flag_is),
            new Country("India", "", "in", "Asia", "Southern Asia", R.drawable.flag_in, R.drawable.small_flag_in),
            new Country("Indonesia", "", "id", "Asia", "South-eastern Asia", R.drawable.flag_id, R.drawable.small_flag_id),
            new Country("Iran (Islamic Republic of)", "Islamic Republic of Iran", "ir", "Asia", "Southern Asia", R.drawable.flag_ir, R.drawable.small_flag_ir),
            new Country("Iraq", "", "iq", "Asia", "Western Asia", R.drawable.flag_iq, R.drawable.small_flag_iq),
            new Country("Ireland", "", "ie", "Europe", "Northern Europe", R.drawable.flag_ie, R.drawable.small_flag_ie),
            new Country("Isle of Man", "", "im", "Europe", "Northern Europe", R.drawable.flag_im, R.drawable.small_flag_im),
            new Country("Israel", "", "il", "Asia", "Western Asia", R.drawable.flag_il, R.drawable.small_flag_il),
            new Country("Italy", "", "it", "Europe", "Southern Europe", R.drawable.flag_it, R.drawable.small_flag_it),
            new Country("Jamaica", "", "jm", "Americas", "Latin America and the Caribbean", R.drawable.flag_jm, R.drawable.small_flag_jm),
            new Country("Japan", "", "jp", "Asia", "Eastern Asia", R.drawable.flag_jp, R.drawable.small_flag_jp),
            new Country("Jersey", "", "je", "Europe", "Northern Europe", R.drawable.flag_je, R.drawable.small_flag_je),
            new Country("Jordan", "", "jo", "Asia", "Western Asia", R.drawable.flag_jo, R.drawable.small_flag_jo),
            new Country("Kazakhstan", "", "kz", "Asia", "Central Asia", R.drawable.flag_kz, R.drawable.small_flag_kz),
            new Country("Kenya", "", "ke", "Africa", "Sub-Saharan Africa", R.drawable.flag_ke, R.drawable.small_flag_ke),
            new Country("Kiribati", "", "ki", "Oceania", "Micronesia", R.drawable.flag_ki, R.drawable.small_flag_ki),
            new Country("Korea (Democratic People's Republic of)", "Democratic People's Republic of Korea", "kp", "Asia", "Eastern Asia", R.drawable.flag_kp, R.drawable.small_flag_kp),
            new Country("Korea (Republic of)", "Republic of Korea", "kr", "Asia", "Eastern Asia", R.drawable.flag_kr, R.drawable.small_flag_kr),
            new Country("Kuwait", "", "kw", "Asia", "Western Asia", R.drawable.flag_kw, R.drawable.small_flag_kw),
            new Country("Kyrgyzstan", "", "kg", "Asia", "Central Asia", R.drawable.flag_kg, R.drawable.small_flag_kg),
            new Country("Lao People's Democratic Republic", "", "la", "Asia", "South-eastern Asia", R.drawable.flag_la, R.drawable.small_flag_la),
            new Country("Latvia", "", "lv", "Europe", "Northern Europe", R.drawable.flag_lv, R.drawable.small_flag_lv),
            new Country("Lebanon", "", "lb", "Asia", "Western Asia", R.drawable.flag_lb, R.drawable.small_flag_lb),
            new Country("Lesotho", "", "ls", "Africa", "Sub-Saharan Africa", R.drawable.flag_ls, R.drawable.small_flag_ls),
            new Country("Liberia", "", "lr", "Africa", "Sub-Saharan Africa", R.drawable.flag_lr, R.drawable.small_flag_lr),
            new Country("Libya", "", "ly", "Africa", "Northern Africa", R.drawable.flag_ly, R.drawable.small_flag_ly),
            new Country("Liechtenstein", "", "li", "Europe", "Western Europe", R.drawable.flag_li, R.drawable.small_flag_li),
            new Country("Lithuania", "", "lt", "Europe", "Northern Europe", R.drawable.flag_lt, R.drawable.small_flag_lt),
            new Country("Luxembourg", "", "lu", "Europe", "Western Europe", R.drawable.flag_lu, R.drawable.small_flag_lu),
            new Country("Macao", "", "mo", "Asia", "Eastern Asia", R.drawable.flag_mo, R.drawable.small_flag_mo),
            new Country("Macedonia (the former Yugoslav Republic of)", "Former Yugoslav Republic of Macedonia", "mk", "Europe", "Southern Europe", R.drawable.flag_mk, R.drawable.small_flag_mk),
            new Country("Madagascar", "", "mg", "Africa", "Sub-Saharan Africa", R.drawable.flag_mg, R.drawable.small_flag_mg),
            new Country("Malawi", "", "mw", "Africa", "Sub-Saharan Africa", R.drawable.flag_mw, R.drawable.small_flag_mw),
            new Country("Malaysia", "", "my", "Asia", "South-eastern Asia", R.drawable.flag_my, R.drawable.small_flag_my),
            new Country("Maldives", "", "mv", "Asia", "Southern Asia", R.drawable.flag_mv, R.drawable.small_flag_mv),
            new Country("Mali", "", "ml", "Africa", "Sub-Saharan Africa", R.drawable.flag_ml, R.drawable.small_flag_ml),
            new Country("Malta", "", "mt", "Europe", "Southern Europe", R.drawable.flag_mt, R.drawable.small_flag_mt),
            new Country("Marshall Islands", "", "mh", "Oceania", "Micronesia", R.drawable.flag_mh, R.drawable.small_flag_mh),
            new Country("Martinique", "", "mq", "Americas", "Latin America and the Caribbean", R.drawable.flag_mq, R.drawable.small_flag_mq),
            new Country("Mauritania", "", "mr", "Africa", "Sub-Saharan Africa", R.drawable.flag_mr, R.drawable.small_flag_mr),
            new Country("Mauritius", "", "mu", "Africa", "Sub-Saharan Africa", R.drawable.flag_mu, R.drawable.small_flag_mu),
            new Country("Mayotte", "", "yt", "Africa", "Sub-Saharan Africa", R.drawable.flag_yt, R.drawable.small_flag_yt),
            new Country("Mexico", "", "mx", "Americas", "Latin America and the Caribbean", R.drawable.flag_mx, R.drawable.small_flag_mx),
            new Country("Micronesia (Federated States of)", "Federated States of Micronesia", "fm", "Oceania", "Micronesia", R.drawable.flag_fm, R.drawable.small_flag_fm),
            new Country("Moldova (Republic of)", "Republic of Moldova", "md", "Europe", "Eastern Europe", R.drawable.flag_md, R.drawable.small_flag_md),
            new Country("Monaco", "", "mc", "Europe", "Western Europe", R.drawable.flag_mc, R.drawable.small_flag_mc),
            new Country("Mongolia", "", "mn", "Asia", "Eastern Asia", R.drawable.flag_mn, R.drawable.small_flag_mn),
            new Country("Montenegro", "", "me", "Europe", "Southern Europe", R.drawable.flag_me, R.drawable.small_flag_me),
            new Country("Montserrat", "", "ms", "Americas", "Latin America and the Caribbean", R.drawable.flag_ms, R.drawable.small_flag_ms),
            new Country("Morocco", "", "ma", "Africa", "Northern Africa", R.drawable.flag_ma, R.drawable.small_flag_ma),
            new Country("Mozambique", "", "mz", "Africa", "Sub-Saharan Africa", R.drawable.flag_mz, R.drawable.small_flag_mz),
            new Country("Myanmar", "", "mm", "Asia", "South-eastern Asia", R.drawable.flag_mm, R.drawable.small_flag_mm),
            new Country("Namibia", "", "na", "Africa", "Sub-Saharan Africa", R.drawable.flag_na, R.drawable.small_flag_na),
            new Country("Nauru", "", "nr", "Oceania", "Micronesia", R.drawable.flag_nr, R.drawable.small_flag_nr),
            new Country("Nepal", "", "np", "Asia", "Southern Asia", R.drawable.flag_np, R.drawable.small_flag_np),
            new Country("Netherlands", "", "nl", "Europe", "Western Europe", R.drawable.flag_nl, R.drawable.small_flag_nl),
            new Country("New Caledonia", "", "nc", "Oceania", "Melanesia", R.drawable.flag_nc, R.drawable.small_flag_nc),
            new Country("New Zealand", "", "nz", "Oceania", "Australia and New Zealand", R.drawable.flag_nz, R.drawable.small_flag_nz),
            new Country("Nicaragua", "", "ni", "Americas", "Latin America and the Caribbean", R.drawable.flag_ni, R.drawable.small_flag_ni),
            new Country("Niger", "", "ne", "Africa", "Sub-Saharan Africa", R.drawable.flag_ne, R.drawable.small_flag_ne),
            new Country("Nigeria", "", "ng", "Africa", "Sub-Saharan Africa", R.drawable.flag_ng, R.drawable.small_flag_ng),
            new Country("Niue", "", "nu", "Oceania", "Polynesia", R.drawable.flag_nu, R.drawable.small_flag_nu),
            new Country("Norfolk Island", "", "nf", "Oceania", "Australia and New Zealand", R.drawable.flag_nf, R.drawable.small_flag_nf),
            new Country("Northern Mariana Islands", "", "mp", "Oceania", "Micronesia", R.drawable.flag_mp, R.drawable.small_flag_mp),
            new Country("Norway", "", "no", "Europe", "Northern Europe", R.drawable.flag_no, R.drawable.small_flag_no),
            new Country("Oman", "", "om", "Asia", "Western Asia", R.drawable.flag_om, R.drawable.small_flag_om),
            new Country("Pakistan", "", "pk", "Asia", "Southern Asia", R.drawable.flag_pk, R.drawable.small_flag_pk),
            new Country("Palau", "", "pw", "Oceania", "Micronesia", R.drawable.flag_pw, R.drawable.small_flag_pw),
            new Country("Palestine, State of", "", "ps", "Asia", "Western Asia", R.drawable.flag_ps, R.drawable.small_flag_ps),
            new Country("Panama", "", "pa", "Americas", "Latin America and the Caribbean", R.drawable.flag_pa, R.drawable.small_flag_pa),
            new Country("Papua New Guinea", "", "pg", "Oceania", "Melanesia", R.drawable.flag_pg, R.drawable.small_flag_pg),
            new Country("Paraguay", "", "py", "Americas", "Latin America and the Caribbean", R.drawable.flag_py, R.drawable.small_flag_py),
            new Country("Peru", "", "pe", "Americas", "Latin America and the Caribbean", R.drawable.flag_pe, R.drawable.small_flag_pe),
            new Country("Philippines", "", "ph", "Asia", "South-eastern Asia", R.drawable.flag_ph, R.drawable.small_flag_ph),
            new Country("Pitcairn", "", "pn", "Oceania", "Polynesia", R.drawable.flag_pn, R.drawable.small_flag_pn),
            new Country("Poland", "", "pl", "Europe", "Eastern Europe", R.drawable.flag_pl, R.drawable.small_flag_pl),
            new Country("Portugal", "", "pt", "Europe", "Southern Europe", R.drawable.flag_pt, R.drawable.small_flag_pt),
            new Country("Puerto Rico", "", "pr", "Americas", "Latin America and the Caribbean", R.drawable.flag_pr, R.drawable.small_flag_pr),
            new Country("Qatar", "", "qa", "Asia", "Western Asia", R.drawable.flag_qa, R.drawable.small_flag_qa),
            new Country("Réunion", "", "re", "Africa", "Sub-Saharan Africa", R.drawable.flag_re, R.drawable.small_flag_re),
            new Country("Romania", "", "ro", "Europe", "Eastern Europe", R.drawable.flag_ro, R.drawable.small_flag_ro),
            new Country("Russian Federation", "", "ru", "Europe", "Eastern Europe", R.drawable.flag_ru, R.drawable.small_flag_ru),
            new Country("Rwanda", "", "rw", "Africa", "Sub-Saharan Africa", R.drawable.flag_rw, R.drawable.small_flag_rw),
            new Country("Saint Barthélemy", "", "bl", "Americas", "Latin America and the Caribbean", R.drawable.flag_bl, R.drawable.small_flag_bl),
            new Country("Saint Helena, Ascension and Tristan da Cunha", "", "sh", "Africa", "Sub-Saharan Africa", R.drawable.flag_sh, R.drawable.small_flag_sh),
            new Country("Saint Kitts and Nevis", "", "kn", "Americas", "Latin America and the Caribbean", R.drawable.flag_kn, R.drawable.small_flag_kn),
            new Country("Saint Lucia", "", "lc", "Americas", "Latin America and the Caribbean", R.drawable.flag_lc, R.drawable.small_flag_lc),
            new Country("Saint Martin (French part)", "Saint Martin", "mf", "Americas", "Latin America and the Caribbean", R.drawable.flag_mf, R.drawable.small_flag_mf),
            new Country("Saint Pierre and Miquelon", "", "pm", "Americas", "Northern America", R.drawable.flag_pm, R.drawable.small_flag_pm),
            new Country("Saint Vincent and the Grenadines", "", "vc", "Americas", "Latin America and the Caribbean", R.drawable.flag_vc, R.drawable.small_flag_vc),
            new Country("Samoa", "", "ws", "Oceania", "Polynesia", R.drawable.flag_ws, R.drawable.small_flag_ws),
            new Country("San Marino", "", "sm", "Europe", "Southern Europe", R.drawable.flag_sm, R.drawable.small_flag_sm),
            new Country("Sao Tome and Principe", "", "st", "Africa", "Sub-Saharan Africa", R.drawable.flag_st, R.drawable.small_flag_st),
            new Country("Saudi Arabia", "", "sa", "Asia", "Western Asia", R.drawable.flag_sa, R.drawable.small_flag_sa),
            new Country("Senegal", "", "sn", "Africa", "Sub-Saharan Africa", R.drawable.flag_sn, R.drawable.small_flag_sn),
            new Country("Serbia", "", "rs", "Europe", "Southern Europe", R.drawable.flag_rs, R.drawable.small_flag_rs),
            new Country("Seychelles", "", "sc", "Africa", "Sub-Saharan Africa", R.drawable.flag_sc, R.drawable.small_flag_sc),
            new Country("Sierra Leone", "", "sl", "Africa", "Sub-Saharan Africa", R.drawable.flag_sl, R.drawable.small_flag_sl),
            new Country("Singapore", "", "sg", "Asia", "South-eastern Asia", R.drawable.flag_sg, R.drawable.small_flag_sg),
            new Country("Sint Maarten (Dutch part)", "", "sx", "Americas", "Latin America and the Caribbean", R.drawable.flag_sx, R.drawable.small_flag_sx),
            new Country("Slovakia", "", "sk", "Europe", "Eastern Europe", R.drawable.flag_sk, R.drawable.small_flag_sk),
            new Country("Slovenia", "", "si", "Europe", "Southern Europe", R.drawable.flag_si, R.drawable.small_flag_si),
            new Country("Solomon Islands", "", "sb", "Oceania", "Melanesia", R.drawable.flag_sb, R.drawable.small_flag_sb),
            new Country("Somalia", "", "so", "Africa", "Sub-Saharan Africa", R.drawable.flag_so, R.drawable.small_flag_so),
            new Country("South Africa", "", "za", "Africa", "Sub-Saharan Africa", R.drawable.flag_za, R.drawable.small_flag_za),
            new Country("South Georgia and the South Sandwich Islands", "", "gs", "Americas", "Latin America and the Caribbean", R.drawable.flag_gs, R.drawable.small_flag_gs),
            new Country("South Sudan", "", "ss", "Africa", "Sub-Saharan Africa", R.drawable.flag_ss, R.drawable.small_flag_ss),
            new Country("Spain", "", "es", "Europe", "Southern Europe", R.drawable.flag_es, R.drawable.small_flag_es),
            new Country("Sri Lanka", "", "lk", "Asia", "Southern Asia", R.drawable.flag_lk, R.drawable.small_flag_lk),
            new Country("Sudan", "", "sd", "Africa", "Northern Africa", R.drawable.flag_sd, R.drawable.small_flag_sd),
            new Country("Suriname", "", "sr", "Americas", "Latin America and the Caribbean", R.drawable.flag_sr, R.drawable.small_flag_sr),
            new Country("Svalbard and Jan Mayen", "", "sj", "Europe", "Northern Europe", R.drawable.flag_sj, R.drawable.small_flag_sj),
            new Country("Swaziland", "", "sz", "Africa", "Sub-Saharan Africa", R.drawable.flag_sz, R.drawable.small_flag_sz),
            new Country("Sweden", "", "se", "Europe", "Northern Europe", R.drawable.flag_se, R.drawable.small_flag_se),
            new Country("Switzerland", "", "ch", "Europe", "Western Europe", R.drawable.flag_ch, R.drawable.small_flag_ch),
            new Country("Syrian Arab Republic", "", "sy", "Asia", "Western Asia", R.drawable.flag_sy, R.drawable.small_flag_sy),
            new Country("Taiwan, Province of China", "Taiwan", "tw", "Asia", "Eastern Asia", R.drawable.flag_tw, R.drawable.small_flag_tw),
            new Country("Tajikistan", "", "tj", "Asia", "Central Asia", R.drawable.flag_tj, R.drawable.small_flag_tj),
            new Country("Tanzania, United Republic of", "United Republic of Tanzania", "tz", "Africa", "Sub-Saharan Africa", R.drawable.flag_tz, R.drawable.small_flag_tz),
            new Country("Thailand", "", "th", "Asia", "South-eastern Asia", R.drawable.flag_th, R.drawable.small_flag_th),
            new Country("Timor-Leste", "", "tl", "Asia", "South-eastern Asia", R.drawable.flag_tl, R.drawable.small_flag_tl),
            new Country("Togo", "", "tg", "Africa", "Sub-Saharan Africa", R.drawable.flag_tg, R.drawable.small_flag_tg),
            new Country("Tokelau", "", "tk", "Oceania", "Polynesia", R.drawable.flag_tk, R.drawable.small_flag_tk),
            new Country("Tonga", "", "to", "Oceania", "Polynesia", R.drawable.flag_to, R.drawable.small_flag_to),
            new Country("Trinidad and Tobago", "", "tt", "Americas", "Latin America and the Caribbean", R.drawable.flag_tt, R.drawable.small_flag_tt),
            new Country("Tunisia", "", "tn", "Africa", "Northern Africa", R.drawable.flag_tn, R.drawable.small_flag_tn),
            new Country("Turkey", "", "tr", "Asia", "Western Asia", R.drawable.flag_tr, R.drawable.small_flag_tr),
            new Country("Turkmenistan", "", "tm", "Asia", "Central Asia", R.drawable.flag_tm, R.drawable.small_flag_tm),
            new Country("Turks and Caicos Islands", "", "tc", "Americas", "Latin America and the Caribbean", R.drawable.flag_tc, R.drawable.small_flag_tc),
            new Country("Tuvalu", "", "tv", "Oceania", "Polynesia", R.drawable.flag_tv, R.drawable.small_flag_tv),
            new Country("Uganda", "", "ug", "Africa", "Sub-Saharan Africa", R.drawable.flag_ug, R.drawable.small_flag_ug),
            new Country("Ukraine", "", "ua", "Europe", "Eastern Europe", R.drawable.flag_ua, R.drawable.small_flag_ua),
            new Country("United Arab Emirates", "", "ae", "Asia", "Western Asia", R.drawable.flag_ae, R.drawable.small_flag_ae),
            new Country("United Kingdom of Great Britain and Northern Ireland", "", "gb", "Europe", "Northern Europe", R.drawable.flag_gb, R.drawable.small_flag_gb),
            new Country("United States of America", "", "us", "Americas", "Northern America", R.drawable.flag_us, R.drawable.small_flag_us),
            new Country("United States Minor Outlying Islands", "", "um", "Oceania", "Micronesia", R.drawable.flag_um, R.drawable.small_flag_um),
            new Country("Uruguay", "", "uy", "Americas", "Latin America and the Caribbean", R.drawable.flag_uy, R.drawable.small_flag_uy),
            new Country("Uzbekistan", "", "uz", "Asia", "Central Asia", R.drawable.flag_uz, R.drawable.small_flag_uz),
            new Country("Vanuatu", "", "vu", "Oceania", "Melanesia", R.drawable.flag_vu, R.drawable.small_flag_vu),
            new Country("Venezuela (Bolivarian Republic of)", "Bolivarian Republic of Venezuela", "ve", "Americas", "Latin America and the Caribbean", R.drawable.flag_ve, R.drawable.small_flag_ve),
            new Country("Viet Nam", "", "vn", "Asia", "South-eastern Asia", R.drawable.flag_vn, R.drawable.small_flag_vn),
            new Country("Virgin Islands (British)", "", "vg", "Americas", "Latin America and the Caribbean", R.drawable.flag_vg, R.drawable.small_flag_vg),
            new Country("Virgin Islands (U.S.)", "", "vi", "Americas", "Latin America and the Caribbean", R.drawable.flag_vi, R.drawable.small_flag_vi),
            new Country("Wallis and Futuna", "", "wf", "Oceania", "Polynesia", R.drawable.flag_wf, R.drawable.small_flag_wf),
            new Country("Western Sahara", "", "eh", "Africa", "Northern Africa", R.drawable.flag_eh, R.drawable.small_flag_eh),
            new Country("Yemen", "", "ye", "Asia", "Western Asia", R.drawable.flag_ye, R.drawable.small_flag_ye),
            new Country("Zambia", "", "zm", "Africa", "Sub-Saharan Africa", R.drawable.flag_zm, R.drawable.small_flag_zm),
            new Country("Zimbabwe", "", "zw", "Africa", "Sub-Saharan Africa", R.drawable.flag_zw, R.drawable.small_flag_zw)
    };

}
