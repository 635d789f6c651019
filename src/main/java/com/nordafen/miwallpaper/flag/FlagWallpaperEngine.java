/*
 * Animates a cloth-simulated flag: the frame task steps the physics with randomly varying wind,
 * and render callbacks cross-fade the flag image and a text overlay. attach registers the engine
 * with the renderer, builds a settings snapshot from FlagSettings, creates the flag stage and
 * physics scene, and re-applies a fresh snapshot whenever a preference changes. applySettings
 * compares each snapshot with the previous one and passes image and text changes to FlagImageState
 * and TextState. Those two only record pending work as dirty bit masks, and onRender carries it
 * out on the renderer's thread. Taps can refresh the image, show the text or, when enabled, save a
 * screenshot that is reported by a notification.
 */
package com.nordafen.miwallpaper.flag;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.provider.FontsContractCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.nordafen.fonts.FontLoader;
import com.nordafen.fonts.FontQueryBuilder;
import com.nordafen.miwallpaper.flag.countries.CountryList;
import com.nordafen.opengl.FileTexture;
import com.nordafen.opengl.FrameTask;
import com.nordafen.opengl.GLRenderer;
import com.nordafen.opengl.GLTexture;
import com.nordafen.opengl.ResourceTexture;
import com.nordafen.opengl.TextTexture;
import com.nordafen.physics.Inertia;
import com.nordafen.physics.Simulation;
import com.nordafen.thread.SteppedThreadBase;
import com.nordafen.util.AppUtils;
import com.nordafen.util.Logger;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The engine instance is the one lock for everything here: applySettings and update are
 * synchronized methods, and both state helpers lock on their owner, so settings changes from the
 * preference listener, physics steps and render-time updates never interleave.
 */
public class FlagWallpaperEngine extends FrameTask implements GLRenderer.RenderCallback
{
	// -------------------------------------------------------------------------
	// Public Constants
	// -------------------------------------------------------------------------

	public static final String TAG = null;

	// -------------------------------------------------------------------------
	// Private Constants
	// -------------------------------------------------------------------------

	private static final Logger.LogTag LOG = new Logger.LogTag("FlagWorld");

	// -------------------------------------------------------------------------
	// Public Types
	// -------------------------------------------------------------------------

	public static class WallpaperSettings
	{
		// ----- file

		public final File file;

		/**
		 * Zero selects random country picking, because findTextureIndex then returns -1. An id
		 * that matches no country falls back to the first entry of CountryList.
		 */
		public final int countryFlagId;

		public final int normalMapId;

		/**
		 * Only bit 1 is read: when it is set, a confirmed single tap may refresh the image.
		 */
		public final int imageBehavior;

		// ----- text

		public final String overlayText;

		/**
		 * TextState compares this by reference, so a different descriptor object with the same
		 * content still rebuilds the text texture.
		 */
		public final FontLoader.FontDescriptor overlayFont;

		public final int overlayFontStyle;

		public final int overlayFontSize;

		public final Paint.Align overlayAlignment;

		public final float overlayX;

		public final float overlayY;

		public final int overlayOutlineSize;

		public final int overlayOutlineBlur;

		public final int overlayTextColor;

		public final int overlayOutlineColor;

		public final float overlayBoostFactor;

		/**
		 * -1 keeps the text shown permanently, 0 turns the text off, and a positive value hides it
		 * that many milliseconds after it is shown.
		 */
		public final long overlayDurationMs;

		/**
		 * Bit 1 makes newly built text visible straight away; bit 2 lets a tap that did not
		 * refresh the image show the text.
		 */
		public final int overlayBehavior;

		// ----- simulation

		public final FlagWallpaperRenderer.Mode mode;

		/**
		 * Used for both grid dimensions, and it also scales the mass by its square when the flag
		 * is configured.
		 */
		public final int gridSize;

		public final float mass;

		/**
		 * Multiplies the frame interval to give the time that must build up before physics steps
		 * run, and also caps the steps per frame at twice this value plus one.
		 */
		public final int timestepMultiplier;

		/**
		 * A factor of exactly 1 is passed to the renderer as an FBO scale of 0; any other value is
		 * passed unchanged.
		 */
		public final float resampleFactor;

		public final FlagWallpaperRenderer.Rotation rotation;

		public final float gravityX, gravityY, gravityZ;

		public final float windStrengthMin;

		public final float windStrengthMax;

		/**
		 * Each scale multiplies the matching component of the normalized wind direction before the
		 * force is applied.
		 */
		public final float windScaleX, windScaleY, windScaleZ;

		public final float light0Ambient;

		public final float light0Diffuse;

		public final float light0Specular;

		public final float normalMapStrength;

		public final float normalMapScaleX;

		public final float normalMapScaleY;

		/**
		 * FlagImageState picks each slideshow delay uniformly between this minimum and
		 * slideshowDelayMsMax.
		 */
		public final long slideshowDelayMsMin;

		public final long slideshowDelayMsMax;

		/**
		 * When false, the double-tap screenshot path is skipped but the tap is still consumed.
		 */
		public final boolean screenshotsEnabled;

		// ----- Construction

		public WallpaperSettings(FlagWallpaperRenderer.Mode mode, FlagWallpaperRenderer.Rotation rotation, int gridSize,
				float mass, int timestepMultiplier, float resampleFactor, String overlayText, long overlayDurationMs,
				int overlayBehavior, FontLoader.FontDescriptor overlayFont, int overlayFontSize, int overlayFontStyle,
				Paint.Align overlayAlignment, float overlayX, float overlayY, int overlayOutlineSize,
				int overlayOutlineBlur, int overlayTextColor, int overlayOutlineColor, float overlayBoostFactor,
				File file, int countryFlagId, int normalMapId, int imageBehavior, float gravityX, float gravityY,
				float gravityZ, float windStrengthMin, float windStrengthMax, float windScaleX, float windScaleY,
				float windScaleZ, float light0Ambient, float light0Diffuse, float light0Specular,
				float normalMapStrength, float normalMapScaleX, float normalMapScaleY, long slideshowDelayMsMin,
				long slideshowDelayMsMax, boolean screenshotsEnabled)
		{
			// Values are stored as given, with no range checks; each consumer does its own
			// interpretation of special values such as 0 or -1.
			this.mode = mode;
			this.rotation = rotation;
			this.gridSize = gridSize;
			this.mass = mass;
			this.timestepMultiplier = timestepMultiplier;
			this.resampleFactor = resampleFactor;
			this.overlayText = overlayText;
			this.overlayDurationMs = overlayDurationMs;
			this.overlayBehavior = overlayBehavior;
			this.overlayFont = overlayFont;
			this.overlayFontSize = overlayFontSize;
			this.overlayFontStyle = overlayFontStyle;
			this.overlayAlignment = overlayAlignment;
			this.overlayX = overlayX;
			this.overlayY = overlayY;
			this.overlayOutlineSize = overlayOutlineSize;
			this.overlayOutlineBlur = overlayOutlineBlur;
			this.overlayTextColor = overlayTextColor;
			this.overlayOutlineColor = overlayOutlineColor;
			this.overlayBoostFactor = overlayBoostFactor;
			this.file = file;
			this.countryFlagId = countryFlagId;
			this.normalMapId = normalMapId;
			this.imageBehavior = imageBehavior;
			this.gravityX = gravityX;
			this.gravityY = gravityY;
			this.gravityZ = gravityZ;
			this.windStrengthMin = windStrengthMin;
			this.windStrengthMax = windStrengthMax;
			this.windScaleX = windScaleX;
			this.windScaleY = windScaleY;
			this.windScaleZ = windScaleZ;
			this.light0Ambient = light0Ambient;
			this.light0Diffuse = light0Diffuse;
			this.light0Specular = light0Specular;
			this.normalMapStrength = normalMapStrength;
			this.normalMapScaleX = normalMapScaleX;
			this.normalMapScaleY = normalMapScaleY;
			this.slideshowDelayMsMin = slideshowDelayMsMin;
			this.slideshowDelayMsMax = slideshowDelayMsMax;
			this.screenshotsEnabled = screenshotsEnabled;
		}

		// ------------------------------------------------------------------------
		// Public Methods
		// ------------------------------------------------------------------------

		public static WallpaperSettings fromSettings(FlagSettings settings)
		{
			// Get the mode requested by the user

			FlagWallpaperRenderer.Mode kind = settings.getKind();
			// A missing kind falls back to SIMPLE. Every other value comes from FlagSettings,
			// except gravity and the wind scales, which are fixed at (0, 0, -9.81) and (1, 1,
			// 0.05).
			if(kind == null)
			{
				kind = FlagWallpaperRenderer.Mode.SIMPLE;
			}

			// Translate from user settings to internal settings

			return new WallpaperSettings(kind, settings.getRotation(),
					settings.getResolution(), settings.getMass(), settings.getTimestepMultiplier(),
					settings.getResampleFactor(), settings.getOverlayText(), settings.getOverlayDurationMs(),
					settings.getOverlayBehavior(), settings.getOverlayFont(), settings.getOverlayFontSize(),
					settings.getOverlayFontStyle(), settings.getOverlayAlignment(), settings.getOverlayX(),
					settings.getOverlayY(), settings.getOverlayOutlineSize(), settings.getOverlayOutlineBlur(),
					settings.getOverlayTextColor(), settings.getOverlayOutlineColor(), settings.getOverlayBoostFactor(),
					settings.getFile(), settings.getCountryFlagId(), settings.getNormalMapId(),
					settings.getImageBehavior(), 0, 0, -9.81f, settings.getWindStrengthMin(),
					settings.getWindStrengthMax(), 1, 1, 0.05f, settings.getLight0Ambient(), settings.getLight0Diffuse(),
					settings.getLight0Specular(), settings.getNormalMapStrength(), settings.getNormalMapScaleX(),
					settings.getNormalMapScaleY(), settings.getSlideshowDelayMsMin(), settings.getSlideshowDelayMsMax(),
					settings.isScreenshotsEnabled());
		}
	}

	/**
	 * imageUri is null when saving failed, and appContext is null when no renderer was attached to
	 * take the capture.
	 */
	public static interface ScreenshotCallback
	{
		// ----- Abstract Methods

		public void onScreenshot(Context appContext, Uri imageUri);
	}

	// -------------------------------------------------------------------------
	// Private Types
	// -------------------------------------------------------------------------

	private static class TextState implements OverlayAnimation.Callback
	{
		// ----- Fields

		public final FlagWallpaperEngine owner;

		/**
		 * Null means no overlay texture is built. The value comes from resolveText, or from
		 * setText after an image fade.
		 */
		private String text = null;

		/**
		 * Owned by this object: every replacement queues the old texture on the renderer for
		 * disposal, so the GL thread frees it.
		 */
		private GLTexture texture = null;

		/**
		 * The -1 sentinels and nulls below only mark "not applied yet"; apply with createNew set
		 * overwrites all of them.
		 */
		private float overlayX = -1.0f;

		private float overlayY = -1.0f;

		private float overlayBoost = -1.0f;

		private FontLoader.FontDescriptor font = null;

		private int fontSize = -1;

		private int fontStyle = -1;

		private Paint.Align alignment = null;

		private int outlineSize = -1;

		private int outlineBlur = -1;

		private int textColor = -1;

		private int outlineColor = -1;

		/**
		 * Starts at -100 so that it matches none of the meaningful values -1, 0 or positive, and
		 * the first apply always sees a change.
		 */
		private long durationMs = -100;

		private boolean visible = false;

		private boolean paused = false;

		/**
		 * Set from bit 1 of overlayBehavior and read when a new texture is built, to decide
		 * whether it appears at once.
		 */
		private boolean keepVisible = true;

		/**
		 * Draw time at which the display timer started, or -1 when the timer is stopped.
		 */
		private long hideStartTime = -1;

		/**
		 * Bit 0x1 new texture, 0x2 visibility, 0x4 pause state, 0x8 position, 0x10 boost, 0x20
		 * duration. The setters set bits and update consumes them.
		 */
		private int dirty = 0;

		/**
		 * Created on first use and bound to the main looper, because font requests are posted
		 * there.
		 */
		private Handler handler = null;

		/**
		 * Increased on every rebuild. A pending font request whose captured value no longer
		 * matches is ignored.
		 */
		private int version = 0;

		// ----- Construction

		public TextState(FlagWallpaperEngine owner)
		{
			this.owner = owner;
		}

		// ------------------------------------------------------------------------
		// Public Methods
		// ------------------------------------------------------------------------

		public void update(GLRenderer renderer)
		{
			// Runs once per rendered frame on the renderer's thread, and holds the engine lock so
			// settings threads cannot change the fields halfway through.
			synchronized(this.owner)
			{
				// Did anything change?

				if(this.dirty != 0)
				{
					// Did the display duration change?

					if((this.dirty & 0x20) != 0)
					{
						// Runs before the flags are read, so any visibility change it makes
						// through setVisible is handled in this same pass. A duration of 0 always
						// hides the text, and -1 always shows it.
						setVisible((this.visible || (this.durationMs == -1)) && (this.durationMs != 0));
					}

					final boolean textureChanged = (this.dirty & 0x1) != 0;
					final boolean visibilityChanged = (this.dirty & 0x2) != 0;
					final boolean pauseStateChanged = (this.dirty & 0x4) != 0;
					final boolean offsetChanged = (this.dirty & 0x8) != 0;
					final boolean boostChanged = (this.dirty & 0x10) != 0;

					// Cleared before acting. setVisible calls made later in this pass, such as the
					// timeout below, set bits again and are handled on the next frame.
					this.dirty = 0;

					// Did the visibility of the text change, or does the texture change?

					if(textureChanged || visibilityChanged || pauseStateChanged)
					{
						// A paused overlay stays on screen even when it is not marked visible, as
						// long as a texture exists.
						final boolean showOverlay = (this.visible || this.paused) && (this.texture != null);

						// Set the texture to display

						if(showOverlay)
						{
							// Only the texture changed while paused, so the new text is swapped in
							// directly. Visibility or pause changes go through the fade, which
							// reports back through onFinished.
							if(this.paused && !pauseStateChanged && !visibilityChanged)
							{
								// Update without fade

								this.owner.flag.setOverlayTexture(this.owner.renderer, this.texture);
							}
							else
							{
								// Fade

								this.owner.flag.setOverlay(this.owner.renderer, this.texture, this);
							}
						}
						else
						{
							// Passing null fades the overlay out; this object is still the
							// callback.
							this.owner.flag.setOverlay(this.owner.renderer, null, this);
						}

						// Update the duration counter

						this.hideStartTime = ((this.durationMs > 0) && showOverlay) ? renderer.getDrawTimeMillis() : -1;
					}

					// Did the position of the text change?

					if(offsetChanged)
					{
						this.owner.flag.setOverlayOffset(this.owner.renderer, this.overlayX, this.overlayY);
					}

					// Did the boost change?

					if(boostChanged)
					{
						// The boost is set on the overlay texture object directly, not through the
						// renderer.
						this.owner.flag.overlayTexture.setBoostFactor(this.overlayBoost);
					}
				}

				// Has the text been visible for a long time?

				if(this.hideStartTime >= 0)
				{
					// Is it time to hide the text?

					long totalTimeMs = renderer.getDrawTimeMillis();

					// Pausing resets the start time on each frame, so the text cannot time out
					// while paused.
					if(this.paused)
					{
						this.hideStartTime = totalTimeMs;
					}

					// Example: with a duration of 5000 and a start at draw time 10000, the text is
					// hidden at the first frame drawn after 15000.
					if((totalTimeMs - this.hideStartTime) > this.durationMs)
					{
						setVisible(false);
					}
				}
			}
		}

		/**
		 * Compares each text setting with its cached copy. Position, boost and duration changes
		 * only set dirty bits, while font, size, style, alignment, text, keepVisible, outline and
		 * colour changes rebuild the texture. createNew forces all of them.
		 */
		public void apply(GLRenderer renderer, WallpaperSettings settings, boolean createNew)
		{
			synchronized(this.owner)
			{
				// Did the text position change?

				if(createNew || (this.overlayX != settings.overlayX) || (this.overlayY != settings.overlayY))
				{
					this.overlayX = settings.overlayX;
					this.overlayY = settings.overlayY;
					this.dirty |= 0x8;
				}

				// Did the overlay boost factor change?

				if(createNew || (this.overlayBoost != settings.overlayBoostFactor))
				{
					this.overlayBoost = settings.overlayBoostFactor;
					this.dirty |= 0x10;
				}

				// Re-create the texture?

				boolean rebuildTexture = createNew;

				if(createNew || (this.font != settings.overlayFont))
				{
					this.font = settings.overlayFont;
					rebuildTexture = true;
				}

				if(createNew || (this.fontSize != settings.overlayFontSize))
				{
					this.fontSize = settings.overlayFontSize;
					rebuildTexture = true;
				}

				if(createNew || (this.fontStyle != settings.overlayFontStyle))
				{
					this.fontStyle = settings.overlayFontStyle;
					rebuildTexture = true;
				}

				if(createNew || (this.alignment != settings.overlayAlignment))
				{
					this.alignment = settings.overlayAlignment;
					rebuildTexture = true;
				}

				// The text comes from the image state, so an empty overlayText setting follows the
				// current country.
				final String imageText = this.owner.imageState.resolveText(settings);

				if(createNew || !AppUtils.equalsNullSafe(imageText, this.text))
				{
					this.text = imageText;
					rebuildTexture = true;
				}

				// Bit 1 of overlayBehavior; bit 2 is read by the tap handler.
				final boolean newKeepVisible = (settings.overlayBehavior & 1) != 0;

				if(createNew || (newKeepVisible != this.keepVisible))
				{
					this.keepVisible = newKeepVisible;
					rebuildTexture = true;
				}

				if(createNew || (this.outlineSize != settings.overlayOutlineSize))
				{
					this.outlineSize = settings.overlayOutlineSize;
					rebuildTexture = true;
				}

				if(createNew || (this.outlineBlur != settings.overlayOutlineBlur))
				{
					this.outlineBlur = settings.overlayOutlineBlur;
					rebuildTexture = true;
				}

				if(createNew || (this.textColor != settings.overlayTextColor) || (this.outlineColor != settings.overlayOutlineColor))
				{
					this.textColor = settings.overlayTextColor;
					this.outlineColor = settings.overlayOutlineColor;
					rebuildTexture = true;
				}

				if(createNew || (this.durationMs != settings.overlayDurationMs))
				{
					// Both terms reduce to "the new duration is non-zero", so a change to 0 does
					// not rebuild; it only sets the duration bit, and update then hides the text.
					rebuildTexture |= ((this.durationMs == 0) && (settings.overlayDurationMs != 0))
							|| ((this.durationMs != 0) && (settings.overlayDurationMs != 0));

					this.durationMs = settings.overlayDurationMs;
					this.dirty |= 0x20;
				}

				// Create or re-create the text texture if necessary

				if(rebuildTexture)
				{
					// Runs under the lock, on whichever thread applied the settings. The texture
					// itself only reaches the flag during the next update.
					rebuildText(renderer);
				}
			}
		}

		/**
		 * Called after an image fade ends; it rebuilds only when the resolved text really differs,
		 * for example after a change of country.
		 */
		public void setText(GLRenderer renderer, String text)
		{
			synchronized(this.owner)
			{
				// Did the text change?

				if(!AppUtils.equalsNullSafe(this.text, text))
				{
					// Create the new text texture

					this.text = text;
					rebuildText(renderer);
				}
			}
		}

		/**
		 * Only a fade that ran to its end, not one a newer request replaced, starts the display
		 * timer; non-positive durations leave it stopped.
		 */
		@Override
		public void onFinished(GLRenderer renderer, boolean replaced)
		{
			if(!replaced)
			{
				synchronized(this.owner)
				{
					// Start the display timer once the text has been shown

					if(this.durationMs > 0)
					{
						this.hideStartTime = renderer.getDrawTimeMillis();
					}
					else
					{
						this.hideStartTime = -1;
					}
				}
			}
		}

		/**
		 * Only records the request. The fade happens during the next update on the render thread.
		 */
		public void setVisible(boolean visible)
		{
			synchronized(this.owner)
			{
				// Did the visible state change?

				if(visible != this.visible)
				{
					this.visible = visible;
					this.dirty |= 0x2;
				}
			}
		}

		/**
		 * Only records the change. update then stops the timer from running out and keeps the
		 * overlay shown.
		 */
		public void setPaused(boolean paused)
		{
			synchronized(this.owner)
			{
				// Did the pause state change?

				if(paused != this.paused)
				{
					this.paused = paused;
					this.dirty |= 0x4;
				}
			}
		}

		// ------------------------------------------------------------------------
		// Private Methods
		// ------------------------------------------------------------------------

		private void rebuildText(GLRenderer renderer)
		{
			// Ensure callbacks from prior iterations are ignored

			++this.version;

			// Do we have text?

			if((this.text != null) && (durationMs != 0))
			{
				// Build the new text texture

				Typeface typeface = null;

				if(this.font != null)
				{
					// Downloadable fonts come from FontLoader and arrive later. The old texture stays
					// until the callback builds the new one through applyTypeface, and a failed
					// request falls back to Typeface.DEFAULT.
					if(this.font.kind == FontLoader.KIND_DOWNLOADABLE)
					{
						/*
						 * The font needs to be loaded asynchronously... To do that, we'll have
						 * to post the fetch request to the main thread's looper, and wait for the
						 * result in the provided callback
						 */

						if(handler == null)
						{
							// Posting to the main looper runs the font request on the main thread;
							// the callbacks below then run without the engine lock, so they take
							// it themselves.
							handler = new Handler(Looper.getMainLooper());
						}

						handler.post(new Runnable()
						{
							// Captured when the runnable is created, right after the increment, so
							// it identifies this rebuild.
							final int version = TextState.this.version;

							FontsContractCompat.FontRequestCallback callback = new FontsContractCompat.FontRequestCallback()
							{
								@Override
								public void onTypefaceRequestFailed(int reason)
								{
									synchronized(owner)
									{
										// A later rebuild has increased the version, so a failure
										// here means nothing; otherwise the text falls back to the
										// default typeface.
										if(version == TextState.this.version)
										{
											applyTypeface(renderer, Typeface.DEFAULT);
										}
									}
								}

								@Override
								public void onTypefaceRetrieved(Typeface typeface)
								{
									synchronized(owner)
									{
										if(version == TextState.this.version)
										{
											applyTypeface(renderer, typeface);
										}
									}
								}
							};

							@Override
							public void run()
							{
								// A rebuild that happened before the runnable ran makes the
								// version differ, and the request is never sent.
								synchronized(owner)
								{
									if(version == TextState.this.version)
									{
										// Request the font

										FontLoader.requestFont(renderer.context,
												new FontQueryBuilder(font.name).build(), this.callback);
									}
								}
							}
						});

						// The old texture stays in place and no dirty bit is set; the new texture
						// arrives when the typeface callback runs.
						return;
					}
					else if(font.kind == FontLoader.KIND_SYSTEM)
					{
						// Known style constants map to the same Typeface style; any other value
						// uses NORMAL.
						switch(fontStyle)
						{
							case Typeface.BOLD:
								typeface = Typeface.create(font.name, Typeface.BOLD);
								break;
							case Typeface.ITALIC:
								typeface = Typeface.create(font.name, Typeface.ITALIC);
								break;
							case Typeface.BOLD_ITALIC:
								typeface = Typeface.create(font.name, Typeface.BOLD_ITALIC);
								break;
							default:
								typeface = Typeface.create(font.name, Typeface.NORMAL);
								break;
						}
					}
				}

				// Reached for a null font, or a font kind that is neither downloadable nor system.
				if(typeface == null)
				{
					typeface = Typeface.DEFAULT;
				}

				applyTypeface(renderer, typeface);
			}
			else if(this.texture != null)
			{
				// Queue the texture for disposal

				renderer.queueAction(this.texture);

				// Texture is empty now

				this.texture = null;
				// A null text or a zero duration disposes the texture, and the next update fades
				// the overlay out.
				this.dirty |= 0x1;
			}
		}

		/**
		 * Called under the engine lock, either directly from rebuildText or from the font callback
		 * on the main thread.
		 */
		private void applyTypeface(GLRenderer renderer, Typeface typeface)
		{
			// Queue the previous texture for disposal

			renderer.queueAction(this.texture);

			// Unit 4 holds the overlay; the flag image uses units 1 and 2, and the normal map uses
			// unit 0.
			this.texture = new TextTexture(4, this.text, 1.0f, typeface, this.fontStyle,
					this.alignment, this.fontSize, this.textColor, this.outlineColor, this.outlineSize,
					this.outlineBlur);

			// The new texture reaches the flag in the next update, with or without a fade
			// depending on the pause and visibility bits.
			this.dirty |= 0x1;

			// Update the visibility for the new text

			setVisible((this.keepVisible || (this.durationMs == -1)) && (this.durationMs != 0));
		}
	}

	/**
	 * Tracks which image the flag shows (a country flag or a file), runs the slideshow timer, and
	 * after each image fade updates the overlay text.
	 */
	private static class FlagImageState implements TextureAnimation.Callback
	{
		// ----- Fields

		public final FlagWallpaperEngine owner;

		/**
		 * The current country index and file selection. A new key different from this one triggers
		 * a rebuild in apply.
		 */
		private CacheKey cacheKey = null;

		private long delayMsMin = -1;

		private long delayMsMax = -1;

		/**
		 * -1 when a file or no image is shown, which also tells resolveText there is no country
		 * name.
		 */
		private int index = -1;

		/**
		 * Built under the lock by rebuildTexture and handed to the flag in the next update, then
		 * cleared.
		 */
		private GLTexture pendingTexture = null;

		private boolean paused = false;

		/**
		 * The randomly chosen time in milliseconds the current image stays before the slideshow
		 * advances.
		 */
		private long nextDelayMs = -1;

		private long lastChangeTime = -1;

		/**
		 * Bit 0x1 replace texture, 0x2 choose a new delay and restart timing, 0x4 pause change.
		 * Any set bit runs the block below.
		 */
		private int dirty = 0;

		// ----- Construction

		public FlagImageState(FlagWallpaperEngine owner)
		{
			this.owner = owner;
		}

		// ------------------------------------------------------------------------
		// Public Methods
		// ------------------------------------------------------------------------

		public void update(GLRenderer renderer)
		{
			synchronized(this.owner)
			{
				// Did anything change?

				if(this.dirty != 0)
				{
					final boolean replaceTexture = (this.dirty & 0x1) != 0;
					final boolean resetCounter = (this.dirty & 0x2) != 0;

					this.dirty = 0;

					// Does the slideshow delay parameter have to be regenerated?

					if(resetCounter)
					{
						// Example: a minimum of 10000, a maximum of 20000 and a random value of
						// 0.25 give 10000 + round(2500), so 12500 ms.
						this.nextDelayMs = this.delayMsMin
								+ Math.round((this.delayMsMax - this.delayMsMin) * Math.random());
					}

					// Does the slideshow image need to be updated?

					if(replaceTexture)
					{
						// This object is the fade callback, so the overlay text is re-resolved
						// once the new image has faded in.
						this.owner.flag.setTexture(this.owner.renderer, this.pendingTexture, this);
						this.pendingTexture = null;
					}

					// Was the image changed at this rendering loop?

					if(replaceTexture || resetCounter)
					{
						// The slideshow timer counts from this frame.
						this.lastChangeTime = renderer.getDrawTimeMillis();
					}
				}

				// Did the allotted time for the current image expire?

				long totalTimeMs = renderer.getDrawTimeMillis();

				// While paused the timer is reset on every frame, so the slideshow never advances.
				if(this.paused)
				{
					this.lastChangeTime = totalTimeMs;
				}

				// refresh only queues a texture, and a fixed country returns early without
				// changing anything, so this check can fire again on later frames.
				if((totalTimeMs - this.lastChangeTime) > this.nextDelayMs)
				{
					refresh();
				}
			}
		}

		/**
		 * Rebuilds the image when the key differs or createNew is set, without advancing; a change
		 * to the delay range only asks for a new delay.
		 */
		public void apply(GLRenderer renderer, WallpaperSettings settings, boolean createNew)
		{
			synchronized(this.owner)
			{
				// Figure out the country index

				CacheKey newCacheKey = (settings != null) ? new CacheKey(findTextureIndex(settings), settings.file)
						: null;

				// Has the country flag changed?

				if(createNew || !newCacheKey.equals(this.cacheKey))
				{
					// Save the new country index

					this.cacheKey = newCacheKey;

					// Re-create the slideshow image

					rebuildTexture(false);
				}

				// Did the slideshow delay parameters change?

				if(createNew || (this.delayMsMin != settings.slideshowDelayMsMin)
						|| (this.delayMsMax != settings.slideshowDelayMsMax))
				{
					this.delayMsMin = settings.slideshowDelayMsMin;
					this.delayMsMax = settings.slideshowDelayMsMax;
					// The new delay is drawn in the next update, which also restarts the timer.
					this.dirty |= 0x2;
				}
			}
		}

		/**
		 * Moves the slideshow on. In random mode this picks a new country; a fixed country leaves
		 * the image unchanged.
		 */
		public void refresh()
		{
			rebuildTexture(true);
		}

		@Override
		public void onFinished(GLRenderer renderer)
		{
			synchronized(this.owner)
			{
				// Runs when the image fade ends, so text taken from the country name changes
				// together with the flag.
				this.owner.textState.setText(renderer, resolveText(this.owner.settings));
			}
		}

		public void setPaused(boolean paused)
		{
			synchronized(this.owner)
			{
				// Did the pause state change?

				if(paused != this.paused)
				{
					this.paused = paused;
					this.dirty |= 0x4;
				}
			}
		}

		/**
		 * Explicit overlayText wins. Otherwise the text is the current country's formalName, or
		 * its name when formalName is empty. While paused, missing text becomes a placeholder so
		 * the overlay has something to draw.
		 */
		public String resolveText(WallpaperSettings settings)
		{
			synchronized(this.owner)
			{
				String text = settings.overlayText;

				if(text == null)
				{
					// Countries come from CountryList by the current index. With no country (a
					// file or nothing), the text stays null unless paused.
					if(index >= 0)
					{
						text = CountryList.countries[index].formalName.isEmpty()
								? CountryList.countries[index].name
								: CountryList.countries[index].formalName;
					}
				}

				if(this.paused)
				{
					if(text == null)
					{
						text = "Placeholder Text";
					}
				}

				return text;
			}
		}

		// ------------------------------------------------------------------------
		// Private Methods
		// ------------------------------------------------------------------------

		private int findTextureIndex(WallpaperSettings settings)
		{
			// -1 means random picking when countryFlagId is 0. An unknown non-zero id becomes 0,
			// the first country.
			int resultIndex = -1;

			if(settings.countryFlagId != 0)
			{
				// Fall back to the first country if the flag is unknown

				resultIndex = 0;

				for(int i = 0; i < CountryList.countries.length; ++i)
				{
					if(CountryList.countries[i].flagResId == settings.countryFlagId)
					{
						resultIndex = i;
						break;
					}
				}
			}

			return resultIndex;
		}

		/**
		 * With advance false, a random-mode key keeps the country already shown. With advance true
		 * it picks a new one. A fixed country is used as is.
		 */
		private void rebuildTexture(boolean advance)
		{
			GLTexture newTexture;
			if(this.cacheKey != null)
			{
				if(this.cacheKey.file != null)
				{
					// A file replaces any country, so resolveText no longer finds a name.
					this.index = -1;
					// The image unit alternates between 1 and 2, so the incoming texture does not
					// overwrite the one still fading out.
					newTexture = new FileTexture(this.owner.toggleIndex(1, this.owner.flag.getCurrentTexture()),
							this.cacheKey.file);
				}
				else
				{
					// Example: in random mode the key index is -1. On a settings change (advance
					// false) the current index is kept, while on refresh (advance true) the -1
					// triggers a new random pick.
					int activeIndex = (advance || (this.cacheKey.index >= 0)) ? this.cacheKey.index : this.index;

					// Auto-Pick if necessary

					if(activeIndex < 0)
					{
						// The pick is uniform over all countries. A new delay is also requested,
						// so every random pick restarts the slideshow timer.
						activeIndex = (int)(CountryList.countries.length * Math.random());
						this.dirty |= 0x2;
					}

					// Did the index change?

					if(activeIndex == this.index)
					{
						// A pick equal to the current country, including a fixed country on
						// refresh, builds no texture; only any requested delay reset applies.
						return;
					}

					// Apply new image

					this.index = activeIndex;
					newTexture = new ResourceTexture(
							this.owner.toggleIndex(1, this.owner.flag.getCurrentTexture()),
							CountryList.countries[this.index].flagResId);
				}
			}
			else
			{
				// Without a key, a null texture is queued, which the flag receives in the next
				// update.
				newTexture = null;
				this.index = -1;
			}

			// Save the pending texture object

			this.pendingTexture = newTexture;
			this.dirty |= 0x1;
		}
	}

	/**
	 * Identifies the image selection by country index and file, so apply can tell whether the
	 * image must change.
	 */
	public static class CacheKey
	{
		// ----- Public Fields

		public final int index;

		public final File file;

		// ----- Construction

		public CacheKey(int index, File file)
		{
			this.index = index;
			this.file = file;
		}

		// ------------------------------------------------------------------------
		// Public Methods
		// ------------------------------------------------------------------------

		@Override
		public boolean equals(Object other)
		{
			boolean result = other instanceof CacheKey;

			if(result)
			{
				// Same ID?

				CacheKey otherKey = (CacheKey)other;

				if(otherKey.index != this.index)
				{
					return false;
				}

				// Same file?

				if(!AppUtils.equalsNullSafe(otherKey.file, this.file))
				{
					return false;
				}

				// Equal index and file still count as equal only when no file is set. So a key
				// naming a file never equals any key, itself included, and apply rebuilds a file
				// image every time it runs.
				result = (this.file == null);
			}

			return result;
		}
	}

	/**
	 * Saves the captured bitmap on a background thread and reports the resulting content Uri on
	 * the main thread.
	 */
	private static class SaveScreenshotTask extends AsyncTask<Bitmap, Object, Uri>
	{
		public final Context context;

		public final ScreenshotCallback callback;

		// ----- Construction

		public SaveScreenshotTask(Context context, ScreenshotCallback callback)
		{
			this.context = context;
			this.callback = callback;
		}

		// ------------------------------------------------------------------------
		// Public Methods
		// ------------------------------------------------------------------------

		// ----- AsyncTask

		@Override
		protected Uri doInBackground(Bitmap... params)
		{
			try
			{
				// Names include the time down to milliseconds, so two screenshots taken in the
				// same second still get different names.
				String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date());
				return AppUtils.saveImageToGallery(this.context.getContentResolver(), params[0],
						"Flags_" + timestamp, "Flags Live Wallpaper screenshot");
			}
			catch(Throwable ex)
			{
				// Any failure, including a missing bitmap argument, is reported as a null Uri,
				// which the notifier shows as a failed screenshot.
				return null;
			}
		}

		@Override
		protected void onPostExecute(Uri result)
		{
			super.onPostExecute(result);

			// Runs on the main thread, as AsyncTask does for onPostExecute.
			this.callback.onScreenshot(this.context, result);
		}
	}

	/**
	 * A one-shot render callback: it reads the finished frame on the GL thread, starts the save
	 * task, and then removes itself whether or not the capture worked. If the capture throws, or
	 * the surface has no size, the callback is never told.
	 */
	private static class ScreenshotCapture implements GLRenderer.RenderCallback
	{
		// ----- Fields

		public final ScreenshotCallback callback;

		// ----- Construction

		public ScreenshotCapture(ScreenshotCallback callback)
		{
			this.callback = callback;
		}

		// ------------------------------------------------------------------------
		// RenderCallback Methods
		// ------------------------------------------------------------------------

		@Override
		public void onRender(GLRenderer renderer)
		{
			// Capture the screen

			int x = 0, y = 0, w = renderer.getSurfaceWidth(), h = renderer.getSurfaceHeight();

			// Do we have a valid surface size?

			if((w > 0) && (h > 0))
			{
				try
				{
					// Read the pixels into a bitmap now

					Bitmap screenshot;

					// Four bytes per pixel in RGBA order, which is also the byte layout ARGB_8888
					// bitmaps expect in copyPixelsFromBuffer.
					ByteBuffer pixels = ByteBuffer.allocate(w * h * 4);// 4 bytes per pixel RGBA
					GLES20.glReadPixels(x, y, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);

					// Flip the image vertically

					byte[] tmpRow = new byte[w * 4];

					// glReadPixels returns the bottom row first, so rows are swapped in pairs.
					// After get, position marks the end of row r, and limit minus position is the
					// start of row h-1-r. With h = 4 this swaps rows 0 and 3, then 1 and 2; for
					// odd heights the middle row stays in place.
					for(int r = 0; r < (h / 2); ++r)
					{
						// Read row from top into temp

						pixels.get(tmpRow);

						// Move bottom into top

						System.arraycopy(pixels.array(), pixels.limit() - pixels.position(), pixels.array(),
								pixels.position() - tmpRow.length, tmpRow.length);

						// Write temp row to bottom

						System.arraycopy(tmpRow, 0, pixels.array(), pixels.limit() - pixels.position(),
								tmpRow.length);
					}

					// copyPixelsFromBuffer reads from the buffer's current position, which the get
					// calls have moved.
					pixels.rewind();

					// Create the bitmap

					screenshot = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

					// Copy the pixels into the bitmap

					screenshot.copyPixelsFromBuffer(pixels);

					// Save the screenshot in the background

					new SaveScreenshotTask(renderer.context, this.callback).execute(screenshot);
				}
				catch(Throwable ex)
				{
				}
			}

			// Capture a single screenshot

			renderer.removeCallback(this, false);
		}
	}

	/**
	 * Turns a screenshot result into a notification: tapping a success opens the image in a
	 * viewer, while a failure has no action.
	 */
	private static class ScreenshotNotifier implements ScreenshotCallback
	{
		// ------------------------------------------------------------------------
		// Public Methods
		// ------------------------------------------------------------------------

		// ----- ScreenshotCallback

		@Override
		public void onScreenshot(Context appContext, Uri imageUri)
		{
			// A null context comes from captureScreenshot when there is no renderer; in that case
			// nothing is shown.
			if(appContext != null)
			{
				NotificationCompat.Builder builder;

				// Was the screenshot successful?

				if(imageUri != null)
				{
					// Prepare the intent that is invoked if the user clicks the notification

					Intent intent = new Intent(Intent.ACTION_VIEW);
					// The wildcard image type lets any image viewer handle the intent.
					intent.setDataAndType(imageUri, "image/*");

					builder = new NotificationCompat.Builder(appContext,
							"com.nordafen.miwallpaper.flag").setContentTitle(appContext.getString(R.string.screenshotSuccessfulTitle))
									.setContentText(appContext.getString(R.string.screenshotSuccessfulContent))
									.setContentIntent(PendingIntent.getActivity(appContext, 0, intent, PendingIntent.FLAG_IMMUTABLE))
									.setSmallIcon(R.drawable.ic_notification).setAutoCancel(true);
				}
				else
				{
					builder = new NotificationCompat.Builder(appContext,
							"com.nordafen.miwallpaper.flag").setContentTitle(appContext.getString(R.string.screenshotFailedTitle))
									.setContentText(appContext.getString(R.string.screenshotFailedContent))
									.setSmallIcon(R.drawable.ic_notification);
				}

				// Display the notification

				NotificationManager nm = (NotificationManager)appContext
						.getSystemService(Context.NOTIFICATION_SERVICE);

				// Notification channels exist only from Android O on. Creating one with an id that
				// already exists does not add a duplicate.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				{
					NotificationChannel channel = new NotificationChannel(
							"com.nordafen.miwallpaper.flag",
							appContext.getString(R.string.notificationsChannelName),
							NotificationManager.IMPORTANCE_DEFAULT);

					nm.createNotificationChannel(channel);
				}

				// A fixed id, so each new screenshot notification replaces the previous one.
				nm.notify(1970, builder.build());
			}
		}
	}

	// -------------------------------------------------------------------------
	// Private Fields
	// -------------------------------------------------------------------------

	public final String wallpaperId;

	/**
	 * Set in attach and never cleared. Touch handling and screenshots check it for null before
	 * using it.
	 */
	private GLRenderer renderer;

	/**
	 * Null until createFlag and after releaseFlag. applySettings and the tap handler check for
	 * this.
	 */
	private FlagWallpaperRenderer flag;

	/**
	 * The physics scene stepped by update. Its timeStamp is the duration of one step in
	 * nanoseconds.
	 */
	private Inertia scene;

	/**
	 * The last applied snapshot, which applySettings compares new ones against. It is also read by
	 * the tap handler and by the physics step.
	 */
	private WallpaperSettings settings;

	private TextState textState = new TextState(this);

	private FlagImageState imageState = new FlagImageState(this);

	private FlagSettings prefsHolder = null;

	private SharedPreferences.OnSharedPreferenceChangeListener prefsListener = null;

	/**
	 * Simulated time in whole milliseconds, which drives the direction of the wind.
	 */
	private long elapsedTime = 0;

	private org.joml.Vector3f waveVector = new org.joml.Vector3f();

	/**
	 * applySettings overwrites this with the frame interval times timestepMultiplier.
	 */
	private long nextStepTime = intervalNanos;

	/**
	 * Nanoseconds left over from earlier frames that were too short for a physics step.
	 */
	private long carriedTime = 0;

	private GestureDetector gestureDetector;

	// -------------------------------------------------------------------------
	// Construction
	// -------------------------------------------------------------------------

	public FlagWallpaperEngine(Context appContext, String wallpaperId)
	{
		// The frame interval given to FrameTask is the same one used later for the scene and the
		// step threshold.
		super(AppUtils.getFrameIntervalNanos(appContext));

		this.wallpaperId = wallpaperId;

		// Track double taps

		gestureDetector = new GestureDetector(appContext, new GestureDetector.OnGestureListener()
		{
			@Override
			public boolean onDown(MotionEvent e)
			{
				return false;
			}

			@Override
			public void onShowPress(MotionEvent e)
			{

			}

			@Override
			public boolean onSingleTapUp(MotionEvent e)
			{
				return false;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
			{
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e)
			{

			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
			{
				return false;
			}
		});

		gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener()
		{
			// The system double-tap window, read once when the engine is built.
			final long doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();

			// ---- Fields

			long lastTapTime = -1;

			// ----- Methods

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e)
			{
				// Check for double taps

				boolean consumed = false;

				// lastTapTime is set only by onDoubleTap, so this branch needs an earlier double
				// tap.
				if(this.lastTapTime >= 0)
				{
					// Subtracting the timeout twice makes the window twice the timeout. Example
					// with 300 ms: a record at 1000 and a tap at 1500 give 200 < 300, a
					// screenshot; a tap at 1650 gives 350 and is not a double tap.
					if(((e.getEventTime() - this.lastTapTime) - this.doubleTapTimeout) < this.doubleTapTimeout)
					{
						// This was a double-tap

						if(settings.screenshotsEnabled)
						{
							captureScreenshot(new ScreenshotNotifier());
						}

						consumed = true;
					}

					// Reset in both cases, so each recorded double tap is checked only once.
					lastTapTime = -1;
				}

				// Handle taps that were not consumed as a double tap

				if(!consumed && (flag != null) && (renderer != null) && (settings != null))
				{
					// Bit 2 of overlayBehavior lets taps show the text.
					boolean showText = (settings.overlayBehavior & 2) != 0;

					if(!consumed && ((settings.imageBehavior & 1) != 0))
					{
						// The image changes only when the text is disabled, or when both fades are
						// idle and the text either cannot be shown by a tap or the overlay is
						// already animating; otherwise the tap falls through to showing the text.
						if((settings.overlayDurationMs == 0)
								|| ((flag.isTextureIdle() && flag.isOverlayIdle())
									&& ((!showText) || flag.isOverlayAnimating())))
						{
							// Refresh the image

							imageState.refresh();
							consumed = true;
						}
					}

					// Reached when image refresh is off or was refused above.
					if(!consumed && showText)
					{
						// Show the text

						textState.setVisible(true);
					}
				}

				// Always false, so the tap is never reported as consumed.
				return false;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e)
			{
				// Record this tap

				this.lastTapTime = e.getEventTime();
				// Only the time is recorded; the decision is made in a later onSingleTapConfirmed.
				return false;
			}

			@Override
			public boolean onDoubleTapEvent(MotionEvent e)
			{
				return false;
			}
		});
	}

	// -------------------------------------------------------------------------
	// Private Methods
	// -------------------------------------------------------------------------

	private int toggleIndex(int fallback, GLTexture currentTexture)
	{
		// Alternates between fallback and fallback + 1. Example with a fallback of 1: a current
		// unit of 1 gives 1 + (1 % 2) = 2, and a unit of 2 gives 1 + 0 = 1.
		if(currentTexture != null)
		{
			return fallback + ((currentTexture.getUnit() - fallback + 1) % 2);
		}

		return fallback;
	}

	private void applyRotation(WallpaperSettings settings)
	{
		// Apply flag rotation parameter

		this.flag.setRotation(this.renderer, settings.rotation);
	}

	/**
	 * One value is used for all three colour channels of each term, so the light is always grey or
	 * white.
	 */
	private void applyLighting(WallpaperSettings settings)
	{
		// Set light parameters

		this.flag.setLight(this.renderer, settings.light0Ambient, settings.light0Ambient, settings.light0Ambient,
				settings.light0Diffuse, settings.light0Diffuse, settings.light0Diffuse, settings.light0Specular,
				settings.light0Specular, settings.light0Specular);
	}

	private void applyNormalMap(WallpaperSettings settings)
	{
		// Apply normal map parameters

		this.flag.updateNormalMap(this.renderer, settings.normalMapStrength);
		// The normal map's strength and its scale are sent as two separate calls.
		this.flag.setStretch(this.renderer, settings.normalMapScaleX, settings.normalMapScaleY);
	}

	/**
	 * Needs this.renderer to be set already. It builds the flag and the scene, adds the stage, and
	 * then forces a full applySettings.
	 */
	private void createFlag(WallpaperSettings settings)
	{
		// Construct the flag renderer

		this.flag = new FlagWallpaperRenderer(settings.mode, 0.1f * settings.gridSize * settings.gridSize, -125.0f,
				-125.0f, 125.0f, 125.0f, settings.gridSize, settings.gridSize, settings.gridSize, settings.gridSize);

		// Prepare the scene

		this.scene = new Inertia(new Simulation.Updater[] { flag }, 0.99999f,
				AppUtils.getFrameIntervalNanos(this.renderer.context));

		// Build the initial material

		this.flag.currentTexture.setBlendFactor(0);
		// Starting blend factors set before the first texture and text are given to the flag
		// through its fading setters.
		this.flag.previousTexture.setBlendFactor(1);
		this.flag.overlayTexture.setBlendFactor(0);

		// Added before applySettings, so the texture and normal map settings that follow target a
		// flag already attached to the renderer.
		this.renderer.addStage(this.flag);

		// all = true forces every branch and passes createNew to both state helpers, so they
		// rebuild from their sentinels.
		applySettings(settings, true);
	}

	private void releaseFlag()
	{
		// Release the flag stage

		if(this.flag != null)
		{
			if(this.renderer != null)
			{
				// The stage is removed only when a renderer exists, but the references are cleared
				// either way.
				this.renderer.removeStage(this.flag);
			}

			this.flag = null;
		}

		this.scene = null;
	}

	// -------------------------------------------------------------------------
	// Public Methods
	// -------------------------------------------------------------------------

	@Override
	public void release()
	{
		// Undoes what attach set up: the render callback, the preference listener, and the flag
		// with its scene.
		super.release();

		if(this.renderer != null)
		{
			this.renderer.removeCallback(this, true);
		}

		if(this.prefsHolder != null)
		{
			// Unregistered so later preference changes no longer call applySettings on a released
			// engine.
			prefsHolder.getPrefs().unregisterOnSharedPreferenceChangeListener(prefsListener);

			prefsListener = null;
			prefsHolder = null;
		}

		releaseFlag();
	}

	@Override
	public void onTouch(MotionEvent event)
	{
		gestureDetector.onTouchEvent(event);
	}

	/**
	 * With all false, each group is applied only when a field it depends on differs from the
	 * stored snapshot. It is synchronized against update, so physics steps never see half-applied
	 * settings.
	 */
	public synchronized void applySettings(WallpaperSettings settings, boolean all)
	{
		if(this.flag != null)
		{
			// Apply mesh parameters

			if(all || (this.settings == null) || (settings.mode != this.settings.mode)
					|| (settings.gridSize != this.settings.gridSize) || (settings.mass != this.settings.mass))
			{
				// Example: mass 0.1 and gridSize 20 give a total of 0.1 * 400 = 40. createFlag's
				// 0.1 factor is replaced here, because the first call always runs this branch.
				this.flag.configure(settings.mode, settings.mass * settings.gridSize * settings.gridSize, -125.0f,
						-125.0f, 125.0f, 125.0f, settings.gridSize, settings.gridSize, settings.gridSize,
						settings.gridSize);
			}

			// Apply flag material

			if(all || (this.settings == null) || (settings.normalMapId != this.settings.normalMapId))
			{
				// A new texture is created for each normal map change, on unit 0 with repeat
				// wrapping.
				this.flag.setNormalMap(this.renderer, new ResourceTexture(0, settings.normalMapId,
						GLES20.GL_REPEAT));
			}

			if(all || (this.settings == null) || (settings.rotation != this.settings.rotation))
			{
				applyRotation(settings);
			}

			if(all || (this.settings == null) || (settings.light0Ambient != this.settings.light0Ambient)
					|| (settings.light0Diffuse != this.settings.light0Diffuse)
					|| (settings.light0Specular != this.settings.light0Specular))
			{
				applyLighting(settings);
			}

			if(all || (this.settings == null) || (settings.normalMapStrength != this.settings.normalMapStrength)
					|| (settings.normalMapScaleX != this.settings.normalMapScaleX)
					|| (settings.normalMapScaleY != this.settings.normalMapScaleY))
			{
				applyNormalMap(settings);
			}

			// Activate the text texture if needed

			this.textState.apply(this.renderer, settings, all);

			// Update the image update texture

			this.imageState.apply(this.renderer, settings, all);
		}

		// Did the resolution change?

		if(this.renderer != null)
		{
			if(all || (this.settings == null)
					|| (settings.timestepMultiplier != this.settings.timestepMultiplier)
					|| (settings.resampleFactor != this.settings.resampleFactor))
			{
				// Both this change and the step threshold below follow the resampling and timestep
				// settings.
				if(settings.resampleFactor != 1)
				{
					this.renderer.setFboScale(settings.resampleFactor);
				}
				else
				{
					this.renderer.setFboScale(0.0f);
				}
			}
		}

		// Save all new settings

		this.settings = settings;

		// Apply the new settings

		this.nextStepTime = intervalNanos * this.settings.timestepMultiplier;
	}

	/**
	 * With no renderer, the callback is told at once with a null context and a null Uri, and
	 * ScreenshotNotifier then shows nothing.
	 */
	public void captureScreenshot(ScreenshotCallback callback)
	{
		// Is the renderer ready?

		if(this.renderer != null)
		{
			// Add the callback for capturing the screen

			this.renderer.addCallback(new ScreenshotCapture(callback), false);
		}
		else
		{
			// Capture fails straightaway

			callback.onScreenshot(null, null);
		}
	}

	// ----- RenderCallback

	@Override
	public void onRender(GLRenderer renderer)
	{
		// Update the render state

		this.imageState.update(renderer);
		// Both helpers run every frame on the renderer's thread, first the image and then the
		// text, each under the engine lock.
		this.textState.update(renderer);
	}

	/**
	 * Pausing freezes both the slideshow timer and the text's hide timer, and keeps the overlay on
	 * screen.
	 */
	public void setPaused(boolean paused)
	{
		this.imageState.setPaused(paused);
		this.textState.setPaused(paused);
	}

	// ----- Frame Task

	@Override
	public void attach(GLRenderer renderer, boolean start, SteppedThreadBase handler)
	{
		// Remember the renderer object

		this.renderer = renderer;
		// The renderer must be stored first, because createFlag uses its context and adds the
		// stage to it.
		this.renderer.addCallback(this, true);

		// Request preferences for this wallpaper type

		Context context = renderer.context;

		// Holds the preferences for this wallpaper id.
		this.prefsHolder = new FlagSettings(context, this.wallpaperId);
		this.prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener()
		{
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
			{
				// Any key change rebuilds the whole snapshot; applySettings with all false then
				// changes only what differs.
				applySettings(WallpaperSettings.fromSettings(FlagWallpaperEngine.this.prefsHolder), false);
			}
		};

		this.prefsHolder.getPrefs().registerOnSharedPreferenceChangeListener(this.prefsListener);

		// Create the flag renderer

		createFlag(WallpaperSettings.fromSettings(this.prefsHolder));

		// Main task

		super.attach(renderer, start, handler);
	}

	@Override
	public void setActive(boolean active)
	{
		// The carried time is dropped, so time built up before a pause is not replayed as a burst
		// of steps.
		super.setActive(active);

		this.carriedTime = 0;
	}

	@Override
	protected synchronized boolean update(long time, long timeDelta)
	{
		// Did enough time pass to step the simulation?

		boolean modified = false;

		// Time left from earlier frames is added to this frame's delta before the threshold is
		// checked.
		long frameAggregatedDelta = this.carriedTime + timeDelta;

		int stepCount = 0;

		// nextStepTime is the frame interval times timestepMultiplier. With a 16,666,667 ns
		// interval and multiplier 2, no step runs until more than 33,333,334 ns have built up;
		// meanwhile the total is carried in carriedTime.
		if(frameAggregatedDelta > this.nextStepTime)
		{
			// The loop runs at most 2 * timestepMultiplier + 1 steps; with a multiplier of 1 that
			// is three steps per frame.
			do
			{
				// Keep the remaining time for the next frame if it is too short for a step

				if(frameAggregatedDelta <= this.scene.timeStamp)
				{
					// A remainder no longer than one step is kept for the next frame. Example: 2.5
					// step lengths above the threshold run two steps and carry half a step.
					this.carriedTime = frameAggregatedDelta;

					modified = (stepCount > 0) || modified;
					return modified;
				}

				// Compute wind vector

				float windStrength = this.settings.windStrengthMin + (float)(Math.random()
						* (this.settings.windStrengthMax - this.settings.windStrengthMin));

				// Nanoseconds become whole milliseconds with the fraction dropped, so a step of
				// 16,666,667 ns adds 16 ms.
				this.elapsedTime += this.scene.timeStamp / 1000 / 1000;

				// The three components vary with periods of about 12.6, 18.8 and 31.4 seconds of
				// simulated time, so the wind direction drifts smoothly without repeating quickly.
				this.waveVector.set((float)Math.sin(this.elapsedTime / 2000.0f), (float)Math.cos(this.elapsedTime / 3000.0f),
						(float)Math.sin(this.elapsedTime / 5000.0f));

				// Normalizing keeps only the direction; how strong the wind is comes from
				// windStrength and the scales.
				this.waveVector.normalize();

				// Apply gravity and wind simulation

				this.flag.applyForce(
						this.waveVector.x * windStrength * this.settings.windScaleX,
						this.waveVector.y * windStrength * this.settings.windScaleY,
						this.waveVector.z * windStrength * this.settings.windScaleZ);

				// Simulate

				this.scene.step(this.scene.timeStamp);

				// Step...

				++stepCount;

				// Each step uses up exactly one timeStamp of the aggregate.
				frameAggregatedDelta -= this.scene.timeStamp;
			}
			while(stepCount <= (2 * this.settings.timestepMultiplier));

			// Too many steps: drop the remaining time

			frameAggregatedDelta = 0;
		}

		// The frame counts as changed only when at least one physics step ran.
		modified = (stepCount > 0) || modified;

		// Either the remainder below the threshold or the 0 left after hitting the step cap.
		this.carriedTime = frameAggregatedDelta;

		return modified;
	}
}
