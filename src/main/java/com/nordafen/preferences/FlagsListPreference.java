/*
 * Multi-select list preference that stores its selection as bits of a shared long flags entry
 * rather than as a string set. Entry value i maps to bit i, shifted left by shift and limited to
 * helper.mask; flagsToSet and setToFlags convert between the two forms. Writes keep every stored
 * bit outside the mask, so other preferences can share the entry. A change to the entry refreshes
 * the selected values and the comma-separated summary.
 */
package com.nordafen.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.support.v14.preference.MultiSelectListPreference;
import android.support.v7.preference.PreferenceManager;
import android.util.AttributeSet;

import com.nordafen.res.Resources2;

import java.util.HashSet;
import java.util.Set;

public class FlagsListPreference
   extends MultiSelectListPreference
   implements SharedPreferences.OnSharedPreferenceChangeListener
{
   private FlagsPreferenceHelper helper;
   private long defaultFlags;
   PreferenceDefaults defaults;
   private Set<String> defaultSet;
   /**
    * Bit position of entry 0 within the flags entry, from the shift attribute (default 0).
    */
   private int shift;
   private String emptySummary;
   /**
    * Flags value last shown in the summary. Starting at -1 makes the first update build the
    * summary, unless the stored flags have every bit set.
    */
   private long lastFlags = -1;
   
   
   public FlagsListPreference(Context context, AttributeSet attrs)

   {
      super(context, attrs);
      init(context, attrs, 0, 0);
   }


   private void
   init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
   {
      TypedArray a = context.obtainStyledAttributes(attrs, Resources2.Styleable.FlagsPreference, defStyleAttr, defStyleRes);
      try
      {
         shift = a.getInt(Resources2.Styleable.FlagsPreference_shift, 0);
      }
      finally
      {
         a.recycle();
      }
      
      helper = new FlagsPreferenceHelper(context, attrs, defStyleAttr, defStyleRes);
      // defaultSet was filled by onGetDefaultValue during the superclass constructor. With no XML
      // default it is null, and defaultFlags becomes 0.
      defaultFlags = setToFlags(defaultSet);
      defaults = (PreferenceDefaults) context.getApplicationContext();
      // The XML summary is kept as the text shown when no entries are selected.
      emptySummary = getSummary().toString();
   }
   
   
   private Set<String>
   flagsToSet(long flags)
   {
      Set<String> result = new HashSet<>();
      // Example: mask 0xF0, shift 4 and flags 0x35 give (0x35 & 0xF0) >> 4 = 3, which selects
      // entries 0 and 1.
      flags = (flags & helper.mask) >> shift;
      CharSequence[] values = getEntryValues();
      for(int i = 0; i < values.length; i++)
      {
         // 2 to the power i cast to int, which is bit i for entry index i.
         int mask = (int) Math.pow(2.0, i);
         if((flags & mask) != 0L)
         {
            result.add(values[i].toString());
         }
      }
      return  result;
   }
   
   
   private long
   setToFlags(Set<String> flagsSet)
   {
      long flags = 0;
      if(flagsSet != null)
      {
         CharSequence[] values = getEntryValues();
         for(int i = 0; i < values.length; i++)
         {
            int mask = (int) Math.pow(2.0, i);
            if(flagsSet.contains(values[i].toString()))
            {
               flags |= mask;
            }
         }
      }
      // Reverses flagsToSet: selecting entries 0 and 2 gives 0b101, shifted by 4 to 0x50, then
      // masked.
      return (flags << shift) & helper.mask;
   }
   
   
   @Override
   protected Object
   onGetDefaultValue(TypedArray a, int index)
   {
      Object result = super.onGetDefaultValue(a, index);
      if(result instanceof Set)
      {
         // The XML default set is kept here, before init runs, and init converts it to flags in
         // defaultFlags as the fallback when reading the flags entry.
         defaultSet = (Set)result;
      }
      return result;
   }
   
   
   @Override
   public boolean
   persistStringSet(Set<String> values)
   {
      if(shouldPersist())
      {
         // Nothing is written when the stored set already matches, but true is still returned.
         if(!values.equals(getPersistedStringSet(null)))
         {
            // The fallback chain is the stored value, then defaults.getDefault for the store key,
            // then defaultFlags. Example merge: old 0x1A5, mask 0xF0 and new bits 0x30 give 0x105
            // | 0x30 = 0x135.
            long oldFlags = getSharedPreferences().getLong(helper.storeKey, (Long) defaults.getDefault(helper.storeKey, Long.valueOf(defaultFlags)));
            
            // Retain the bits of the existing flags that are out of the mask and add the new masked ones:
            getSharedPreferences().edit()
               .putLong(helper.storeKey, oldFlags & ~helper.mask | setToFlags(values))
               .apply();
         }
         return true;
      }
      else
      {
         return false;
      }
   }


   @Override
   public Set<String>
   getPersistedStringSet(Set<String> defaultReturnValue)
   {
      if(!shouldPersist())
      {
         return defaultReturnValue;
      }
      else
      {
         long flags = getSharedPreferences().getLong(helper.storeKey, (Long) defaults.getDefault(helper.storeKey, Long.valueOf(defaultFlags)));

         return flagsToSet(flags);
      }
   }


   public long
   getFlags()
   {
      return helper.loadFlags(getSharedPreferences(), defaults, defaultFlags);
   }
   
   
   private void
   updateSummary()
   {
      // The summary is rebuilt only when the flags differ from the last ones shown.
      long flags = getFlags();
      if(flags != lastFlags)
      {
         lastFlags = flags;
         StringBuilder sb = new StringBuilder();
         for(String v: getValues())
         {
            if(!sb.toString().isEmpty())
            {
               sb.append(", ");
            }
            sb.append(v);
         }
         String summary = sb.toString();
         // The selected entry values are joined with commas; the XML summary is shown when none
         // are selected.
         setSummary(summary.isEmpty() ? emptySummary : summary);
      }
   }
   
   
   @Override
   protected void
   onAttachedToHierarchy(PreferenceManager preferenceManager)
   {
      super.onAttachedToHierarchy(preferenceManager);
      // The summary reads shared preferences, which are reachable once the preference is attached.
      updateSummary();
   }
   
   
   @Override
   public void
   onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
   {
      if(helper.storeKey.equals(key))
      {
         // Selected values are re-derived from the stored flags, so changes to the shared entry
         // made elsewhere show up here.
         setValues(flagsToSet(getFlags()));
         updateSummary();
      }
   }
}
