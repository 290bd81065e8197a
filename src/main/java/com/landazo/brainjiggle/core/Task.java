/*
 * Builds a Task from an XML string by walking pull-parser events and filling fields from the name,
 * production, hint, format, answer and img elements. A parse or read error is logged and ends the
 * walk, so the task keeps whatever was read before it. Afterwards a missing format falls back to
 * an empty ExpressionFormat, which is handed the answer text (null if absent). The path is then
 * stored, and getAvatar later uses it as the asset folder for the image.
 */
package com.landazo.brainjiggle.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.Xml;

import com.landazo.brainjiggle.R;
import com.landazo.brainjiggle.formats.ChoiceFormat;
import com.landazo.brainjiggle.formats.ExpressionFormat;
import com.landazo.brainjiggle.formats.NumberFormat;
import com.landazo.brainjiggle.formats.OrderFormat;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Task
{
	public String name;
	public String path;
	private String imagePath = null;
	public String production;
	protected String answer = null;
	public Format format = null;	
	public String hint = null;	

	public static Task loadFromXml(String path, String content)
	{		
		Task task = new Task();
		InputStream stream = new ByteArrayInputStream(content.getBytes());
		XmlPullParser parser = Xml.newPullParser();
		try
		{
			parser.setInput(stream, null);
		}
		catch (XmlPullParserException e)
		{
			Log.e("BRAINJIGGLE", e.getMessage());
		}		
		try
		{					
			// Only start tags are checked; nextText moves the parser onto the element's end tag,
			// and the next() at the bottom steps past it.
			while(parser.getEventType() != XmlPullParser.END_DOCUMENT)
			{
				if(parser.getEventType() == XmlPullParser.START_TAG)
				{
					if(parser.getName().equals("name"))
						task.name = parser.nextText();	
					else
					if(parser.getName().equals("production"))
						task.production = Utils.formatText(parser.nextText());
					else
					if(parser.getName().equals("hint"))
						task.hint = parser.nextText().trim();
					else
					if(parser.getName().equals("format"))
					{
						String type = parser.getAttributeValue(null, "type");
						// A missing type attribute means expression; an unknown type leaves format
						// null until the fallback below.
						if(type == null || type.equals("expression"))
							task.format = new ExpressionFormat(parser.nextText());
						else
						if(type.equals("choice"))
							task.format = ChoiceFormat.parse(parser, "format", path);
						else
						if(type.equals("number"))
							task.format = new NumberFormat(parser.nextText());
						else
						if(type.equals("order"))
							task.format = OrderFormat.parse(parser, "format", path);
					}
					else
					if(parser.getName().equals("answer"))
						task.answer = parser.nextText();
					else
					if(parser.getName().equals("img"))
						task.imagePath = parser.nextText();
				}					
				parser.next();
			}			
		}
		catch (XmlPullParserException e)
		{
			Log.e("BRAINJIGGLE", e.getMessage());
		}
		catch (IOException e)
		{
			Log.e("BRAINJIGGLE", e.getMessage());
		}			
		if(task.format == null)
			task.format = new ExpressionFormat("");
		task.format.parseCorrectAnswer(task.answer);
		task.path = path;
		return task;
	}
	
	public Drawable getAvatar(Context context)
	{
		if(imagePath != null) {
			try {
				// The image name is resolved under the task's path, e.g. a path of tasks/3 and an
				// img of cat.png read tasks/3/cat.png; a read failure falls through to the
				// placeholder.
				return new BitmapDrawable(Utils.readImageFromAssets(context, path+"/"+imagePath));
			} catch(IOException e) { }
		}
		return context.getResources().getDrawable(R.drawable.no_image);
	}
	
	public boolean hasHint()
	{
		return hint != null && hint.length() > 0;
	}
}
