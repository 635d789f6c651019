// A stand-in for the Google Fonts content provider (authority com.google.android.gms.fonts), which this machine lacks.
package com.nordafen.fonts.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.fonts.FontStyle;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.v4.provider.FontsContractCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Answers the query FontsContractCompat makes (selection "query = ?", argument "name=Family") for
 * the families of res/values/fonts.xml fontSections, each served as a copy of one of Debian's
 * fonts-dejavu-core files read at run time; any other family gets an empty cursor. A test may
 * remove a family from {@link #families} to have it answered with nothing.
 */
public class FontsProviderStandIn extends ContentProvider {
	public static final String AUTHORITY = "com.google.android.gms.fonts";
	public static final String PACKAGE = "com.google.android.gms";
	private static final String DIR = "/usr/share/fonts/truetype/dejavu/";

	/** Each family's file; a row's _id is the family's index. */
	private static final String[] FAMILIES = {"Roboto", "Open Sans", "Lato", "Merriweather", "Lora", "Playfair Display",
			"Lobster", "Abril Fatface", "Righteous", "Dancing Script", "Pacifico", "Caveat"};
	private static final String[] FILES = {"DejaVuSans.ttf", "DejaVuSans.ttf", "DejaVuSans.ttf", "DejaVuSerif.ttf",
			"DejaVuSerif.ttf", "DejaVuSerif.ttf", "DejaVuSans-Bold.ttf", "DejaVuSerif-Bold.ttf", "DejaVuSans-Bold.ttf",
			"DejaVuSansMono.ttf", "DejaVuSansMono.ttf", "DejaVuSansMono-Bold.ttf"};

	/** The families this provider delivers. */
	public final Set<String> families = new HashSet<>(Arrays.asList(FAMILIES));

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "file_id", "font_ttc_index",
				"font_variation_settings", "font_weight", "font_italic", "result_code"});
		String query = selectionArgs != null && selectionArgs.length > 0 ? selectionArgs[0] : "";
		String family = query.startsWith("name=") ? query.substring(5) : null;
		if (families.contains(family)) {
			int id = Arrays.asList(FAMILIES).indexOf(family);
			cursor.addRow(new Object[] {id, id, 0, null, FontStyle.FONT_WEIGHT_NORMAL, 0, FontsContractCompat.Columns.RESULT_CODE_OK});
		}
		return cursor;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		int id = Integer.parseInt(uri.getLastPathSegment());
		return ParcelFileDescriptor.open(new File(DIR + FILES[id]), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		return "font/ttf";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
