/*
 * Axis-aligned rectangle, stored as a top-left position plus a size, with a test for whether a
 * point lies strictly inside it.
 */
package com.meldavan.mafon.data;

public class Frame {
	
	private Position position;
	private Dimension dimensions;
	
	public Frame(){
		
	}
		
	public Frame(int x, int y, int width, int height){
		position = new Position();
		position.setX(x);
		position.setY(y);
		dimensions = new Dimension();
		dimensions.setWidth(width);
		dimensions.setHeight(height);
	}

	public Position getPosition() {
		return position;
	}

	public Dimension getDimension() {
		return dimensions;
	}
	
	/**
	 * Edges count as outside. For a frame at (10,20) sized 100x50, x=10 or x=110 gives false,
	 * while (60,40) gives true.
	 */
	public boolean isContains(float x, float y) {
		if(x > position.getX() && y > position.getY() && x<position.getX()+dimensions.getWidth() && y < position.getY()+dimensions.getHeight()){
			return true;
		}
		else{
			return false;
		}
	}
}
