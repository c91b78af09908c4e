/*
 * Builds an Android ARGB int from a fractional alpha and three channels.
 */
package com.meldavan.mafon.data;

import android.graphics.Color;

public class SkinColor {
	
	float alpha;
	int red, green, blue;
	
	public int getColor(){
		return Color.argb(Math.round(alpha*255), red, green, blue);
	}

}
