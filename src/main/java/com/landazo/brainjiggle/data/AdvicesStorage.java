package com.landazo.brainjiggle.data;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.landazo.brainjiggle.R;
import com.landazo.brainjiggle.core.Utils;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Класс для хранения и загрузки всех статей 
 *
 */
public class AdvicesStorage {
	/**
	 * Assets folder of the articles for the current language suffix, for example "advices/en".
	 */
	public final String path;
	
	/**
	 * Путь в assets к картинкам
	 */
	public final String imgPath;
	
	/**
	 * Список со всеми статьями 
	 */
	public ArrayList<Advice> advices = new ArrayList<Advice>();
	
	/**
	 * Конструктор. При создании происходит основное чтение статей в объекте {@link Advice}
	 * 
	 * @param context контекст 
	 */
	public AdvicesStorage(Context context) {
		String advFolder = context.getString(R.string.advices_folder);
		path = advFolder + "/" + context.getString(R.string.lang_suffix);
		imgPath = advFolder + "/img";
		
		AssetManager am = context.getAssets();
		
		try {
			// Each file listed under this language folder becomes one Advice, in the order that
			// list returns them.
			String[] advlist = am.list(path);
			
			for (String advicefile : advlist) {
				Advice adv = Advice.loadFromXml(Utils.readTextFromAssets(am, path + "/" + advicefile));
				advices.add(adv);
			}
			
		} catch (IOException e) {
			// A failed listing or read leaves the advices read so far and does not abort
			// construction.
			Log.e("BRAINJIGGLE","Can't read advices: " + e.getMessage());
		}
	}
}
