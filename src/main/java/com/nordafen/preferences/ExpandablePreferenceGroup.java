/*
 * PreferenceGroup that adds only constructors; the two-argument form resolves its default style
 * from the theme.
 */
package com.nordafen.preferences;

import android.content.Context;
import android.support.v7.preference.PreferenceGroup;
import android.util.AttributeSet;

import com.nordafen.util.AppUtils;

public class
ExpandablePreferenceGroup
   extends PreferenceGroup
{
   public
   ExpandablePreferenceGroup(Context context, AttributeSet attrs)
   {
      // Resolves the support library's preferenceStyle theme attribute, passing the platform
      // android.R.attr.preferenceStyle as the second candidate.
      this(context, attrs, AppUtils.resolveThemeAttr(context, android.support.v7.preference.R.attr.preferenceStyle, android.R.attr.preferenceStyle));
   }
   
   
   public
   ExpandablePreferenceGroup(Context context, AttributeSet attrs, int defStyleAttr)
   {
      super(context, attrs, defStyleAttr);
   }
   
}
