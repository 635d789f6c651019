/*
 * Preference row that shows a color swatch beside an on/off switch, with a dialog layout for
 * editing. The color is an int stored under the preference's own key. The switch is one bit of a
 * shared flags entry handled through FlagsPreferenceHelper. A change to the preference's own key
 * repaints the swatch, while a change to the flags entry updates dependents and resyncs the
 * switch. Views exist only after onBindViewHolder, so the UI helpers do nothing before that.
 */
package com.nordafen.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.preference.DialogPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import com.nordafen.res.Resources2;
import com.nordafen.util.Logger.LogTag;

/**
 * Color preference paired with an on/off switch. The switch state is the bit value inside the
 * flags entry stored under helper.storeKey, read and written through FlagsPreferenceHelper.
 */
public class
ColorPreference
   extends DialogPreference
   
   implements SharedPreferences.OnSharedPreferenceChangeListener
{
   private static final LogTag LOG = new LogTag("ColorPreference");
   
   private FlagsPreferenceHelper helper;
   private View colorPreview;
   private View divider;
   private SwitchCompat switchView;
   /**
    * Single bit of this preference within the flags entry.
    */
   private long flag;
   private boolean showInvisible;
   private int defaultColor;
   private PreferenceDefaults defaults;
   private Persister persister;
   
   
   public ColorPreference(Context context, AttributeSet attrs)
   {
      super(context, attrs);
      init(context, attrs, 0, 0);
   }

   
   private void
   init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
   {
      TypedArray a = context.obtainStyledAttributes(attrs, Resources2.Styleable.ColorPreference, defStyleAttr, defStyleRes);
      try
      {
         // The value attribute is read as a float and cast, so 8.0 in XML yields flag 8.
         flag = (long) a.getFloat(Resources2.Styleable.ColorPreference_value, 0);
         showInvisible = a.getBoolean(Resources2.Styleable.ColorPreference_hasInvisible, false);

         String persisterClass = a.getString(Resources2.Styleable.ColorPreference_colorPersisterClass);
         if(persisterClass != null)
         {
            try
            {
               // The class is loaded by name and needs a public no-argument constructor; on any
               // failure the exception is caught and persister stays null.
               persister = (Persister) Class.forName(persisterClass).newInstance();
               (new Object[1])[0] = "Got a persister: " + persister + ", of class: " + persisterClass;
            }
            catch (Exception e)
            {
               (new Object[1])[0] = "Cannot instantiate persister of class: " + persisterClass + ", reason: " + e;
            }
         }
      }
      finally
      {
         a.recycle();
      }
      setDialogLayoutResource(Resources2.layout.pref_color_dialog);
      helper = new FlagsPreferenceHelper(context, attrs, defStyleAttr, defStyleRes);
      // The application context has to implement PreferenceDefaults, otherwise this cast throws
      // ClassCastException.
      defaults = (PreferenceDefaults) context.getApplicationContext();
   }
   
   
   @Override
   public void
   onBindViewHolder(PreferenceViewHolder holder)
   {
      super.onBindViewHolder(holder);
      colorPreview = holder.findViewById(Resources2.id.preview);
      divider = holder.findViewById(Resources2.id.divider);
      switchView = (SwitchCompat) holder.findViewById(Resources2.id.switchWidget);
      updateColorPreview();
      syncSwitch();
   }
   
   
   public int
   getColor()
   {
      // defaultColor is returned when nothing is stored under the key.
      return getPersistedInt(defaultColor);
   }
   
   
   private void
   updateColorPreview()
   {
      if(colorPreview != null)
      {
         int color = getColor();
         colorPreview.setBackgroundColor(color);
         // The divider is shown only for Color.TRANSPARENT (0), whose swatch paints no fill.
         divider.setVisibility(color == Color.TRANSPARENT ? View.VISIBLE : View.GONE);
      }
   }

   
   private void
   syncSwitch()
   {
      if(switchView != null)
      {
         // The listener is detached while the state is set, so syncing from storage does not write
         // the same bit back through saveFlags.
         switchView.setOnCheckedChangeListener(null);
         switchView.setChecked(isChecked());
         switchView.setOnCheckedChangeListener(checkedListener);
      }
   }
   
   
   @Override
   public boolean
   shouldDisableDependents()
   {
      // Dependents are disabled while the switch bit is off.
      return !isChecked();
   }


   public boolean
   isChecked()
   {
      // A missing bit reads as checked, since true is passed as the default state.
      return helper.isFlagSet(getSharedPreferences(), defaults, flag, true);
   }
   
   
   public interface Persister
   {
   }
   
   
   @Override
   public void
   onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
   {
      if(key.equals(getKey()))
      {
         updateColorPreview();
      }
      else
      if(key.equals(helper.storeKey))
      {
         // The shared flags entry changed, so dependents and the switch are refreshed from it.
         notifyDependencyChange(shouldDisableDependents());
         syncSwitch();
      }
   }
   
   
   private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener()
   {
      @Override
      public void
      onCheckedChanged(CompoundButton compoundButton, boolean checked)
      {
         // Writes only this preference's bit, with true as the default state to match isChecked.
         helper.saveFlags(getSharedPreferences(), defaults, flag, true, checked);
      }
   };

}
