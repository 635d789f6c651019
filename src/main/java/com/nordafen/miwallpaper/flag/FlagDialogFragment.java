/*
 * Base class for settings panels shown as non-dimming bottom sheets that stay pinned open.
 * onCreateView takes FlagSettings from the host activity and registers one preference listener
 * that fans out to listeners added by subclasses and binders; onDestroyView unregisters it and
 * drops them. SeekBarBinder and SliderBinder tie a SeekBar or a two-thumb MultiSlider to
 * preference keys through a PrefsEditor that converts typed values to and from float. The bind*
 * helpers pick the editor and the step count. Subclasses must call super.onCreateView before
 * binding, because binders read settings as soon as they are built.
 */
package com.nordafen.miwallpaper.flag;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nordafen.util.Logger.LogTag;
import com.nordafen.view.ViewUtils;

import io.apptik.widget.MultiSlider;

import java.util.ArrayList;
import java.util.List;

public class FlagDialogFragment extends BottomSheetDialogFragment
{
  /**
   * Typed access to one preference type. The float conversions let the binders do their range
   * arithmetic once for every number type, and put and remove return the editor so calls can be
   * chained before apply().
   */
  protected interface PrefsEditor<T>
  {
    T fromFloat(float value);
    float toFloat(T value);
    void apply();
    T get(String key, T defaultValue);
    PrefsEditor<T> put(String key, T value);
    PrefsEditor<T> remove(String key);
  }

  protected interface ValueListener<T>
  {
    void onValueChanged(T value);
  }

  protected interface RangeListener<T>
  {
    void onRangeChanged(T minValue, T maxValue);
  }

  private static final LogTag LOG = new LogTag("FlagDialogFragment");

  /**
   * This is only assigned when the dialog is shown. Until then it is null, and the
   * hide-while-tracking animations pass it as it is.
   */
  protected ViewGroup bottomSheet;
  /**
   * This is non-null only between onCreateView and onDestroyView, and only when the host activity
   * supplies settings.
   */
  protected FlagSettings settings;
  protected SharedPreferences.OnSharedPreferenceChangeListener prefsListener;
  protected List<SharedPreferences.OnSharedPreferenceChangeListener> prefsListeners = new ArrayList<>();

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    final Dialog dialog = super.onCreateDialog(savedInstanceState);
    // The sheet view and its behavior exist only once the dialog is shown, so the behavior is
    // configured in onShow rather than here.
    dialog.setOnShowListener(new DialogInterface.OnShowListener()
    {
      @Override
      public void onShow(DialogInterface dialog)
      {
        final BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialog;
        bottomSheet = bottomSheetDialog.findViewById(
          R.id.design_bottom_sheet);
        final BottomSheetBehavior<ViewGroup> behavior =
          BottomSheetBehavior.from(bottomSheet);
        // With hiding disabled, a downward drag cannot dismiss the sheet by hiding it.
        behavior.setHideable(false);

        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        // Keep the sheet expanded whenever it starts to collapse
        behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback()
        {
          @Override
          public void onStateChanged(View bottomSheetView, int newState)
          {
            // Settling is caught as well as collapsed, so any release after a drag ends back in
            // the expanded state.
            if (newState == BottomSheetBehavior.STATE_COLLAPSED ||
                newState == BottomSheetBehavior.STATE_SETTLING)
            {
              behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
          }

          @Override
          public void onSlide(View bottomSheetView, float slideOffset)
          {
          }
        });
        // The peek height is the height of the collapsed state, so setting it to zero leaves
        // nothing showing if the sheet ever collapses.
        behavior.setPeekHeight(0);
      }
    });

    // The dialog window does not darken the activity behind it while the sheet is open.
    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

    return dialog;
  }

  @Override
  public View onCreateView(
    LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // The host activity must implement FlagSettingsProvider; any other activity throws
    // ClassCastException here.
    final FlagSettingsProvider settingsProvider = (FlagSettingsProvider) getActivity();
    settings = settingsProvider.getSettings();
    // When no settings are available, nothing is registered, and listeners added later are
    // collected but never called.
    if (settings != null)
    {
      // A single registered listener forwards to all binders, so one unregister in onDestroyView()
      // detaches them all together.
      prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener()
      {
        @Override
        public void onSharedPreferenceChanged(
          SharedPreferences sharedPreferences, String key)
        {
          for (final SharedPreferences.OnSharedPreferenceChangeListener listener :
            prefsListeners)
          {
            listener.onSharedPreferenceChanged(sharedPreferences, key);
          }
        }
      };
      settings.getPrefs().registerOnSharedPreferenceChangeListener(
        prefsListener);
    }

    return super.onCreateView(inflater, container, savedInstanceState);
  }

  /**
   * Listeners added here only fire while prefsListener is registered, and all of them are dropped
   * in onDestroyView().
   */
  protected void addPrefsListener(SharedPreferences.OnSharedPreferenceChangeListener listener)
  {
    // Listeners are not de-duplicated, so adding the same one twice makes it run twice per change.
    prefsListeners.add(listener);
  }

  /**
   * Reloads every control from settings by swapping in a fresh panel of the same class, whose
   * onCreateView reads them anew (a detach/attach would restore the old views' saved state).
   */
  protected void refreshView()
  {
    // Removal and re-adding happen in one transaction, using the same arguments and tag, so the
    // new panel takes the old one's place.
    getFragmentManager().beginTransaction().remove(this).add(
      instantiate(getContext(), getClass().getName(), getArguments()), getTag()).commit();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);

    ((FlagSettingsActivity) getActivity()).setBusy(false);

    // Every panel layout must contain a view with id close; otherwise findViewById returns null
    // and this line throws.
    view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        dismiss();
      }
    });
  }

  /**
   * Floats pass through unchanged in both directions.
   */
  protected class FloatPreference extends AbstractPrefsEditor<Float>
  {
    @Override
    public Float fromFloat(float value)
    {
      return value;
    }

    @Override
    public float toFloat(Float value)
    {
      return value.floatValue();
    }

    @Override
    public Float get(String key, Float defaultValue)
    {
      return settings.getPrefs().getFloat(key, defaultValue);
    }

    @Override
    public PrefsEditor<Float> put(String key, Float value)
    {
      settings.getEditor().putFloat(key, value);
      return this;
    }
  }

  /**
   * fromFloat truncates toward zero, so 2.9f becomes 2. Longs larger than 2^24 lose precision when
   * converted to float.
   */
  protected class LongPreference extends AbstractPrefsEditor<Long>
  {
    @Override
    public Long fromFloat(float value)
    {
      return (long) value;
    }

    @Override
    public float toFloat(Long value)
    {
      return value.longValue();
    }

    @Override
    public Long get(String key, Long defaultValue)
    {
      return settings.getPrefs().getLong(key, defaultValue);
    }

    @Override
    public PrefsEditor<Long> put(String key, Long value)
    {
      settings.getEditor().putLong(key, value);
      return this;
    }
  }

  /**
   * As with longs, fromFloat truncates toward zero, so -1.7f becomes -1.
   */
  protected class IntPreference extends AbstractPrefsEditor<Integer>
  {
    @Override
    public Integer fromFloat(float value)
    {
      return (int) value;
    }

    @Override
    public float toFloat(Integer value)
    {
      return value.intValue();
    }

    @Override
    public Integer get(String key, Integer defaultValue)
    {
      return settings.getPrefs().getInt(key, defaultValue);
    }

    @Override
    public PrefsEditor<Integer> put(String key, Integer value)
    {
      settings.getEditor().putInt(key, value);
      return this;
    }
  }

  /**
   * Maps one typed preference onto a SeekBar from 0 to max. Ordinary values fill the progress
   * range from minProgress to maxProgress. When snapMin or snapMax is set, a zone at that end of
   * the bar stands for the special value.
   */
  protected class SeekBarBinder<T extends Number>
  {
    final SeekBar seekBar;
    final View resetView;
    final String key;
    final int max;
    /**
     * The constructor orders these so that minValue is numerically below maxValue. The reversed
     * flag remembers that the caller passed them the other way round.
     */
    final T minValue, maxValue, defaultValue;
    final T snapMin, snapMax;
    final PrefsEditor<T> prefs;
    final boolean hideSheetWhileTracking;
    final boolean pausePreviewWhileTracking;
    final ValueListener<T> listener;
    final boolean reversed;

    /**
     * This stays true until the first layout pass sets the bar's max and its initial progress.
     */
    boolean firstLayout = true;
    /**
     * Progress values below minProgress or above maxProgress lie in the snap zones. Both are
     * recomputed from the bar's width on every layout.
     */
    int minProgress;
    int maxProgress;

    public SeekBarBinder(
      SeekBar seekBar, View resetView, String key, int max, T minValue, T maxValue,
      T defaultValue, T snapMin, T snapMax, PrefsEditor<T> prefs,
      boolean hideSheetWhileTracking, boolean pausePreviewWhileTracking,
      ValueListener<T> listener)
    {
      this.seekBar = seekBar;
      this.resetView = resetView;
      this.key = key;
      // If the caller passes minValue 10 and maxValue 0, the two are swapped and reversed is set,
      // so progress 0 stands for 10.
      if (prefs.toFloat(minValue) < prefs.toFloat(maxValue))
      {
        this.minValue = minValue;
        this.maxValue = maxValue;
        reversed = false;
      }
      else
      {
        this.minValue = maxValue;
        this.maxValue = minValue;
        reversed = true;
      }
      this.defaultValue = defaultValue;
      // A max of zero means one progress step per unit of value. For example, a range from 1 to 60
      // gives 59 steps. Both branches compute the larger value minus the smaller one.
      if (max == 0)
      {
        float larger, smaller;
        if (reversed)
        {
          larger = prefs.toFloat(minValue);
          smaller = prefs.toFloat(maxValue);
        }
        else
        {
          larger = prefs.toFloat(maxValue);
          smaller = prefs.toFloat(minValue);
        }
        this.max = Math.round(larger - smaller);
      }
      else
      {
        this.max = max;
      }
      this.snapMin = snapMin;
      this.snapMax = snapMax;
      this.prefs = prefs;
      this.hideSheetWhileTracking = hideSheetWhileTracking;
      this.pausePreviewWhileTracking = pausePreviewWhileTracking;
      this.listener = listener;

      // Binding runs inside the constructor, so the views and settings must already be ready when
      // a binder is created.
      bind();
    }

    /**
     * For example, with a range from 0 to 100 a value of 25 gives 0.25, or 0.75 when reversed.
     * Values outside the range give fractions outside 0 to 1, which toProgress then clamps.
     */
    private float toFraction(T value)
    {
      final float min = prefs.toFloat(this.minValue);
      final float max = prefs.toFloat(this.maxValue);
      final float fraction = (prefs.toFloat(value) - min) / (max - min);
      return reversed ? 1.0f - fraction : fraction;
    }

    /**
     * This is the inverse of toFraction. For the integer editors, fromFloat truncates the result.
     */
    private T fromFraction(float fraction)
    {
      final float min = prefs.toFloat(this.minValue);
      final float max = prefs.toFloat(this.maxValue);
      return prefs.fromFloat(min + (max - min) * (reversed ? 1.0f - fraction : fraction));
    }

    /**
     * The snap values are compared with equals, so they match only a boxed value of the same type.
     * For example, with minProgress 50, maxProgress 950 and a fraction of 0.5, the result is 50 +
     * 450 = 500.
     */
    private int toProgress(T value)
    {
      if (snapMin != null && snapMin.equals(value))
      {
        return 0;
      }
      else if (snapMax != null && snapMax.equals(value))
      {
        return max;
      }
      else
      {
        return Math.max(
          minProgress,
          minProgress + Math.min(
            maxProgress - minProgress,
            Math.round((maxProgress - minProgress) * toFraction(value))));
      }
    }

    // The ends of the bar beyond minProgress/maxProgress snap to the special values
    private T valueAt(int progress)
    {
      // Each snap zone is split at its midpoint. With minProgress 50, the limit is 25: progress 0
      // to 24 gives snapMin, and 25 to 49 gives minValue.
      if (snapMin != null)
      {
        final int minSnapLimit = minProgress - minProgress / 2;
        if (progress < minSnapLimit)
        {
          return snapMin;
        }
        else if (progress < minProgress)
        {
          return minValue;
        }
      }
      if (snapMax != null)
      {
        // With max 1000 and maxProgress 950, the limit is 975: progress above 975 gives snapMax,
        // and 951 to 975 gives maxValue.
        final int maxSnapLimit = maxProgress + (max - maxProgress) / 2;
        if (progress > maxSnapLimit)
        {
          return snapMax;
        }
        else if (progress > maxProgress)
        {
          return maxValue;
        }
      }
      return fromFraction((float) (progress - minProgress) / (maxProgress - minProgress));
    }

    /**
     * This turns the fixed pixel size of a snap zone into progress units. For example, max 1000, a
     * 40 px dimension and an 800 px width give 50 steps. The bounds only move inward at the ends
     * that have a snap value.
     */
    private void updateSnapBounds(int width)
    {
      final int snapOffset = Math.round(
        max * seekBar.getContext().getResources().getDimension(R.dimen.seekBarSnapOffset) / width);
      minProgress = snapMin == null ? 0 : snapOffset;
      maxProgress = max - (snapMax == null ? 0 : snapOffset);
    }

    private void bind()
    {
      // The stored value is read once. The listener gets it right away, so a label shows the value
      // before the bar has been laid out.
      final T initialValue = prefs.get(key, defaultValue);
      if (listener != null)
      {
        listener.onValueChanged(initialValue);
      }

      // The snap zones depend on the width, so each layout recomputes them first. Later layouts
      // then map the current progress to a value under the new bounds and place it back on the
      // bar.
      seekBar.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
      {
        @Override
        public void onLayoutChange(
          View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
        {
          updateSnapBounds(right - left);
          T targetValue;
          if (firstLayout)
          {
            firstLayout = false;
            seekBar.setMax(max);
            targetValue = initialValue;
          }
          else
          {
            targetValue = valueAt(seekBar.getProgress());
          }
          seekBar.setProgress(toProgress(targetValue));
        }
      });

      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
        // setProgress below calls onProgressChanged again from inside this call. The flag makes
        // that nested call return at once.
        boolean busy = false;

        @Override
        public void onProgressChanged(
          SeekBar seekBar, int progress, boolean fromUser)
        {
          if (!busy)
          {
            busy = true;
          }
          else
          {
            return;
          }
          // The progress is turned into a value, saved only if the user made the change, and then
          // the bar is moved to that value's own position. A bar released inside a snap zone
          // therefore jumps to the end of the zone.
          final T value = valueAt(progress);
          if (fromUser)
          {
            prefs.put(key, value).apply();
          }
          seekBar.setProgress(toProgress(value));

          busy = false;

          // The listener runs after busy is cleared and fires for changes made in code as well as
          // by the user, so labels follow resets and outside edits.
          if (listener != null)
          {
            listener.onValueChanged(value);
          }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
          if (hideSheetWhileTracking)
          {
            ViewUtils.animateChildren(bottomSheet, false, seekBar);
          }
          if (pausePreviewWhileTracking)
          {
            ((FlagSettingsActivity) getActivity()).getPreviewEngine().setPaused(true);
          }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
          // Stopping undoes the start steps in reverse order: the preview resumes before the
          // sheet's children are animated back.
          if (pausePreviewWhileTracking)
          {
            ((FlagSettingsActivity) getActivity()).getPreviewEngine().setPaused(false);
          }

          if (hideSheetWhileTracking)
          {
            ViewUtils.animateChildren(bottomSheet, true, seekBar);
          }
        }
      });

      // The parameter key shadows the field, hence the qualified name. Progress set here arrives
      // in onProgressChanged with fromUser false, so it moves the bar without writing the value
      // back.
      addPrefsListener(
        new SharedPreferences.OnSharedPreferenceChangeListener()
        {
          @Override
          public void onSharedPreferenceChanged(
            SharedPreferences sharedPreferences, String key)
          {
            if (SeekBarBinder.this.key.equals(key))
            {
              final T value = SeekBarBinder.this.prefs.get(
                SeekBarBinder.this.key, defaultValue);
              seekBar.setProgress(toProgress(value));
            }
          }
        });

      if (resetView != null)
      {
        resetView.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            // Removing the key makes later reads return defaultValue.
            prefs.remove(key).apply();
          }
        });
      }
    }
  }

  /**
   * Shows each new value in one TextView, using the text that the subclass's format() returns.
   */
  protected abstract class SingleLabelUpdater<T> implements ValueListener<T>
  {
    final TextView label;

    public SingleLabelUpdater(TextView label)
    {
      this.label = label;
    }

    public abstract String format(T value);

    @Override
    public void onValueChanged(T value)
    {
      label.setText(format(value));
    }
  }

  /**
   * Works like SingleLabelUpdater, but for a min and max pair.
   */
  protected abstract class RangeLabelUpdater<T> implements RangeListener<T>
  {
    final TextView label;

    public RangeLabelUpdater(TextView label)
    {
      this.label = label;
    }

    public abstract String format(T minValue, T maxValue);

    @Override
    public void onRangeChanged(T minValue, T maxValue)
    {
      label.setText(format(minValue, maxValue));
    }
  }

  /**
   * put and remove only stage changes on settings.getEditor(). apply() hands the staged changes to
   * settings.recordChange().
   */
  protected abstract class AbstractPrefsEditor<T> implements PrefsEditor<T>
  {
    @Override
    public PrefsEditor<T> remove(String key)
    {
      settings.getEditor().remove(key);
      return this;
    }

    @Override
    public void apply()
    {
      settings.recordChange();
    }
  }

  /**
   * Binds the two thumbs of a MultiSlider to the preferences key+"Min" (thumb 0) and key+"Max"
   * (thumb 1). There are no snap zones and no reversed range, so the progress range is always 0 to
   * max.
   */
  protected class SliderBinder<T extends Number>
  {
    final MultiSlider slider;
    final View resetView;
    final String key;
    final int max;
    final T minValue, maxValue;
    final T defaultMin, defaultMax;
    final PrefsEditor<T> prefs;
    final boolean hideSheetWhileTracking;
    final boolean pausePreviewWhileTracking;
    final RangeListener<T> listener;

    int minProgress;
    int maxProgress;
    /**
     * This holds the index of the thumb being moved by code, or -1 when none is. The value
     * callback does not save changes for that thumb, so moves made in code never write
     * preferences.
     */
    int activeThumb = -1;
    boolean firstLayout = true;

    public SliderBinder(
      MultiSlider slider, View resetView, String key, int max, T minValue, T maxValue,
      T defaultMin, T defaultMax, PrefsEditor<T> prefs, boolean hideSheetWhileTracking,
      boolean pausePreviewWhileTracking, RangeListener<T> listener)
    {
      this.slider = slider;
      this.resetView = resetView;
      this.key = key;
      this.max = max;
      this.minValue = minValue;
      this.maxValue = maxValue;
      this.defaultMin = defaultMin;
      this.defaultMax = defaultMax;
      this.prefs = prefs;
      this.hideSheetWhileTracking = hideSheetWhileTracking;
      this.pausePreviewWhileTracking = pausePreviewWhileTracking;
      this.listener = listener;

      bind();
    }

    /**
     * For example, with a range from 0 to 10 and 5000 steps, the value 2.5 gives progress 1250.
     * Results are clamped to the range.
     */
    private int toProgress(T value)
    {
      return Math.max(
        minProgress,
        minProgress + Math.min(
          maxProgress - minProgress,
          Math.round(
            (maxProgress - minProgress) *
              (prefs.toFloat(value) - prefs.toFloat(this.minValue)) /
              (prefs.toFloat(this.maxValue) - prefs.toFloat(this.minValue)))));
    }

    /**
     * This is the inverse of toProgress; Long results are truncated by fromFloat.
     */
    private T toValue(int progress)
    {
      return prefs.fromFloat(
        prefs.toFloat(minValue) + (prefs.toFloat(maxValue) - prefs.toFloat(minValue)) *
          (progress - minProgress) /
          (maxProgress - minProgress));
    }

    private void bind()
    {
      minProgress = 0;
      maxProgress = max;
      final T initialMin = prefs.get(key + "Min", defaultMin);
      final T initialMax = prefs.get(key + "Max", defaultMax);
      if (listener != null)
      {
        listener.onRangeChanged(initialMin, initialMax);
      }
      // The slider must already have at least two thumbs. Index 0 is treated as the lower bound
      // and index 1 as the upper bound.
      final MultiSlider.Thumb minThumb = slider.getThumb(0);
      final MultiSlider.Thumb maxThumb = slider.getThumb(1);

      slider.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
      {
        @Override
        public void onLayoutChange(
          View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
        {
          T value;
          if (firstLayout)
          {
            firstLayout = false;
            // The max thumb is placed before the min thumb, with activeThumb marking each one so
            // that neither placement writes to preferences.
            slider.setMin(0);
            slider.setMax(max);
            activeThumb = 1;
            maxThumb.setValue(toProgress(initialMax));
            activeThumb = 0;
            value = initialMin;
          }
          else
          {
            activeThumb = 1;
            // Later layouts snap each thumb to the exact progress position of its current value.
            maxThumb.setValue(toProgress(toValue(maxThumb.getValue())));
            activeThumb = 0;
            value = toValue(minThumb.getValue());
          }
          minThumb.setValue(toProgress(value));
          activeThumb = -1;
        }
      });

      slider.setOnThumbValueChangeListener(new MultiSlider.OnThumbValueChangeListener()
      {
        @Override
        public void onValueChanged(
          MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex, int value)
        {
          // A change on a thumb that is not being moved by code is stored. The thumb is then
          // snapped to its exact position, with activeThumb set so that the nested callback does
          // not store it again.
          if (activeThumb != thumbIndex)
          {
            final T newValue = toValue(value);
            prefs.put(key + (thumbIndex == 0 ? "Min" : "Max"), newValue).apply();
            activeThumb = thumbIndex;
            thumb.setValue(toProgress(newValue));
            activeThumb = -1;
          }
          // The listener gets the range read from both thumbs on every change, including changes
          // made in code.
          if (listener != null)
          {
            listener.onRangeChanged(
              toValue(minThumb.getValue()), toValue(maxThumb.getValue()));
          }
        }
      });

      slider.setOnTrackingChangeListener(new MultiSlider.OnTrackingChangeListener()
      {
        @Override
        public void onStartTrackingTouch(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex)
        {
          if (hideSheetWhileTracking)
          {
            ViewUtils.animateChildren(bottomSheet, false, slider);
          }
          if (pausePreviewWhileTracking)
          {
            ((FlagSettingsActivity) getActivity()).getPreviewEngine().setPaused(true);
          }
        }

        @Override
        public void onStopTrackingTouch(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex)
        {
          if (pausePreviewWhileTracking)
          {
            ((FlagSettingsActivity) getActivity()).getPreviewEngine().setPaused(false);
          }
          if (hideSheetWhileTracking)
          {
            ViewUtils.animateChildren(bottomSheet, true, slider);
          }
        }
      });

      // An outside change to either key moves the matching thumb. activeThumb is set while it
      // moves, so the change is not written back.
      addPrefsListener(
        new SharedPreferences.OnSharedPreferenceChangeListener()
        {
          @Override
          public void onSharedPreferenceChanged(
            SharedPreferences sharedPreferences, String key)
          {
            final String keyMax = SliderBinder.this.key + "Max";
            if (keyMax.equals(key))
            {
              final T newMax = SliderBinder.this.prefs.get(
                SliderBinder.this.key + "Max", SliderBinder.this.defaultMax);
              activeThumb = 1;
              maxThumb.setValue(SliderBinder.this.toProgress(newMax));
              activeThumb = -1;
            }
            final String keyMin = SliderBinder.this.key + "Min";
            if (keyMin.equals(key))
            {
              final T newMin = SliderBinder.this.prefs.get(
                SliderBinder.this.key + "Min", SliderBinder.this.defaultMin);
              activeThumb = 0;
              minThumb.setValue(SliderBinder.this.toProgress(newMin));
              activeThumb = -1;
            }
          }
        });

      if (resetView != null)
      {
        resetView.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            // Both keys are removed in a single apply, so a reset reverts the lower and upper
            // bounds together.
            prefs.remove(key + "Min").remove(key + "Max").apply();
          }
        });
      }
    }
  }

  protected void bindFloatSeekBar(
    SeekBar seekBar, View resetView, int max, String key, float defaultValue,
    float minValue, float maxValue, boolean hideSheetWhileTracking,
    boolean pausePreviewWhileTracking, ValueListener<Float> listener)
  {
    new SeekBarBinder<Float>(
      seekBar, resetView, key, max, minValue, maxValue, defaultValue, null, null,
      new FloatPreference(), hideSheetWhileTracking,
      pausePreviewWhileTracking, listener);
  }

  /**
   * Uses a fixed 5000 steps across the range.
   */
  protected void bindFloatSeekBar(
    SeekBar seekBar, View resetView, String key, float defaultValue,
    float minValue, float maxValue, boolean hideSheetWhileTracking,
    boolean pausePreviewWhileTracking, ValueListener<Float> listener)
  {
    new SeekBarBinder<Float>(
      seekBar, resetView, key, 5000, minValue, maxValue, defaultValue, null, null,
      new FloatPreference(), hideSheetWhileTracking,
      pausePreviewWhileTracking, listener);
  }

  /**
   * Passes max 0, so the bar gets one progress step per integer in the range.
   */
  protected void bindIntSeekBar(
    SeekBar seekBar, View resetView, String key, int defaultValue, int minValue,
    int maxValue, boolean hideSheetWhileTracking, boolean pausePreviewWhileTracking,
    ValueListener<Integer> listener)
  {
    new SeekBarBinder<Integer>(
      seekBar, resetView, key, 0, minValue, maxValue, defaultValue, null, null,
      new IntPreference(), hideSheetWhileTracking,
      pausePreviewWhileTracking, listener);
  }

  /**
   * Uses one step per unit as well. A non-null snapMin or snapMax adds a snap zone at that end of
   * the bar.
   */
  protected void bindLongSeekBar(
    SeekBar seekBar, View resetView, String key, long defaultValue, long minValue,
    long maxValue, Long snapMin, Long snapMax, boolean hideSheetWhileTracking,
    boolean pausePreviewWhileTracking, ValueListener<Long> listener)
  {
    new SeekBarBinder<Long>(
      seekBar, resetView, key, 0, minValue, maxValue, defaultValue, snapMin, snapMax,
      new LongPreference(), hideSheetWhileTracking,
      pausePreviewWhileTracking, listener);
  }

  /**
   * Both slider helpers use 5000 steps; for longs, values between steps are truncated.
   */
  protected void bindFloatSlider(
    MultiSlider slider, View resetView, String key, float defaultMin, float defaultMax,
    float minValue, float maxValue, boolean hideSheetWhileTracking,
    boolean pausePreviewWhileTracking, RangeListener<Float> listener)
  {
    new SliderBinder<Float>(
      slider, resetView, key, 5000, minValue, maxValue, defaultMin, defaultMax,
      new FloatPreference(), hideSheetWhileTracking, pausePreviewWhileTracking, listener);
  }

  protected void bindLongSlider(
    MultiSlider slider, View resetView, String key, long defaultMin, long defaultMax,
    long minValue, long maxValue, boolean hideSheetWhileTracking,
    boolean pausePreviewWhileTracking, RangeListener<Long> listener)
  {
    new SliderBinder<Long>(
      slider, resetView, key, 5000, minValue, maxValue, defaultMin, defaultMax,
      new LongPreference(), hideSheetWhileTracking, pausePreviewWhileTracking, listener);
  }

  /**
   * This hook is empty by default, for subclasses to override.
   */
  protected void onBeforeShow(android.support.v4.app.Fragment fragment)
  {

  }

  protected void onAfterShow(android.support.v4.app.Fragment fragment)
  {

  }

  /**
   * Marks the activity busy before super.onDestroyView(). When settings is non-null, it then
   * unregisters the shared listener, drops every binder listener and clears settings, so no later
   * preference change reaches this fragment.
   */
  @Override
  public void onDestroyView()
  {
    ((FlagSettingsActivity) getActivity()).setBusy(true);
    super.onDestroyView();
    if (settings != null)
    {
      settings.getPrefs().unregisterOnSharedPreferenceChangeListener(prefsListener);
      prefsListener = null;
      // Binders created for this view are dropped here, so a re-created view must bind its
      // controls again.
      prefsListeners.clear();
      settings = null;
    }
  }
}
