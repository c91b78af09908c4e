/*
 * Power lamp drawn with one of two textures: active while a charger is connected or something is
 * playing, inactive otherwise. init loads both images, registers for six messages and reads the
 * initial charger state from the sticky battery broadcast. onReceive keeps the two flags current:
 * play, next and prev set active, stop and stop_wing clear it, and charger messages update
 * connected. draw checks both flags on every frame.
 */
package com.meldavan.mafon.controls;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.BatteryManager;
import android.os.Bundle;

import com.meldavan.mafon.data.Frame;
import com.meldavan.mafon.handlers.MessageHandler;
import com.meldavan.mafon.util.Square;
import com.meldavan.mafon.util.Utils;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

/**
 * Индикатор питания. Активен, когда устройство подключено к зарядке или идет воспроизведение.
 */
public class CurrentIndicator extends Element {

    String activeImage;
    String inactiveImage;

    int textureActive;
    int textureInactive;

    /**
     * Воспроизводится ли что-нибудь в данный момент?
     */
    boolean active = false;

    /**
     * Подключено ли устройство к зарядному устройству?
     */
    boolean connected = false;

    @Override
    public void init(Context c, GL10 gl)
    {
        try {
            AssetManager am = c.getAssets();
            InputStream is;
            is = am.open("elektronika-302-2/" + activeImage);
            Bitmap activeBitmap = BitmapFactory.decodeStream(is);
            is.close();
            // The square takes the active bitmap's size, and the inactive texture is drawn into
            // this same rectangle.
            square = new Square(new Frame(getFrame().getPosition().getX(), getFrame().getPosition()
                    .getY(), activeBitmap.getWidth(), activeBitmap.getHeight()));
            textureActive = Utils.generateTexture(activeBitmap, gl);
            activeBitmap.recycle();

            is = am.open("elektronika-302-2/" + inactiveImage);
            Bitmap inactiveBitmap = BitmapFactory.decodeStream(is);
            is.close();
            textureInactive = Utils.generateTexture(inactiveBitmap, gl);
            inactiveBitmap.recycle();

            // Handlers are registered only after both images load; an IOException skips
            // registration and the charger check.
            MessageHandler.getInstance().addHandler("play", this);
            MessageHandler.getInstance().addHandler("stop", this);
            MessageHandler.getInstance().addHandler("next", this);
            MessageHandler.getInstance().addHandler("prev", this);
            MessageHandler.getInstance().addHandler("battery", this);
            MessageHandler.getInstance().addHandler("stop_wing", this);

            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent battery = c.registerReceiver(null, intentFilter);
            int plugged = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            // Only AC or USB power counts as connected.
            connected = plugged == BatteryManager.BATTERY_PLUGGED_AC
                    || plugged == BatteryManager.BATTERY_PLUGGED_USB;

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(String message, Bundle bundle)
    {
        if ("battery".equals(message)) {
            // Messages that carry a level are ignored; only charger-change messages, which have no
            // level (-1), update connected.
            if (bundle.getInt("level", -1) == -1) {
                connected = bundle.getBoolean("connected");
            }
        }

        if ("play".equals(message)) {
            active = true;
        }

        if ("next".equals(message)) {
            active = true;
        }

        if ("prev".equals(message)) {
            active = true;
        }

        if ("stop".equals(message)) {
            active = false;
        }

        if ("stop_wing".equals(message)) {
            // Cleared when there is no binder or the player is idle; a stop_wing during playback
            // keeps the lamp lit.
            if (!(mafon.getBinder() != null && mafon.getBinder().isPlaying())) {
                active = false;
            }
        }
    }

    @Override
    public void draw(GL10 gl, int viewPortHeight) {
        // Example: charger unplugged and stop received gives the inactive image; either flag set
        // gives the active one.
        if (!connected && !active) {
            square.draw(gl, textureInactive, 0.0f);
        } else {
            square.draw(gl, textureActive, 0.0f);
        }
    }
}
