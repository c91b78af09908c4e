/*
 * Draws a slider thumb as a textured square that moves horizontally inside the element's frame,
 * its offset set by a progress value. Dragging turns the touch x into progress, moves the thumb
 * and sends progress under the element's function name, while onReceive applies progress sent from
 * elsewhere. init must run before onMove or draw, since both use the square it builds.
 */
package com.meldavan.mafon.controls;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.meldavan.mafon.data.Frame;
import com.meldavan.mafon.handlers.MessageHandler;
import com.meldavan.mafon.util.Square;
import com.meldavan.mafon.util.Utils;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

public class Slider extends Element {

	private String thumbImage;
	/**
	 * Fraction of the travel width, which is the frame width minus the thumb width. It stays
	 * within 0..1 when onMove sets it.
	 */
	private float progress = 0.0f;
	int texture;

	public void init(Context context, GL10 gl) {
		try {
			AssetManager am = context.getAssets();
			InputStream is = am.open("elektronika-302-2/" + thumbImage);
			Bitmap bmp = BitmapFactory.decodeStream(is);
			is.close();
			square = new Square(new Frame(getFrame().getPosition().getX(),
					getFrame().getPosition().getY(), bmp.getWidth(), bmp
							.getHeight()));
			texture = Utils.generateTexture(bmp, gl);
			bmp.recycle();
			// A progress value received before init is applied here, because onReceive skips
			// moving a square that does not exist yet. Example: frame x 100, width 300 and thumb
			// 50 give a travel of 250, so progress 0.4 puts the thumb at 200.
			if (progress > 0) {
				square
						.translateTo(
								(progress * (getFrame().getDimension()
										.getWidth() - square.getWidth()))
										+ getFrame().getPosition().getX(),
								getFrame().getPosition().getY());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void onMove(float x, float y) {
		super.onMove(x, y);
		// Clamps at both ends: x past the last thumb position gives 1, and x left of the frame
		// gives 0. With frame x 100 and travel 250, x 225 gives 0.5.
		if (x > getFrame().getPosition().getX()
				+ getFrame().getDimension().getWidth() - square.getWidth()) {
			progress = 1.0f;
		} else if (x < getFrame().getPosition().getX()) {
			progress = 0.0f;
		} else {
			progress = (x - getFrame().getPosition().getX())
					/ (getFrame().getDimension().getWidth() - square.getWidth());
		}
        square.translateTo((progress * (getFrame().getDimension().getWidth() - square.getWidth())) + getFrame().getPosition().getX(), getFrame().getPosition().getY());
        Bundle b = new Bundle();
        b.putFloat("progress", progress);
        MessageHandler.getInstance().invoke(getFunction(), b);
        MessageHandler.getInstance().invoke("dirty", null);
	}

	public void onReceive(String message, Bundle data) {
		this.progress = data.getFloat("progress");
		if (square != null) {
            square
                    .translateTo(
                            (progress * (getFrame().getDimension()
                                    .getWidth() - square.getWidth()))
                                    + getFrame().getPosition().getX(),
                            getFrame().getPosition().getY());
		}
	}

	public void draw(GL10 gl, int viewPortHeight) {
		square.draw(gl, texture, 0);
	}
}
