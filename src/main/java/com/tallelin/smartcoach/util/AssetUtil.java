package com.tallelin.smartcoach.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;

import com.tallelin.smartcoach.R;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class AssetUtil {

	/**
	 * Keyed by sport id and file name, so each sport keeps its own bitmap for the same file name.
	 */
	static HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>(7);
	/**
	 * Keyed only by the tile file name, so all sports that use the same tile share one drawable.
	 */
	static HashMap<String, BitmapDrawable> bitmapDrawableCache = new HashMap<String, BitmapDrawable>(1);
	
	private static Bitmap getAsset(int sportId, Context context, String asset) {
		// For sport 3 and field_ball.png the key is 3/field_ball.png and the asset path is
		// sport/3/field_ball.png.
		String key = sportId + "/" + asset;
		Bitmap cached = bitmapCache.get(key);
		// Only a miss loads; a null stored after a failed decode also reads back as a miss, so it
		// is tried again on the next call.
		if (cached == null) {
			AssetManager assetManager = context.getResources().getAssets();
			try (InputStream istr = assetManager.open("sport/"+sportId+"/"+asset)) {
			    
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPurgeable = true; 
				options.inInputShareable = true;
				cached = BitmapFactory.decodeStream(istr, null, options);
				bitmapCache.put(key, cached);
			} catch (IOException e) {
				cached = null;
				e.printStackTrace();
			}
		}
		return cached;
	}


	// Returns a diagnostic description of the asset's file descriptor, or null if it cannot be opened
	public static String getAssetPath(int sportId, Context context, String asset) {
		String s = null;
		try {
		    AssetManager assetManager = context.getResources().getAssets();
			// openFd throws IOException for assets stored compressed in the package, which ends
			// here as a null result.
			AssetFileDescriptor afd = assetManager.openFd("sport/"+sportId+"/"+asset);
		    FileInputStream istr = afd.createInputStream();
		    
			s = afd.toString() + " valid: " + afd.getParcelFileDescriptor().getFileDescriptor().valid() + " available " + istr.available() + " chann size " + istr.getChannel().size();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return s;
	}
	

	public static Bitmap getFieldCenter(int sportId, Context context) {
		Bitmap bp = getAsset(sportId, context,"field_center.png");
		if (bp == null) {
			// The fallback resource is decoded again on every miss and is never cached; each
			// getter below repeats this pattern.
			bp = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_ass_field_center);
		}
		
		return bp;		
	}
	
	public static Bitmap getBall(int sportId, Context context) {
		Bitmap bp = getAsset(sportId, context,"field_ball.png");
		if (bp == null) {
			bp = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_ass_field_ball);
		}
		
		return bp;		
	}

	public static Bitmap getGoalBig(int sportId, Context context) {
		Bitmap bp = getAsset(sportId, context,"goal_big.png");
		if (bp == null) {
			bp = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_ass_goal_big);
		}
		
		return bp;		
	}
	
	public static Bitmap getFieldThumb(int sportId, Context context) {
		Bitmap bp = getAsset(sportId, context,"field_thumb.png");
		if (bp == null) {
			bp = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_ass_field_thumb);
		}
		
		return bp;		
	}
	
	public static Bitmap getGoalThumb(int sportId, Context context) {
		Bitmap bp = getAsset(sportId, context,"goal_thumb.png");
		if (bp == null) {
			bp = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_ass_goal_thumb);
		}
		
		return bp;		
	}
		
	public static Bitmap getFieldHeatMapSmall(int sportId, Context context) {
		Bitmap bp = getAsset(sportId, context,"field_heat_map.png");
		if (bp == null) {
			bp = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_ass_field_heat_map);
		}
		
		return bp;		
	}
	
	public static Bitmap getSlide(int sportId, Context context) {
		Bitmap bp = getAsset(sportId, context,"slide.png");
		if (bp == null) {
			bp = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_ass_slide);
		}
		
		return bp;		
	}

	
	public static BitmapDrawable getBackground(int sportId, Context context) {
		String asset = "";
		// Sports 1, 2, 4 and 5 use the wood tile and sport 3 the grass tile; any other id leaves
		// no file name chosen.
		if (sportId == 1) {
			asset = "wood_tile_repeat.png";
		}
		if (sportId == 2) {
			asset = "wood_tile_repeat.png";
		}
		if (sportId == 3) {
			asset = "grass_tile_repeat.png";
		}
		if (sportId == 4) {
			asset = "wood_tile_repeat.png";
		}
		if (sportId == 5) {
			asset = "wood_tile_repeat.png";
		}
		
		BitmapDrawable cached = bitmapDrawableCache.get(asset);
		if (cached == null) {
			AssetManager assetManager = context.getResources().getAssets();
			try (InputStream istr = assetManager.open("sport/"+asset)) {
			    				
				Bitmap bp = BitmapFactory.decodeStream(istr);
				
				BitmapDrawable bmD = new BitmapDrawable(context.getResources(), bp);
				// Repeat tiling on both axes makes the small tile fill whatever bounds the
				// drawable is given.
				bmD.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				cached = bmD;
				bitmapDrawableCache.put(asset, cached);
			} catch (IOException e) {
				cached = null;
				e.printStackTrace();
			}
		} 
		
		return cached;
	}
	
	/**
	 * Picks the tile the same way as getBackground, but builds a new drawable on every call and
	 * never touches the cache, so no other caller holds the returned instance.
	 */
	public static BitmapDrawable getBackgroundNoCache(int sportId, Context context) {
		String asset = "";
		if (sportId == 1) {
			asset = "wood_tile_repeat.png";
		}
		if (sportId == 2) {
			asset = "wood_tile_repeat.png";
		}
		if (sportId == 3) {
			asset = "grass_tile_repeat.png";
		}
		if (sportId == 4) {
			asset = "wood_tile_repeat.png";
		}
		if (sportId == 5) {
			asset = "wood_tile_repeat.png";
		}
		
		BitmapDrawable cached = null;
	
		AssetManager assetManager = context.getResources().getAssets();
		try (InputStream istr = assetManager.open("sport/"+asset)) {
		    				
			Bitmap bp = BitmapFactory.decodeStream(istr);
			
			BitmapDrawable bmD = new BitmapDrawable(context.getResources(), bp);
			bmD.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			cached = bmD;
		} catch (IOException e) {
			cached = null;
			e.printStackTrace();
		}
		 
		return cached;
	}
	
	public static void clearCache() {
		// New maps replace the old ones, so later calls decode again; the old bitmaps are dropped,
		// not recycled.
		bitmapCache = new HashMap<String, Bitmap>(7);
		bitmapDrawableCache = new HashMap<String, BitmapDrawable>(1);
	}
}
