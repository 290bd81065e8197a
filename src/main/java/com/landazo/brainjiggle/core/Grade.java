/*
 * Letter grades from A to F, each with a point value on a 0 to 4 scale, an ARGB color and a label.
 * get() scans from A downward and returns the first grade whose points do not exceed the value.
 * For example, 3.2 passes over A (4), A- (3.67) and B+ (3.33) and gives B (3.0); negative values
 * give F.
 */
package com.landazo.brainjiggle.core;

public enum Grade {	
    A      (0, 4.f,      	 0xFF28D82B, "A"),
    A_m    (1, 11.f / 3, 	 0xFF28D82B, "A-"),
    B_p    (2, 10.f / 3, 	 0xFFFFAA01, "B+"),
    B      (3, 3.f,      	 0xFFFFAA01, "B"),
    B_m    (4, 8.f / 3,      0xFFFFAA01, "B-"),
    C_p    (5, 7.f / 3,      0xFFFF0000, "C+"),
    C      (6, 2.f,      	 0xFFFF0000, "C"),
    C_m    (7, 1.6666667f,   0xFFFF0000, "C-"),
    D_p    (8, 4.f / 3,      0xFFC831FF, "D+"),
    D      (9, 1.f,      	 0xFFC831FF, "D"),
    D_m    (10, 2.f / 3,     0xFFC831FF, "D-"),
    F 	   (11, 0.f,     	 0xFF4B87FF, "F");
    
    Grade(int id, float points, int color, String str) {
    	this.id = id;
    	this.points = points;
    	this.color = color;
    	this.str = str;
    }
    
    public static Grade get(float points) {
    	for (Grade g : Grade.values()) {
    		if (g.points <= points)
    			return g;
    	}
    	return F;
    }

    public @Override String toString() {
        return str;
    }

    public final int id;
    public final float points;
    public final int color;
    public final String str;
}
