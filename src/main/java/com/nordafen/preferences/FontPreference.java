/*
 * Dialog preference for a font stored as a string under its own key, showing the chosen font as a
 * preview in its summary view. The stored string is parsed into a FontLoader.FontDescriptor, and
 * updatePreview renders it one of three ways depending on its kind. Downloadable fonts are loaded
 * asynchronously. The preview is refreshed on binding and whenever the preference's key changes;
 * before the view is bound, updates are skipped.
 */
package com.nordafen.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.preference.DialogPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

import com.nordafen.fonts.FontLoader;
import com.nordafen.fonts.FontQueryBuilder;
import com.nordafen.res.Resources2;
import com.nordafen.util.Logger.LogTag;

public class FontPreference
   extends DialogPreference
   
   implements SharedPreferences.OnSharedPreferenceChangeListener
{
   private static final LogTag LOG = new LogTag("FontPreference");
   
   private TextView previewView;
   private Persister persister;
   private ProAwarePreference proAttrs;
   /**
    * XML default string, recorded by onGetDefaultValue.
    */
   private String defaultFont;
   private PreferenceDefaults defaults;
   
   
   public
   FontPreference(Context context, AttributeSet attrs)
   {
      super(context, attrs);
      init(context, attrs, 0, 0);
   }


   private void
   init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
   {
      TypedArray a = context.obtainStyledAttributes(attrs, Resources2.Styleable.FontPreference, defStyleAttr, defStyleRes);
      try
      {
         String persisterClass = a.getString(Resources2.Styleable.FontPreference_fontPersisterClass);
         if(persisterClass != null)
         {
            try
            {
               // Loaded by name through a no-argument constructor; on any failure persister stays
               // null.
               persister = (Persister) Class.forName(persisterClass).newInstance();
               (new Object[1])[0] = "Got a persister: " + persister + ", of class: " + persisterClass;
            }
            catch(Exception e)
            {
               (new Object[1])[0] = "Cannot instantiate persister of class: " + persisterClass + ", reason: " + e;
            }
         }
      }
      finally
      {
         a.recycle();
      }
      
      proAttrs = new ProAwarePreference(context, attrs, defStyleAttr, defStyleRes);
      setDialogLayoutResource(Resources2.layout.pref_font_dialog);
      // The application context has to implement PreferenceDefaults, otherwise the cast throws
      // ClassCastException.
      defaults = (PreferenceDefaults) context.getApplicationContext();
   }
   
   
   @Override
   public void
   onBindViewHolder(PreferenceViewHolder holder)
   {
      super.onBindViewHolder(holder);
      // The summary TextView serves as the preview, so the font name is displayed in its own
      // typeface.
      previewView = (TextView) holder.findViewById(android.R.id.summary);
      refreshPreview();
   }
   
   
   /**
    * KIND_DOWNLOADABLE loads the typeface asynchronously, KIND_FALLBACK comes from the fallback
    * font map, and any other kind uses Typeface.create with name and style. A null descriptor
    * shows the title, or the default string, in the default typeface.
    */
   private void
   updatePreview(final FontLoader.FontDescriptor descriptor)
   {
     // Before onBindViewHolder there is no view to update.
     if(previewView == null)
     {
        return;
     }
     if(descriptor != null)
     {
        if(descriptor.kind == FontLoader.KIND_DOWNLOADABLE)
        {
           android.support.v4.provider.FontsContractCompat.FontRequestCallback callback = new android.support.v4.provider.FontsContractCompat.FontRequestCallback()
           {
              @Override
              public void
              onTypefaceRetrieved(Typeface typeface)
              {
                 // The view's tag holds the callback of the latest request. A result from an older
                 // request, or one arriving after another branch cleared the tag, fails this
                 // identity check and is dropped.
                 if(previewView.getTag() == this)
                 {
                    // (Right) Request just finished
                    previewView.setTag(null);
                    previewView.setError(null);
                    previewView.setText(descriptor.getDisplayName());
                    previewView.setTypeface(typeface);
                 }
              }
              @Override
              public void
              onTypefaceRequestFailed(int reason)
              {
                 if(previewView.getTag() == this)
                 {
                    // (Right) Request just finished
                    previewView.setTag(null);
                    previewView.setError(FontLoader.getErrorMessage(FontPreference.this.getContext(), reason, false));
                    previewView.setText(descriptor.getDisplayName());
                    previewView.setTypeface(null);
                 }
              }
           };
           // The tag is set before the request is issued, so the callback matches even if it runs
           // at once.
           previewView.setTag(callback);
           FontLoader.requestFont(getContext(), new FontQueryBuilder(descriptor.name).build(), callback);
        }
        else
        if(descriptor.kind == FontLoader.KIND_FALLBACK)
        {
           // Clearing the tag also voids any downloadable request still pending.
           previewView.setTag(null);
           previewView.setText(descriptor.getDisplayName());
           previewView.setTypeface(FontLoader.getFallbackFont(descriptor.name));
        }
        else
        {
           previewView.setTag(null);
           previewView.setText(descriptor.getDisplayName());
           previewView.setTypeface(Typeface.create(descriptor.name, descriptor.style));
        }
     }
     else
     {
        previewView.setTag(null);
        previewView.setError(null);
        previewView.setTypeface(null);
        // Shows the current summary text, or the def string resource when the summary is empty.
        CharSequence title = getSummary();
        if(title.length() > 0)
        {
           previewView.setText(title);
        }
        else
        {
           previewView.setText(Resources2.string.def);
        }
     }
  }
   
   
   private void
   refreshPreview()
   {
      // Whatever parse returns, including null, goes to updatePreview, which shows the summary
      // text for null.
      updatePreview(FontLoader.FontDescriptor.parse(getPersistedString(defaultFont)));
   }
   
   
   @Override
   protected Object
   onGetDefaultValue(TypedArray a, int index)
   {
      // Kept so getPersistedString can fall back to it.
      defaultFont = a.getString(index);
      return defaultFont;
   }


   @Override
   protected String
   getPersistedString(String defaultReturnValue)
   {
      // With persistence off, the caller's default is returned untouched.
      if(!shouldPersist())
      {
         return defaultReturnValue;
      }
      else
      {
         // The fallback passed to getString comes from defaults.getDefault for this key, given
         // defaultFont.
         return getSharedPreferences().getString(getKey(), (String) defaults.getDefault(getKey(), defaultFont));
      }
   }


   public interface Persister
   {
   }


   @Override
   public void
   onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
   {
      // Only changes to this preference's own key refresh the preview.
      if (key.equals(this.getKey()))
      {
         refreshPreview();
      }
   }
}
