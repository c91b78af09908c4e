package com.meldavan.mafon.controls;

import android.content.Context;
import android.os.Bundle;

import com.meldavan.mafon.Mafon;
import com.meldavan.mafon.data.Frame;
import com.meldavan.mafon.handlers.Handler;
import com.meldavan.mafon.util.Square;

import javax.microedition.khronos.opengles.GL10;

/**
 * Базовый класс элемента интерфейса.
 */
public abstract class Element implements Handler {
    /**
     * Размер и положение в пикселях.
     */
    private Frame frame;

    /* сообщение, отправляемое кнопкой при нажатии */
    private String function;

    /* на что реагировать */
    private String[] receivers;

    /**
     * Z-индекс.
     */
    private int z;

    /**
     * Прямоугольник для отрисовки. Если он равен null, реакцию на нажатие элемент не генерирует.
     */
    Square square;

    /**
     * Была ли завершена загрузка данного элемента.
     */
    public boolean init = false;

    /**
     * Экземпляр текущей активити.
     */
    protected Mafon mafon;

    Context mContext;

    public Frame getFrame()
    {
        return frame;
    }

    public String getFunction() {
        return function;
    }

    public String[] getReceivers() {
        return receivers;
    }

    /**
     * Z-индекс, для сортировки перед отображением.
     *
     * @return индекс.
     */
    public int getZ() {
        return z;
    }

    /**
     * Лежит ли точка в текущем фрейме?
     *
     * @param x координата x
     * @param y координата y
     * @return true, если точка принадлежит фрейму, иначе false.
     */
    public boolean isContains(float x, float y) {
        // An element without a square never reports a hit, so it gets no touch events.
        if (square == null) {
            return false;
        }
        return square.isContains(x, y);
    }

    /**
     * Вызов метода инициализации контрола.
     * @param mafon экземпляр текущей активити.
     * @param c контекст текущей активити с GL.
     * @param gl GL.
     */
    public void init(Mafon mafon, Context c, GL10 gl) {
        // mafon and the context must be set before the subclass init runs, because subclasses
        // (Label) call mafon.getBinder() there.
        this.mafon = mafon;
        mContext = c;
        // Marks the element as not loaded until afterLoad runs, even when init is repeated.
        init = false;
        init(c, gl);
    }

    /**
     * Вызывается после загрузки; наследники здесь догружают картинки при необходимости.
     * @param c контекст текущей активити с GL.
     * @param gl GL.
     */
    public void afterLoad(Context c, GL10 gl) {
        // Overrides must call super, or the element stays marked as not loaded.
        init = true;
    }

    /**
     * Инициализация контрола.
     * @param c контекст текущей активити с GL.
     * @param gl GL.
     */
    protected abstract void init(Context c, GL10 gl);

    /**
     * Реакция на нажатие.
     * @param x X-координата нажатия
     * @param y Y-координата нажатия
     */
    public void onDown(float x, float y) {
    }

    /**
     * Реакция на отпускание.
     * @param x X-координата нажатия
     * @param y Y-координата нажатия
     */
    public void onUp(float x, float y) {
    }

    /**
     * Реакция на передвижение пальца.
     * @param x X-координата нажатия
     * @param y Y-координата нажатия
     */
    public void onMove(float x, float y) {
    }


    /**
     * Сохранение состояния View, общее для всех View. Не забываем вызывать super.saveInstanceState
     * (outState); из переопределенного метода, что бы сохранилось все общее для View.
     *
     * @param outState - оконекст состояния.
     */
    public void saveInstanceState(Bundle outState) {
    }

    /**
     * Загрузка состояния View, общее для всех InstanceState.
     *
     * @param inState - оконекст состояния из которого нужно восстановить view.
     */
    public void loadInstanceState(Bundle inState) {
    }

    /**
     * Отрисовка элемента.
     *
     * @param gl иконтекст для рисования в OpenGL.
     * @param viewPortHeight высота области вывода.
     */
    public abstract void draw(GL10 gl, int viewPortHeight);
}
