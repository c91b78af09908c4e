/*
 * Checks Square's hit test and drawing with a surface scale of 2 and an offset of (10, 5). A GL10
 * proxy keeps the float arguments of each method's last call, so one draw can be compared with the
 * expected binding, translation, rotation, scale and draw call.
 */
package com.meldavan.mafon.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meldavan.mafon.data.Frame;
import com.meldavan.mafon.engine.GLEngineView;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.Test;

public class SquareTest {
    /** The float arguments of the last call of each GL10 method. */
    Map<String, float[]> calls = new HashMap<String, float[]>();
    GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
            (proxy, method, args) -> {
                float[] values = new float[args == null ? 0 : args.length];
                for (int i = 0; i < values.length; i++) {
                    values[i] = args[i] instanceof Number ? ((Number) args[i]).floatValue() : 0;
                }
                calls.put(method.getName(), values);
                return null;
            });

    @Before
    public void surface() {
        // Static fields Square maps through: screen = design × 2 + offset.
        GLEngineView.scale = 2;
        GLEngineView.translate = new float[] {10, 5, 0};
    }

    @Test
    public void hitTestExcludesTheEdges() {
        // Frame(100, 50, 40, 20) spans x 100 to 140 and y 50 to 70; a point on its left or bottom
        // edge is outside.
        Square square = new Square(new Frame(100, 50, 40, 20));
        assertTrue(square.isContains(101, 51));
        assertTrue(square.isContains(139, 69));
        assertFalse(square.isContains(100, 60));
        assertFalse(square.isContains(120, 70));
        // translateTo moves the top-left corner, giving a box from 0 to 40 by 0 to 20.
        square.translateTo(0, 0);
        assertTrue(square.isContains(1, 1));
        assertFalse(square.isContains(101, 51));
    }

    @Test
    public void drawMapsTheDesignToTheScreen() {
        Square square = new Square(new Frame(100, 50, 40, 20));
        square.draw(gl, 7, 30);
        // 3553 is GL_TEXTURE_2D. The centre (120, 60) maps to (250, 125), and the size doubles to
        // 80 by 40. The rotation is 30 degrees about z, and 5, 0, 4 draws a four-vertex triangle
        // strip.
        assertArrayEquals(new float[] {3553, 7}, calls.get("glBindTexture"), 0);
        assertArrayEquals(new float[] {10 + 120 * 2, 5 + 60 * 2, 0}, calls.get("glTranslatef"), 1e-4f);
        assertArrayEquals(new float[] {30, 0, 0, 1}, calls.get("glRotatef"), 0);
        assertArrayEquals(new float[] {80, 40, 1}, calls.get("glScalef"), 1e-4f);
        assertArrayEquals(new float[] {5, 0, 4}, calls.get("glDrawArrays"), 0);
    }

    @Test
    public void scaledFrameOnlyMovesAndScaleToKeepsTheCentre() {
        // With true, the frame is in screen units: drawing adds only the offset and keeps 80 by
        // 40. Hit tests see it halved to (100, 50, 40, 20), so (101, 51) is inside.
        Square label = new Square(new Frame(200, 100, 80, 40), true);
        label.draw(gl, 1, 0);
        assertArrayEquals(new float[] {10 + 240, 5 + 120, 0}, calls.get("glTranslatef"), 1e-4f);
        assertArrayEquals(new float[] {80, 40, 1}, calls.get("glScalef"), 1e-4f);
        assertTrue(label.isContains(101, 51));
        Square reel = new Square(new Frame(100, 100, 60, 60));
        // scaleTo keeps the centre (130, 130): 60 by 60 from 100 becomes 20 by 20 from 120 to 140,
        // so (105, 105) falls out.
        reel.scaleTo(20, 20);
        assertEquals(20, reel.getWidth(), 0);
        reel.draw(gl, 1, 0);
        assertArrayEquals(new float[] {10 + 130 * 2, 5 + 130 * 2, 0}, calls.get("glTranslatef"), 1e-4f);
        assertFalse(reel.isContains(105, 105));
        assertTrue(reel.isContains(125, 125));
    }
}
