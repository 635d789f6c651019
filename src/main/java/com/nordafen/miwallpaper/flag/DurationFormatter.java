/*
 * Turns a millisecond duration into label text. 0 and -1 map to their own string resources, and
 * anything else goes through the format resource in seconds, so 2500 becomes 2.5.
 */
package com.nordafen.miwallpaper.flag;

import android.widget.TextView;

class DurationFormatter extends FlagDialogFragment.SingleLabelUpdater<Long> {
  final TextSettingsFragment fragment;
  final String formatString;
  DurationFormatter(TextSettingsFragment fragment, TextView view) {
    // SingleLabelUpdater is an inner class of FlagDialogFragment, so the fragment is given as its
    // enclosing instance.
    fragment.super(view);
    this.fragment = fragment;
    formatString = fragment.getContext().getString(R.string.descTextDurationMsFormat);
  }

  @Override
  public String format(Long value) {
    if (value == 0) {
      return fragment.getContext().getString(R.string.descTextDurationMsNever);
    }
    if (value == -1) {
      return fragment.getContext().getString(R.string.descTextDurationMsAlways);
    }
    return String.format(formatString, value / 1000.0f);
  }
}
