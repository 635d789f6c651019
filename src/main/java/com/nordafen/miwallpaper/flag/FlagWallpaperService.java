/*
 * Supplies the scene for each wallpaper engine: a new FlagWallpaperEngine with null where the
 * settings preview passes "edit".
 */
package com.nordafen.miwallpaper.flag;

import android.service.wallpaper.WallpaperService;

import com.nordafen.opengl.FrameTask;
import com.nordafen.opengl.utils.GLWallpaperService;

public class FlagWallpaperService extends GLWallpaperService {
	@Override
	public FrameTask createScene(WallpaperService.Engine engine) {
		return new FlagWallpaperEngine(this,null);
	}
}
