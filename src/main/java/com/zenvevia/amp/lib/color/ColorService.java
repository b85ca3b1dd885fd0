package com.zenvevia.amp.lib.color;

import android.graphics.Color;
import android.util.Log;

/**
 * Converts comma-separated color strings such as "255,128,0" or "255,128,0,0.5" into Android
 * colors.
 */
public class ColorService {
	private static final String TAG = "ColorService";
	
	public static int getColorInt(String rgba) {
		return getColorInt(rgba, null);
	}
	
	/**
	 * The opacity is a 0 to 1 fraction; for example 0.5 gives alpha (int)(255*0.5) = 127. A
	 * non-null aString overrides a fourth value in rgb.
	 */
	public static int getColorInt(String rgb, String aString) {
		if (rgb != null) {
			// convert rgb string to array
			String[] rgbArray = rgb.split(",");
			
			// Components are not trimmed, so "255, 128, 0" makes parseInt throw
			// NumberFormatException.
			if (rgbArray.length >= 3) {
				// extract red,green,blue
				int red = Integer.parseInt(rgbArray[0]);
				int green = Integer.parseInt(rgbArray[1]);
				int blue = Integer.parseInt(rgbArray[2]);
				
				// if we have a fourth value, it is opacity, if we 
				// don't have a fourth and a aString is specified, use the aString
				if ((aString == null) && (rgbArray.length >= 4)) {
					aString = rgbArray[3];
				}
				
				int alpha = 255; // full opacity
				
				// only alter alpha if aString has a value, this will avoid the extra
				// opacity calculation if we have an rgba string or no aString
				if (aString != null) {
					float opacity = Float.parseFloat(aString);
					alpha = (int) (255 * opacity);
				}
				
				// return the new color
		        return Color.argb( alpha, red, green, blue );
			} else {
				Log.d(TAG, "Invalid colors");
				// return the default of black when not initialized
				return Color.BLACK;
			}
		} else {
			// default to black
			return Color.BLACK;
		}
	}
	
    public static String getColorHex(String rgb) {
        String hex = "000000";
        
        if (rgb != null) {
                String[] rgbArray = rgb.split(",");
                
                int r = Integer.parseInt(rgbArray[0]);
                int g = Integer.parseInt(rgbArray[1]);
                int b = Integer.parseInt(rgbArray[2]);
                
                int c = Color.rgb( r, g, b );
                // Masking drops the alpha byte. The result is zero-padded to six digits, so
                // "0,0,255" gives "0000ff".
                int pureC = c & 0xFFFFFF;
                hex = String.format( "%06x", pureC );
                Log.d(TAG, "hex: "+hex);
        }
        
        return hex;
    }
}
