/*
 * Checks MessageHandler's delivery rules on a fresh instance, reset through its static field.
 * Handlers of a message run in the order added, and each receives the bundle. A handler added
 * twice runs twice, and an unknown message reaches nobody. removeHandler takes a handler off every
 * message.
 */
package com.meldavan.mafon.handlers;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MessageHandlerTest {
    List<String> got = new ArrayList<String>();

    Handler named(String name) {
        // Records name, message and the bundle's n, with nothing for n when the bundle is null, so
        // "a:play5" means a got play with n = 5.
        return (message, bundle) -> got.add(name + ":" + message + (bundle == null ? "" : bundle.getInt("n")));
    }

    @Test
    public void deliversToEachHandlerOfTheMessageAndRemovesFromAll() {
        ReflectionHelpers.setStaticField(MessageHandler.class, "instance", null);
        MessageHandler messages = MessageHandler.getInstance();
        Handler a = named("a");
        Handler b = named("b");
        messages.addHandler("play", a);
        messages.addHandler("play", b);
        messages.addHandler("stop", a);
        messages.addHandler("stop", a);
        Bundle bundle = new Bundle();
        bundle.putInt("n", 5);
        messages.invoke("play", bundle);
        messages.invoke("stop", null);
        messages.invoke("nobody", null);
        assertEquals(List.of("a:play5", "b:play5", "a:stop", "a:stop"), got);
        got.clear();
        messages.removeHandler(a);
        messages.invoke("play", null);
        messages.invoke("stop", null);
        assertEquals(List.of("b:play"), got);
    }
}
