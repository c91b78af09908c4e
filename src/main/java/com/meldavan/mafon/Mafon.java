/*
 * Builds the skin's UI elements from a JSON asset and drives them through texture setup, state
 * save and restore, and per-frame drawing. The constructor reads the "ui" object and turns each
 * entry into a control class with Gson, choosing the class by the entry's "type" string. It
 * registers each element with the MessageHandler singleton under every one of its receiver keys,
 * then sorts the list by Z. loadTextures must run before draw, because draw uses the sound pool
 * that loadTextures creates. From the second frame on, draw finishes deferred element loading and
 * sound loading.
 */
package com.meldavan.mafon;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;

import com.google.gson.Gson;
import com.meldavan.mafon.controls.BrLevelIndicator;
import com.meldavan.mafon.controls.Button;
import com.meldavan.mafon.controls.CurrentIndicator;
import com.meldavan.mafon.controls.Element;
import com.meldavan.mafon.controls.FrameAnimation;
import com.meldavan.mafon.controls.Image;
import com.meldavan.mafon.controls.Label;
import com.meldavan.mafon.controls.Slider;
import com.meldavan.mafon.controls.SpringButton;
import com.meldavan.mafon.controls.Tape;
import com.meldavan.mafon.controls.ToggleButton;
import com.meldavan.mafon.handlers.MessageHandler;
import com.meldavan.mafon.system.media.PlayerService;
import com.meldavan.mafon.util.MafonSoundPool;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Scanner;

import javax.microedition.khronos.opengles.GL10;

import org.json.JSONException;
import org.json.JSONObject;

public class Mafon {
    Context mContext;
    transient MafonSoundPool mSoundPool;
    ArrayList<Element> elements;
    PlayerService.PlayerBinder binder=null;
    /**
     * Stays true only until the first draw, so afterLoad and sound loading are held back until the
     * second frame.
     */
    boolean firstDraw=true;
    /**
     * Makes sounds load once per loadTextures cycle; loadTextures clears it so the new pool gets
     * filled.
     */
    boolean soundLoaded=false;

    public Mafon(Context context) {
        mContext=context;
        elements=new ArrayList<Element>();
        AssetManager am = context.getAssets();
        InputStream is;
        try {
            is = am.open("elektronika-302-2/skin");
            // The "\\A" delimiter makes the whole stream one token, so next() returns the full
            // file; on an empty asset next() throws NoSuchElementException, which neither catch
            // below handles.
            String json = new Scanner(is).useDelimiter("\\A").next();
            is.close();
            JSONObject jObject = new JSONObject(json);
            Element element;
            // A skin without a "ui" object leaves the list empty and skips the sort.
            if(jObject.has("ui")){
                Iterator<String> iter = jObject.getJSONObject("ui").keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    // Reset for each key so an entry with an unrecognised type is skipped instead
                    // of adding the previous element a second time.
                    element=null;
                    // These are separate ifs rather than else-if, but at most one can match
                    // because the type string equals only one literal; an entry with no "type"
                    // throws JSONException, which ends the whole loop.
                    if (jObject.getJSONObject("ui").getJSONObject(key).getString("type").equals("image")) {
                        Gson gson = new Gson();
                        element = gson.fromJson(jObject.getJSONObject("ui").getJSONObject(key).toString(), Image.class);
                    }
                    if (jObject.getJSONObject("ui").getJSONObject(key).getString("type").equals("button")) {
                        Gson gson = new Gson();
                        element = gson.fromJson(jObject.getJSONObject("ui").getJSONObject(key).toString(), Button.class);
                    }
                    if (jObject.getJSONObject("ui").getJSONObject(key).getString("type").equals("slider")) {
                        Gson gson = new Gson();
                        element = gson.fromJson(jObject.getJSONObject("ui").getJSONObject(key).toString(), Slider.class);
                    }
                    if (jObject.getJSONObject("ui").getJSONObject(key).getString("type").equals("twoStateButton")) {
                        Gson gson = new Gson();
                        element = gson.fromJson(jObject.getJSONObject("ui").getJSONObject(key).toString(), ToggleButton.class);
                    }
                    if (jObject.getJSONObject("ui").getJSONObject(key).getString("type").equals("springButton")) {
                        Gson gson = new Gson();
                        element = gson.fromJson(jObject.getJSONObject("ui").getJSONObject(key).toString(), SpringButton.class);
                    }
                    // The "tapeReceiver" type maps to FrameAnimation.
                    if (jObject.getJSONObject("ui").getJSONObject(key).getString("type").equals("tapeReceiver")) {
                        Gson gson = new Gson();
                        element = gson.fromJson(jObject.getJSONObject("ui").getJSONObject(key).toString(), FrameAnimation.class);
                    }

                    if (jObject.getJSONObject("ui").getJSONObject(key).getString("type").equals("label")) {
                        Gson gson = new Gson();
                        element = gson.fromJson(jObject.getJSONObject("ui").getJSONObject(key).toString(), Label.class);
                    }
                    if (jObject.getJSONObject("ui").getJSONObject(key).getString("type").equals("currentIndicator")) {
                        Gson gson = new Gson();
                        element = gson.fromJson(jObject.getJSONObject("ui").getJSONObject(key).toString(), CurrentIndicator.class);
                    }
                    if (jObject.getJSONObject("ui").getJSONObject(key).getString("type").equals("tape")) {
                        Gson gson = new Gson();
                        element = gson.fromJson(jObject.getJSONObject("ui").getJSONObject(key).toString(), Tape.class);
                    }
                    if (jObject.getJSONObject("ui").getJSONObject(key).getString("type").equals("brLevelIndicator")) {
                        Gson gson = new Gson();
                        element = gson.fromJson(jObject.getJSONObject("ui").getJSONObject(key).toString(), BrLevelIndicator.class);
                    }
                    if(element!=null){
                        MessageHandler handler = MessageHandler.getInstance();
                        // Receivers may be null; each receiver key registers the same element, so
                        // a message invoked under any of those keys reaches it.
                        if (element.getReceivers() != null) {
                            for(int i=0; i<element.getReceivers().length; i++)
                                handler.addHandler(element.getReceivers()[i], element); }
                        elements.add(element);
                    }
                }

                // Ascending Z order, so lower-Z elements are drawn first in draw; Collections.sort
                // is stable, so elements with equal Z keep the order in which they were added.
                Collections.sort(elements, new Comparator<Element>() {
                    public int compare(Element element1, Element element2) {
                        return element1.getZ() > element2.getZ() ? 1 : (element1.getZ() < element2.getZ() ? -1 : 0);
                    }
                });
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public PlayerService.PlayerBinder getBinder() {
        return binder;
    }

    public void setBinder(PlayerService.PlayerBinder binder) {
        this.binder = binder;
    }

    /**
     * Makes a new sound pool on every call, hands each element this Mafon so it can reach the pool
     * and binder, and clears soundLoaded so the next non-first draw loads sounds into the new
     * pool; firstDraw is not reset here.
     */
    public void loadTextures(Context context, GL10 gl) {

        mSoundPool = new MafonSoundPool(20,3,100);

        for (Element el : elements) {
            el.init(this, context, gl);
        }
        soundLoaded=false;
    }

    /**
     * Every element writes into the same Bundle, so their keys must be distinct.
     */
    public void saveInstanceState(Bundle out) {

        for (Element el : elements) {
            el.saveInstanceState(out);
        }

    }

    public void loadInstanceState(Bundle in) {
        for (Element el : elements) {
            el.loadInstanceState(in);
        }
    }

    public ArrayList<Element> getElements() {
        return elements;
    }

    /**
     * Draws every element in Z order, then finishes loading on later frames: frame one only draws;
     * frame two draws, calls afterLoad on each element whose init flag is false and loads sounds;
     * frame three and after draw and call afterLoad only on elements whose init flag is still
     * false.
     */
    public void draw(GL10 gl, int screenHeight) {
        Iterator<Element> iterator = elements.iterator();
        while (iterator.hasNext()) {
            Element el = iterator.next();
            el.draw(gl, screenHeight);

        }
        if(!firstDraw){
            iterator = elements.iterator();
            while (iterator.hasNext()) {
                Element el = iterator.next();
                if(!el.init){
                    el.afterLoad(mContext, gl);
                }
            }
            if(!soundLoaded){
                mSoundPool.loadSounds(mContext);
                soundLoaded=true;
            }
        }
        firstDraw=false;
    }

    public MafonSoundPool getSoundPool() {
        return mSoundPool;
    }
}
