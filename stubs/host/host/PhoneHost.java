/*
 * Stand-in for the phone around the app, under Robolectric: it plays the GL thread (the view's
 * own renderer with a GL10 that only hands out texture names and draws nothing), the touch screen,
 * the binding and destruction of PlayerService, the storage, battery and brightness state, and a
 * media store filled from a folder laid out Artist/Album/Title.mp3. Run alone (README), it starts
 * the app on that folder and prints what came up.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.widget.TabHost;

import com.meldavan.mafon.MainActivity;
import com.meldavan.mafon.controls.Element;
import com.meldavan.mafon.engine.GLEngineView;
import com.meldavan.mafon.handlers.MessageHandler;
import com.meldavan.mafon.system.media.PlayerService;
import com.meldavan.mafon.system.media.Playerv3;
import com.meldavan.mafon.util.Utils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

import nobleworks.libmpg.MP3Decoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PhoneHost {
    public static final File SAMPLE_MUSIC = new File("src/test/music");
    public static final int WIDTH = 1280;
    public static final int HEIGHT = 720;

    public Application app;
    public ActivityController<MainActivity> activity;
    public ServiceController<PlayerService> service;
    public GLEngineView view;
    private int textures;
    public final List<Integer> deletedTextures = new ArrayList<Integer>();
    public final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[] {GL10.class}, (proxy, method, args) -> {
                if (method.getName().equals("glGenTextures")) {
                    int[] names = (int[]) args[1];
                    for (int i = 0; i < (Integer) args[0]; i++) {
                        names[(Integer) args[2] + i] = ++textures;
                    }
                }
                if (method.getName().equals("glDeleteTextures") && args[1] instanceof int[]) {
                    for (int i = 0; i < (Integer) args[0]; i++) {
                        deletedTextures.add(((int[]) args[1])[(Integer) args[2] + i]);
                    }
                }
                Class<?> type = method.getReturnType();
                return type == int.class ? 0 : type == boolean.class ? Boolean.FALSE : null;
            });

    private static PhoneHost last;

    /**
     * Lays the phone's state and the folder's music, then starts MainActivity, as in a new process:
     * the player of an earlier start is stopped, and the app's static message handler and texture
     * cache are new.
     */
    public static PhoneHost start(File music) throws IOException {
        Playerv3 player = last == null || last.service == null ? null
                : ReflectionHelpers.getField(last.service.get(), "player");
        if (player != null) {
            player.stop();
        }
        ReflectionHelpers.setStaticField(MessageHandler.class, "instance", null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(Utils.class, "cache")).clear();
        PhoneHost host = new PhoneHost();
        last = host;
        host.app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host.battery(50, 0);
        Settings.System.putInt(host.app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
        host.addMusic(music);
        host.launch(null);
        return host;
    }

    /** The sticky battery broadcast, as the phone sends it on each change. */
    public void battery(int level, int plugged) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        idle(0);
    }

    /** One media store row per MP3, with the file copied to the path the store gives it. */
    public void addMusic(File music) throws IOException {
        File[] artists = music.listFiles();
        for (File artist : artists == null ? new File[0] : artists) {
            for (File album : artist.listFiles()) {
                for (File song : album.listFiles()) {
                    MP3Decoder decoder = new MP3Decoder(song.getPath());
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Audio.Media.TITLE, song.getName().replaceFirst("\\.mp3$", ""));
                    values.put(MediaStore.Audio.Media.ARTIST, artist.getName());
                    values.put(MediaStore.Audio.Media.ALBUM, album.getName());
                    values.put(MediaStore.Audio.Media.DURATION, decoder.seekToEnd(0) * 1000L / decoder.getRate());
                    values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
                    values.put(MediaStore.Audio.Media.DISPLAY_NAME, song.getName());
                    values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
                    Uri uri = app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    File target = new File(path(uri));
                    target.getParentFile().mkdirs();
                    Files.copy(song.toPath(), target.toPath());
                }
            }
        }
    }

    public String path(Uri uri) {
        try (Cursor cursor = app.getContentResolver().query(uri, new String[] {"_data"}, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    /** Creates, starts and resumes MainActivity, with the state a recreated one gets. */
    public void launch(Bundle saved) {
        activity = Robolectric.buildActivity(MainActivity.class).create(saved).start();
        if (saved != null) {
            activity.restoreInstanceState(saved);
        }
        activity.postCreate(saved);
        resume();
        activity.visible();
    }

    private void resume() {
        if (service == null) {
            service = Robolectric.buildService(PlayerService.class).create();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class),
                    service.get().onBind(new Intent(app, PlayerService.class)));
        }
        activity.resume();
        view = (GLEngineView) activity.get().findViewById(com.meldavan.mafon.R.id.surface);
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, WIDTH, HEIGHT);
        frames(100);
    }

    /** The user leaves the app: the service is unbound, and destroyed when it was stopped. */
    public void leave() {
        activity.pause().stop();
        service.unbind();
        if (shadowOf(app).getNextStoppedService() != null || shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
    }

    /** The user comes back to the app. */
    public void back() {
        activity.restart();
        resume();
    }

    /** Recreates MainActivity as a rotation does, handing the saved state to the new one. */
    public void recreate() {
        Bundle saved = new Bundle();
        activity.pause().saveInstanceState(saved).stop().destroy();
        launch(saved);
    }

    /** Lets app time pass on the main looper and the clock, in step. */
    public void idle(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Draws a frame every 16 ms of app time. */
    public void frames(long ms) {
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");
        for (long t = 0; t < ms; t += 16) {
            idle(16);
            renderer.onDrawFrame(gl);
        }
    }

    /** The element of that type, with that function when one is given. */
    public <T extends Element> T element(Class<T> type, String function) {
        for (Element el : view.mafon.getElements()) {
            if (type.isInstance(el) && (function == null || function.equals(el.getFunction()))) {
                return type.cast(el);
            }
        }
        throw new IllegalArgumentException("No " + type.getSimpleName() + " " + function);
    }

    /** A touch at a design point. */
    public void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action,
                x * GLEngineView.scale + GLEngineView.translate[0], y * GLEngineView.scale + GLEngineView.translate[1], 0));
    }

    /** Presses the element at its centre, holds it for ms, and releases it. */
    public void press(Element el, long ms) {
        float x = el.getFrame().getPosition().getX() + el.getFrame().getDimension().getWidth() / 2f;
        float y = el.getFrame().getPosition().getY() + el.getFrame().getDimension().getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, x, y);
        frames(ms);
        touch(MotionEvent.ACTION_UP, x, y);
        frames(50);
    }

    public void tap(Element el) {
        press(el, 16);
    }

    /** Drags from one design point to another. */
    public void drag(float x1, float y1, float x2, float y2) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        touch(MotionEvent.ACTION_MOVE, x2, y2);
        touch(MotionEvent.ACTION_UP, x2, y2);
        frames(50);
    }

    /**
     * Robolectric's own TabHost shadow finds its tabs only in an Activity's views, not in a
     * dialog's; these empty shadows take the place of its TabHost and TabSpec shadows, so that the
     * real TabHost runs.
     */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /** The README's start: the app on the folder of -Dmusic (the sample music by default). */
    @Test
    public void start() throws IOException {
        PhoneHost host = start(new File(System.getProperty("music", SAMPLE_MUSIC.getPath())));
        host.frames(3000);
        System.out.println("Elements drawn:");
        for (Element el : host.view.mafon.getElements()) {
            System.out.println("  " + el.getClass().getSimpleName() + " z=" + el.getZ()
                    + (el.getFunction() == null ? "" : " function=" + el.getFunction()));
        }
        System.out.println("Tracks in the media store:");
        try (Cursor c = host.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
                        MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DURATION}, null, null, null)) {
            while (c.moveToNext()) {
                System.out.println("  " + c.getString(0) + " / " + c.getString(1) + " / " + c.getString(2)
                        + " (" + c.getLong(3) + " ms)");
            }
        }
    }
}
