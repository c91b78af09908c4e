package com.meldavan.mafon.util;

import com.meldavan.mafon.data.Frame;
import com.meldavan.mafon.engine.GLEngineView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Прямоугольник с текстурой в координатах макета 1024x700.
 */
public class Square {
    /**
     * Единичный квадрат с центром в начале координат и координаты текстуры для него.
     */
    private static final FloatBuffer VERTICES = buffer(new float[] {
            -0.5f, -0.5f, 0.5f, -0.5f, -0.5f, 0.5f, 0.5f, 0.5f
    });
    private static final FloatBuffer TEXTURE = buffer(new float[] {
            0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f
    });

    private float x, y, width, height;

    /**
     * Screen pixels per unit of x, y, width and height when drawn; 0 means GLEngineView.scale at
     * draw time (design coordinates).
     */
    private float unit;

    public Square(Frame frame) {
        this(frame, false);
    }

    /**
     * @param scaled true if the frame is already multiplied by GLEngineView.scale.
     */
    public Square(Frame frame, boolean scaled) {
        x = frame.getPosition().getX();
        y = frame.getPosition().getY();
        width = frame.getDimension().getWidth();
        height = frame.getDimension().getHeight();
        unit = scaled ? 1.0f : 0.0f;
    }

    private static FloatBuffer buffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    /**
     * Рисует прямоугольник, повернутый на angle градусов вокруг своего центра.
     */
    public void draw(GL10 gl, int texture, float angle) {
        float k = unit == 0.0f ? GLEngineView.scale : unit;
        gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
        gl.glPushMatrix();
        gl.glTranslatef(GLEngineView.translate[0] + (x + width / 2) * k,
                GLEngineView.translate[1] + (y + height / 2) * k, 0.0f);
        gl.glRotatef(angle, 0.0f, 0.0f, 1.0f);
        gl.glScalef(width * k, height * k, 1.0f);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, VERTICES);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, TEXTURE);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glPopMatrix();
    }

    /**
     * Лежит ли точка макета внутри прямоугольника? Края не входят, как в Frame.
     */
    public boolean isContains(float px, float py) {
        float k = unit == 0.0f ? 1.0f : GLEngineView.scale;
        return px * k > x && py * k > y && px * k < x + width && py * k < y + height;
    }

    public void translateTo(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Меняет размер, сохраняя центр.
     */
    public void scaleTo(float width, float height) {
        x += (this.width - width) / 2;
        y += (this.height - height) / 2;
        this.width = width;
        this.height = height;
    }

    public float getWidth() {
        return width;
    }
}
