/*
 * Checkbox preference whose checked state is one bit, flag, of a shared long flags entry managed
 * by FlagsPreferenceHelper, not a boolean under its own key. Reads and writes go through the
 * helper, with the XML default as the bit's default state. A change to the flags entry resyncs the
 * checkbox.
 */
package com.nordafen.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.support.v7.preference.CheckBoxPreference;
import android.util.AttributeSet;

import com.nordafen.res.Resources2;

public class
FlagsPreference
      extends CheckBoxPreference
      implements SharedPreferences.OnSharedPreferenceChangeListener
{
   
   private long flag;
   private boolean defaultChecked;
   private FlagsPreferenceHelper helper;
   private PreferenceDefaults defaults;
   
   
   public
   FlagsPreference(Context context, AttributeSet attrs)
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
         // The value attribute is read as a float and cast, so 4.0 gives flag 4, which is bit 2.
         flag = (long) a.getFloat(Resources2.Styleable.FlagsPreference_value, 0);
      }
      finally
      {
         a.recycle();
      }
      
      helper = new FlagsPreferenceHelper(context, attrs, defStyleAttr, defStyleRes);
      defaults = (PreferenceDefaults) context.getApplicationContext();
   }


   @Override
   protected Object
   onGetDefaultValue(TypedArray a, int index)
   {
      // The XML default is kept in defaultChecked and passed to the helper as the default state
      // of this bit.
      defaultChecked= (Boolean) super.onGetDefaultValue(a, index);
      return defaultChecked;
   }
   
   
   @Override
   protected boolean
   persistBoolean(boolean value)
   {
      if(shouldPersist())
      {
         // Skips the write when the stored bit already equals the new value; true is returned
         // either way.
         if(value != getPersistedBoolean(defaultChecked))
         {
            helper.saveFlags(getSharedPreferences(), defaults, this.flag, defaultChecked, value);
         }
         return true;
      }
      else
      {
         return false;
      }
   }
   
   
   
   
   @Override
   protected boolean
   getPersistedBoolean(boolean defaultReturnValue)
   {
      if (!shouldPersist())
      {
         return defaultReturnValue;
      }
      else
      {
         // Reads this bit through the helper; defaultReturnValue matters only when persistence is
         // off.
         return helper.isFlagSet(getSharedPreferences(), defaults, flag, defaultChecked);
      }
   }
   
   
   @Override
   public void
   onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
   {
      if(key.equals(helper.storeKey))
      {
         // Another preference may have changed the shared entry, so the checkbox is reset from the
         // stored bit.
         setChecked(getPersistedBoolean(defaultChecked));
      }
   }
}
