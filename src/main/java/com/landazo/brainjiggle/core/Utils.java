/*
 * Static helpers for the app's assets, display and language. init must run first: it sets the
 * language suffix from the lang preference, falling back to the system language, and loads the
 * shared typeface. Images read from assets are rescaled for screen density through resize, and the
 * two text formatters turn raw text into indented paragraphs.
 */
package com.landazo.brainjiggle.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.landazo.brainjiggle.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class Utils
{	
	private static Typeface font;
	private static String langSuffix;
		
	public static void init(Context context)
	{
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		String currentLocale = context.getResources().getConfiguration().locale.getLanguage();
		langSuffix = sharedPref.getString("lang", currentLocale);		
		getTypeface(context);
	}
		
	
	public static String readTextFromAssets(AssetManager am, String path) throws IOException
	{
		InputStream is = am.open(path);
		ByteArrayOutputStream bos  = new ByteArrayOutputStream();
		int b;
		 // Bytes are collected one at a time and decoded with the platform default charset.
		 while((b = is.read()) != -1) {
		   bos.write(b);
		 }
		is.close();
		return bos.toString();
	}	

	public static Bitmap readImageFromAssets(Context context, String path) throws IOException
	{
		AssetManager am = context.getAssets();
		BufferedInputStream bis = new BufferedInputStream(am.open(path));
		Bitmap bm = BitmapFactory.decodeStream(bis);
		bis.close();
		// images are scaled relative to a display density of 1.5
		float scale = getDisplayMetrics(context).density/1.5f;
		if(scale != 1.0f) {
			Bitmap tmp = bm;
			// E.g. density 3.0 gives scale 2, so a 100x60 image becomes 200x120; the unscaled
			// bitmap is recycled once it has been redrawn.
			bm = resize(new BitmapDrawable(bm), Math.round(tmp.getWidth()*scale), Math.round(tmp.getHeight()*scale));
			tmp.recycle();
		}							
		return bm;
   	}
	
	public static DisplayMetrics getDisplayMetrics(Context context)
	{
		DisplayMetrics dp = new DisplayMetrics();
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE); 
		wm.getDefaultDisplay().getMetrics(dp);
		return dp;			
	}	
	
	public static Bitmap resize(Drawable drawable, int newWidth, int newHeight)
	{
	    Bitmap bmp = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(bmp);
	    drawable.setBounds(0, 0, newWidth, newHeight);
	    drawable.setFilterBitmap(true);
	    drawable.draw(canvas);
	    return bmp;
	}
	
	/**
	 * Unlike resize, the drawable keeps its intrinsic size, so the part outside newWidth by
	 * newHeight is cut off and any uncovered area stays transparent.
	 */
	public static Bitmap clip(Drawable drawable, int newWidth, int newHeight)
	{
	    Bitmap bmp = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(bmp);
	    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
	    drawable.draw(canvas);
	    return bmp;
	}	
	
	
	public static boolean checkLocaleChange(Context context)
	{		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		
		String currentLocale = context.getResources().getConfiguration().locale.getLanguage();
		String lang = sharedPref.getString("lang", currentLocale);		
		// True only when the stored language differs from the current one and has just been
		// applied.
		if(!lang.equals(currentLocale)) {
			changeLocale(context.getResources(), lang);
			return true;
		}
		else
			return false;
	}
	
	public static void changeLocale(Resources res, String lang)
	{	
	   DisplayMetrics dm = res.getDisplayMetrics();
	   Configuration conf = res.getConfiguration();
	   conf.locale = new Locale(lang.toLowerCase()); 
	   res.updateConfiguration(conf, dm);
	   res.getConfiguration();
	   // The suffix keeps the given case, while the Locale gets the lowercased code.
	   langSuffix = lang;
	}
	
	public static String getLangSuffix(Context context)
	{
		// Null until init or changeLocale has run; the context is not used.
		return langSuffix;
	}	
	
	public static Typeface getTypeface(Context context)
	{
		if(font == null)
			font = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.font));
		return font;
	}	
	
	public static String formatText(String text) {
		// Strips trailing whitespace, indents the first line by two spaces and turns each newline
		// run, with the whitespace after it, into a blank line plus indent; e.g. "Hello\n  world
		// \n" becomes "  Hello\n\n  world".
		return text.replaceAll("\\n*\\s+\\n*$", "").replaceAll("^\\s*", "  ").replaceAll("\\n+\\s*", "\n\n  ");
	}
	
	public static String formatHintText(String text) {
		// Unlike formatText, all leading and trailing whitespace is removed before the first line
		// is indented.
		text = text.replaceAll("(^\\n+|\\n+$)", "");
		text = text.replaceAll("(^\\s+|\\s+$)", "");
		return text.replaceAll("^", "  ").replaceAll("\\n+\\s*", "\n\n  ");		
	}
}
