/*
 * Parses one advice article from an XML string into an Advice holding a title, a body and an image
 * name. It walks pull-parser events until the end of the document and fills a field for each
 * title, body or img start tag; body and img text pass through Utils.formatText. Parse and read
 * errors are only logged, so the caller still gets an Advice with the fields filled so far and the
 * rest null.
 */
package com.landazo.brainjiggle.data;

import android.util.Log;
import android.util.Xml;

import com.landazo.brainjiggle.core.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Класс для хранения обучающей статьи
 *
 */
public class Advice {
	/**
	 * Заголовок
	 */
	public String title;
	
	/**
	 * Текст
	 */
	public String body;
	
	/**
	 * Имя файла с картинкой
	 */
	public String img;
	
	/**
	 * Загружает статью в формате xml
	 * 
	 * @param xml данные в виде строки в кодировке UTF-8
	 * 
	 * @return итоговый объект {@link Advice}
	 */
	public static Advice loadFromXml(String xml) {
		Advice t = new Advice();
		InputStream xmlDataStream = new ByteArrayInputStream(xml.getBytes());
		XmlPullParser xmlParser = Xml.newPullParser();
		
		try {
			xmlParser.setInput(xmlDataStream, null);
		} catch (XmlPullParserException e) {
			Log.e("BRAINJIGGLE", e.getMessage());
		}
	
		try {
			while (xmlParser.getEventType()!= XmlPullParser.END_DOCUMENT) {
				if (xmlParser.getEventType() == XmlPullParser.START_TAG) {
					if (xmlParser.getName().equals("title")) {
						// nextText leaves the parser on the matching end tag, so the next() call
						// below moves past it to the following event.
						t.title = xmlParser.nextText();
					} else
						if (xmlParser.getName().equals("body")) {
							t.body = Utils.formatText(xmlParser.nextText());
						} else
							if (xmlParser.getName().equals("img")) {
								t.img = Utils.formatText(xmlParser.nextText());
							}
				}
				xmlParser.next();
			}
		} catch (XmlPullParserException e) {
			Log.e("BRAINJIGGLE", e.getMessage());
		} catch (IOException e) {
			Log.e("BRAINJIGGLE", e.getMessage());
		}
		
		return t;
	}
}
