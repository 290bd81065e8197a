/*
 * Builds the on-screen grid of a choice's variants. parse reads a table element and its nested
 * variant tags from XML into row sizes, a default row size, an orientation and per-variant
 * offsets. load later turns that setup into nested LinearLayouts: the outer container runs in the
 * chosen orientation and the inner lines run across it. Each variant view gets a click listener
 * that reports its position back to the ChoiceFormat. getView returns null until load has run.
 */
package com.landazo.brainjiggle.formats.layouts;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.landazo.brainjiggle.R;
import com.landazo.brainjiggle.formats.ChoiceFormat;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Table implements Layout {
	/**
	 * Forwards a click to format.onItemClick with the variant's position in format.variants, not
	 * its id.
	 */
	public static class VariantClickListener implements View.OnClickListener{
		ChoiceFormat format;
		int index;
		
		@Override
		public void onClick(View v) {
			format.onItemClick(index);
		}

		public VariantClickListener(ChoiceFormat format, int index) {
			this.format = format;
			this.index = index;		
		}
	}
	
	public static final String TAG_NAME = "table";
	//values like "2,3,4"
	private final LinkedList<Integer> rows = new LinkedList<Integer>();
	/**
	 * Items per line once the rows list runs out; parse keeps 2 unless a positive default is
	 * given.
	 */
	private int defaultColums = 2; 
	private int orientation = LinearLayout.VERTICAL;
	
	/**
	 * Outer container built by load; the finished lines are its children, so its child count
	 * equals the number of lines added so far.
	 */
	LinearLayout view;
	
	private static class VariantLayout {
		public static final String TAG_NAME = "variant";
		public int left = 0;
		public int top = 0;
	}
	/**
	 * Offsets keyed by the variant id read from XML, and looked up by each variant's id in load.
	 */
	Map<Integer, VariantLayout> variantsLayouts = new HashMap<Integer, VariantLayout>();  
	
	/**
	 * Reads events until the closing table tag, calling parser.next at the end of each pass, so
	 * the parser should sit on or before the opening table tag. A malformed number throws
	 * NumberFormatException, and so does a variant tag with no id, since parseInt then gets null.
	 */
	public static Table parse(XmlPullParser parser, String tag) 
			throws XmlPullParserException, IOException {		
		Table table = new Table();
		
		while (!(parser.getEventType() == XmlPullParser.END_TAG
			&& parser.getName().equals(TAG_NAME))) {
			if (parser.getEventType() == XmlPullParser.START_TAG) {				
				if (parser.getName().equals(TAG_NAME)) {
					String rowVals = parser.getAttributeValue(null, "rows");
					if (rowVals != null) {
						String[] rowValsArr = rowVals.split(",");
						for (int i = 0; i < rowValsArr.length; i++) {
							table.rows.add(Integer.parseInt(rowValsArr[i]));
						}
					}
					
					String def = parser.getAttributeValue(null, "default");					
					if (def != null) {
						int defaultColums = Integer.parseInt(def);
						if (defaultColums > 0)
							table.defaultColums = defaultColums; 	
					}
					
					String orientation = parser.getAttributeValue(null, "orientation");
					if (orientation != null) {
						// Accepts h or horizontal and v or vertical; any other value is logged and
						// the orientation stays as it was.
						if (orientation.equals("h") || orientation.equals("horizontal")) 
							table.orientation = LinearLayout.HORIZONTAL;							
						else if (orientation.equals("v") || orientation.equals("vertical")) 
							table.orientation = LinearLayout.VERTICAL;							
						else 
							android.util.Log.e("BRAINGJIGGLE", "Error while parse orientation:" + orientation);
					}
				}
				else if (parser.getName().equals(VariantLayout.TAG_NAME)) {
					VariantLayout vl = new VariantLayout();
					int id = Integer.parseInt(parser.getAttributeValue(null, "id"));
					
					String top = parser.getAttributeValue(null, "top");
					if (top != null) {
						vl.top = Integer.parseInt(top);
					}
					
					String left = parser.getAttributeValue(null, "left");
					if (left != null) {
						vl.left = Integer.parseInt(left);
					}
					
					table.variantsLayouts.put(id, vl);
				}
			}
			parser.next();
		}
		return table;
	}

	@Override
	public void load(ChoiceFormat format, Context context) {
	    LayoutInflater inflater = (LayoutInflater) context.
	    		getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    
		view = (LinearLayout)inflater.inflate(R.layout.choice_table_layout, null);
		view.setOrientation(orientation);
		
		LinearLayout ll = getNewLinearLayout(context);
		
		// The first line's size comes from rows[0], or else the default. Example: rows 2,3 with
		// default 2 and six variants gives lines of 2, 3 and 1, and the last line is added after
		// the loop.
		int colCount;
		if (rows.size() > 0) 
			colCount = rows.get(0);
		else 
			colCount = defaultColums;
		
		int i;
		for (i = 0; i < format.variants.size(); i++) { 
			// This local view hides the field, which is why the container is written this.view
			// below.
			View view = format.variants.get(i).getView(context);
			
			//event
			view.setOnClickListener(new VariantClickListener(format, i));
			
			if (variantsLayouts.containsKey(format.variants.get(i).id)) {
				VariantLayout vl = variantsLayouts.get(format.variants.get(i).id);
				// A configured variant gets margins left, top, 0, -top, so the negative bottom
				// margin cancels the top one and the item moves down without growing its line.
				// Every other variant gets 10 on each side.
				ll.addView(view, getLayoutParams(vl.left, vl.top, 0, -vl.top));
			}
			else 
				ll.addView(view, getLayoutParams(10, 10, 10, 10));
			

			// Once a line is added, the container's child count is the index of the next line, so
			// rows[childCount] sizes that line while the list still has an entry; otherwise the
			// default applies.
			if (ll.getChildCount() >= colCount) {
				//starts a new row
				
				this.view.addView(ll);
				
				//create new linear layout for the next row
				ll = getNewLinearLayout(context);
				
				//redefine how much elements in next row
				if (rows.size() > this.view.getChildCount()) 
					colCount = rows.get(this.view.getChildCount());
				else 
					colCount = defaultColums;
			}
		}
		
		//there some at the last row
		if (ll.getChildCount() > 0)
			this.view.addView(ll);
	}
	
	/**
	 * Inflates a fresh inner line that runs across the outer direction: horizontal when the
	 * container is vertical, vertical otherwise.
	 */
	protected LinearLayout getNewLinearLayout(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		LinearLayout ch = (LinearLayout)inflater.inflate(R.layout.choice_inner, null);
		ch.setOrientation(orientation == LinearLayout.VERTICAL 
				? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		return ch;
	}
	
	/**
	 * Children fill the cross axis and wrap along the main axis, with weight 1 so items in a line
	 * share its space equally; parse only ever sets VERTICAL or HORIZONTAL, so one case always
	 * applies.
	 */
	protected ViewGroup.LayoutParams getLayoutParams(int left, int top, int right, int bottom) {
		LinearLayout.LayoutParams lp = null;
		switch (orientation) {
		case LinearLayout.VERTICAL:
			lp = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			break;
		case LinearLayout.HORIZONTAL:
			lp = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.FILL_PARENT);
			break;

		} 
		lp.weight = 1f;
		lp.setMargins(left, top, right, bottom);
		return lp;
	}
	
	/**
	 * Uses the same sizing and weight as getLayoutParams, but sets no margins.
	 */
	protected ViewGroup.LayoutParams getInnerLayoutParams() {
		LinearLayout.LayoutParams lp = null;
		switch (orientation) {
		case LinearLayout.VERTICAL:
			lp = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			break;
		case LinearLayout.HORIZONTAL:
			lp = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.FILL_PARENT);
			break;
		} 
		lp.weight = 1f;
		return lp;
	}

	@Override
	public View getView() {
		return view;
	}
}
