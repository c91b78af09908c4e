/*
 * Hosts the GL view that renders the Mafon skin and passes Android system state to the
 * MessageHandler message bus. onCreate fixes a fullscreen landscape window, creates the MusicPopup
 * and registers it and this activity as handlers. onResume binds to PlayerService, registers
 * volume and battery receivers, and sends the current volume and brightness as "progress"
 * fractions; onPause releases and unregisters what onResume set up. Incoming "timbre" messages set
 * the system and window brightness. Static helpers save the playlist as a JSON array of track ids
 * in the default SharedPreferences and rebuild it from MediaStore.
 */
package com.meldavan.mafon;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.meldavan.mafon.engine.GLEngineView;
import com.meldavan.mafon.handlers.Handler;
import com.meldavan.mafon.handlers.MessageHandler;
import com.meldavan.mafon.system.media.MusicPopup;
import com.meldavan.mafon.system.media.PlayerService;
import com.meldavan.mafon.system.media.Track;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class MainActivity extends FragmentActivity implements Handler {
    GLEngineView view;
    /**
     * The binder arrives asynchronously after bindService in onResume; it is stored in the Mafon,
     * and if the service is already playing, its playlist is sent as "setplaylist" to every
     * handler registered for that key.
     */
    ServiceConnection connection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            view.mafon.setBinder((PlayerService.PlayerBinder) service);
            if(view.mafon.getBinder().isPlaying()){
                Bundle b = new Bundle();
                b.putSerializable("tracks", view.mafon.getBinder().getPlaylist());
                MessageHandler.getInstance().invoke("setplaylist", b);
            }
        }
    };
    /**
     * Wall-clock time in milliseconds of the most recent onResume.
     */
    public static long START;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sensor landscape needs API 9, so older devices get fixed landscape instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        else{
            this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        // requestWindowFeature must run before setContentView, or Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        view = (GLEngineView) findViewById(R.id.surface);
        view.music = new MusicPopup(view, this, view.mafon);
        // The popup handles "receiver" and "setplaylist"; this activity registers for "timbre" and
        // "setplaylist".
        MessageHandler.getInstance().addHandler("receiver", view.music);
        MessageHandler.getInstance().addHandler("setplaylist", view.music);
        MessageHandler.getInstance().addHandler("timbre", this);
        MessageHandler.getInstance().addHandler("setplaylist", this);

        if(isHoneyCombOrHigher()){
            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            // Reapplies low-profile mode on every visibility change, so the system bars go back to
            // dimmed after the user reveals them.
            view.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                }
            });
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        view.mafon.saveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        view.mafon.loadInstanceState(savedInstanceState);
    }

    /**
     * Only track ids are stored, for example ids 5 and 12 become "[5,12]"; commit writes
     * synchronously.
     */
    public static void savePlaylist(Context context, ArrayList<Track> tracks){
        JSONArray jsonArray = new JSONArray();
        for (Track tr: tracks){
            jsonArray.put(tr.getId());
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("tracks", jsonArray.toString());
        editor.commit();
    }

    /**
     * Always sends "setplaylist" unless the stored JSON is malformed; an unavailable storage sends
     * an empty list, and a malformed value deletes the "tracks" key without sending anything.
     */
    public static void loadPlaylist(Context context){
        try {
            if (isStorageAccessible(context)) {
                // The "[]" default gives an empty playlist when nothing has been saved.
                String json = PreferenceManager.getDefaultSharedPreferences(context).getString("tracks", "[]");
                JSONArray jsonArray = new JSONArray(json);
                ArrayList<Track> tracks = new ArrayList<Track>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    long id = jsonArray.getLong(i);
                    Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    String[] cursor_cols = {
                            MediaStore.Audio.Media._ID,
                            MediaStore.Audio.Media.ARTIST,
                            MediaStore.Audio.Media.ALBUM,
                            MediaStore.Audio.Media.TITLE,
                            MediaStore.Audio.Media.DURATION};
                    String where = MediaStore.Audio.Media._ID + " = ?";
                    String[] whereVal = {String.valueOf(id)};
                    Cursor cursor = context.getContentResolver().
                            query(musicUri, cursor_cols, where, whereVal, null);

                    // An id whose MediaStore row no longer exists gives no row and is dropped, so
                    // the rebuilt list can be shorter than the saved one.
                    if (cursor.moveToFirst()) {
                        // The track URI is the external audio content URI with the id appended as
                        // the last path segment.
                        Track track = new Track(id, Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, String.valueOf(id)),
                                cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)),
                                cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)),
                                cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)),
                                cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)));
                        tracks.add(track);
                    }
                    cursor.close();
                }
                Bundle bundle = new Bundle();
                bundle.putSerializable("tracks", tracks);
                MessageHandler.getInstance().invoke("setplaylist", bundle);
            }
            else {
                Bundle bundle = new Bundle();
                bundle.putSerializable("tracks", new ArrayList<Track>());
                MessageHandler.getInstance().invoke("setplaylist", bundle);
            }
        }
        catch (JSONException je){
            PreferenceManager.getDefaultSharedPreferences(context).edit().remove("tracks")
                    .commit();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){

        super.onWindowFocusChanged(hasFocus);
        if(hasFocus){
            try {
                int curBrightnessValue = Settings.System.getInt(
                        getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS);
                Bundle b = new Bundle();
                b.putFloat("progress", (float) curBrightnessValue / (float) 255);
                MessageHandler.getInstance().invoke("timbre_change", b);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        view.onPause();
        // Sound pool and binder are released here and rebuilt on resume. Playback keeps running in
        // the service only while it is playing; otherwise it is stopped before unbinding. Before the
        // binding has connected, unbinding alone lets an idle service stop itself.
        view.mafon.getSoundPool().release();
        if (view.mafon.getBinder() != null && !view.mafon.getBinder().isPlaying()) {
            stopService(new Intent(MainActivity.this, PlayerService.class));
        }
        view.mafon.setBinder(null);
        // Pairs with bindService in onResume; unbinding a connection that was never bound throws
        // IllegalArgumentException.
        this.unbindService(connection);
        // Both receivers are registered in onResume, so each pause unregisters exactly what the
        // previous resume registered.
        this.unregisterReceiver(receiver);
        this.unregisterReceiver(batteryReceiver);
        // Restores the brightness mode captured in onResume, since a "timbre" message may have
        // switched it to manual.
        Settings.System.putInt(getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE,
                brighnessMode);
    }

    /**
     * System brightness mode read in onResume, defaulting to automatic when the setting is absent.
     */
    int brighnessMode;

    @Override
    protected void onResume() {

        super.onResume();
        START=System.currentTimeMillis();
        view.onResume();
        if(isHoneyCombOrHigher()){
            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
        Intent it = new Intent(this, PlayerService.class);
        // BIND_AUTO_CREATE starts the service if it is not running.
        this.bindService(it, connection, BIND_AUTO_CREATE);

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.media.VOLUME_CHANGED_ACTION");
        registerReceiver(receiver, filter);

        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        ifilter.addAction(Intent.ACTION_POWER_CONNECTED);
        ifilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        registerReceiver(batteryReceiver, ifilter);

        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        Bundle b = new Bundle();
        // Volume as a fraction of the music stream's maximum, for example level 7 of 15 gives
        // about 0.467.
        b.putFloat("progress", (float) currentVolume / (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        int curBrightnessValue = 0;
        try {
            curBrightnessValue = Settings.System.getInt(
                    getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);
            // Sits inside the try, so the volume message is sent only when the brightness read
            // succeeds.
            MessageHandler.getInstance().invoke("volume_change", b);
            Bundle b1 = new Bundle();
            b1.putFloat("progress", (float) curBrightnessValue / (float) 255);
            MessageHandler.getInstance().invoke("timbre_change", b1);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        brighnessMode = Settings.System.getInt(
                getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
    }

    /**
     * Reacts only to music-stream changes; missing extras default to 0, giving progress 0; for
     * example value 10 with maximum 15 gives about 0.667.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("android.media.VOLUME_CHANGED_ACTION".equals(intent.getAction())) {
                AudioManager audioManager = (AudioManager) context.
                        getSystemService(AUDIO_SERVICE);
                int streamType = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", 0);
                if (streamType == AudioManager.STREAM_MUSIC) {
                    int value = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 0);
                    Bundle b = new Bundle();
                    b.putFloat("progress", (float) value / (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                    MessageHandler.getInstance().invoke("volume_change", b);
                }
            }
        }
    };

    /**
     * Because ACTION_BATTERY_CHANGED is sticky, the current battery state is delivered right after
     * registration. Each intent yields either "level" (-1 when the extra is absent) or
     * "connected", and every intent is forwarded as "battery".
     */
    BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {

            Bundle b = new Bundle();

            if(intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)){
                b.putInt("level", intent.getIntExtra("level", -1));
            }
            else if(intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)){
                b.putBoolean("connected", true);
            }
            else if(intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)){
                b.putBoolean("connected", false);
            }
            MessageHandler.getInstance().invoke("battery", b);

        }

    };

    @Override
    public void onReceive(String key, Bundle data) {
        if("timbre".equals(key)){

            // Automatic mode would override a manual value, so it is switched to manual before the
            // level is written.
            if (Settings.System.getInt(
                    getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
                    ==Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                Settings.System.putInt(getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            }
            // Scales progress to the 0 to 255 system range, for example 0.5 becomes
            // Math.round(127.5), which is 128.
            Settings.System.putInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS,
                    Math.round(data.getFloat("progress")*255));

            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // Window brightness uses the fraction directly, but progress of 0 or less becomes 0.1
            // so the window does not go fully dark.
            if(data.getFloat("progress")>0f){
                lp.screenBrightness = data.getFloat("progress");
            }
            else{
                lp.screenBrightness = 0.1f;
            }
            getWindow().setAttributes(lp);

        }
    }


    /**
     * Honeycomb is API 11, the level where setSystemUiVisibility and the low-profile flag exist.
     */
    public static boolean isHoneyCombOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }


    /**
     * Returns true for mounted or mounted read-only storage; shared storage and every other state
     * show a toast and return false.
     */
    public static boolean isStorageAccessible(Context context){
        String state = Environment.getExternalStorageState();
        boolean result = false;
        if (Environment.MEDIA_SHARED.equals(state)) {
            Toast.makeText(context,
                    context.getString(R.string.media_shared),
                    Toast.LENGTH_LONG).show();
            result = false;
        } else if (!Environment.MEDIA_MOUNTED.equals(state) &&
                !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            Toast.makeText(context,
                    context.getString(R.string.media_unavailible),
                    Toast.LENGTH_LONG).show();
            result = false;
        }
        else{
            result = true;
        }
        return result;
    }


}
