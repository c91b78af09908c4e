/*
 * A GLSurfaceView that redraws the Mafon scene continuously and feeds it touch input in design
 * coordinates. On each surface resize, the inner renderer works out a uniform scale and a
 * centering offset that fit a 1024x700 design area into the surface. It stores them in static
 * fields, which onTouch reads on the UI thread to map screen pixels back into that area. A
 * touch-down picks the element under the finger, and later move and up events go to that same
 * element until release. The view also registers a Volume under "volume" and requests a render on
 * "dirty".
 */
package com.meldavan.mafon.engine;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

import com.meldavan.mafon.Mafon;
import com.meldavan.mafon.controls.Element;
import com.meldavan.mafon.handlers.Handler;
import com.meldavan.mafon.handlers.MessageHandler;
import com.meldavan.mafon.system.Volume;
import com.meldavan.mafon.system.media.MusicPopup;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLEngineView extends GLSurfaceView implements OnTouchListener, Handler{
	
	public Mafon mafon;
	public MusicPopup music;
	/**
	 * Element that received the last down event; it keeps getting moves until the up event clears
	 * it.
	 */
	Element targetElement = null;
	private Volume volume;
	
	public static float scale = 0;
	public static float[] translate = {0, 0, 0};
	
	public GLEngineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public void init(){
		mafon = new Mafon(getContext());
		volume = new Volume(getContext());
		MessageHandler.getInstance().addHandler("volume", volume);
		setEGLConfigChooser(false);
		setRenderer(new EngineRenderer(mafon, getContext()));
		setRenderMode(RENDERMODE_CONTINUOUSLY);
		setOnTouchListener(this);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Inverts the render transform: subtract the centering offset, then divide by the scale,
		// so touches land in the 1024x700 design space.
		float x = (event.getX()-translate[0])/scale;
		float y = (event.getY()-translate[1])/scale;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			ArrayList<Element> elements = mafon.getElements();
			// There is no break, so if several elements contain the point, each gets onDown and
			// the last one in list order becomes the target.
			for(Element el : elements){
				if(el.isContains(x, y)){
					targetElement = el;
					targetElement.onDown(x, y);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if(targetElement != null){
				targetElement.onUp(x, y);
				targetElement = null;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if(targetElement != null){
				targetElement.onMove(x, y);
			}
			break;
		
		default:
			break;
		}
		return true;
	}
	
	public class EngineRenderer implements Renderer{
		
		Mafon mafon;
		Context context;
		int viewPortHeight;
		
		public EngineRenderer(Mafon mafon, Context ctx){
			this.mafon = mafon;
			this.context = ctx;
		}

		@Override
		public void onDrawFrame(GL10 gl) {
			
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
			mafon.draw(gl, viewPortHeight);
			gl.glFlush();
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			// Fit the 1024x700 design area into the surface and center it
			float kW = width/1024.0f;
			float kH = height/700.0f;
			scale = Math.min(kW, kH);
			
			// Example: a 1280x720 surface gives scale 720/700 ≈ 1.0286 and a scaled width of
			// 1053.3, so about 113.4 pixels on each side and no vertical offset.
			if(width-scale*1024.0f>0){
					translate[0] = (width-scale*1024.0f)/2.0f;
			}else{
				translate[0] = 0;
			}
			
			if(height-scale*700.0f>0){
				translate[1] = (height-scale*700.0f)/2.0f;	
			}else{
				translate[1] = 0;
			}
			
			
			gl.glViewport(0, 0, width, height);
			
			viewPortHeight = height;
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();
			// Pixel projection with the origin at the top left and y pointing down, matching touch
			// coordinates.
			GLU.gluOrtho2D(gl, 0, width, height, 0);
			gl.glMatrixMode(GL10.GL_MODELVIEW);
		}

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			gl.glEnable(GL10.GL_TEXTURE_2D); // Enable 2D Textures
			gl.glShadeModel(GL10.GL_SMOOTH); // Enable Smooth Shading
			gl.glClearColor(0.0f, 0.0f, 0.0f, 0.5f); // Black Background
			gl.glClearDepthf(1.0f); // Depth Buffer Setup
			gl.glDisable(GL10.GL_DEPTH_TEST); // Disables Depth Testing
			gl.glDepthFunc(GL10.GL_LEQUAL); // The Type Of Depth Testing (Less Or
											// Equal)

			// Enable blending
			gl.glEnable(GL10.GL_BLEND);
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
			gl.glEnable(GL10.GL_DITHER);
			gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);

			// Load The Texture
			mafon.loadTextures(context, gl);
			
		}
		
	}

	@Override
	public void onReceive(String message, Bundle bundle) {
		if(message.equals("dirty")){
			requestRender();
		}
	}
}
