// Stand-in for LoadSir (com.kingja.loadsir): the container that takes a wrapped view's place and lays status pages over it.
package com.kingja.loadsir.core;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.kingja.loadsir.callback.Callback;

import java.util.LinkedHashMap;
import java.util.Map;

public class LoadLayout extends FrameLayout {

    private final Map<Class<? extends Callback>, Callback> callbacks = new LinkedHashMap<>();
    private final View successView;
    /** The page on show; null while the wrapped view itself shows. */
    private Class<? extends Callback> current;

    LoadLayout(Context context, View successView) {
        super(context);
        this.successView = successView;
        addView(successView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    void addCallback(Callback callback) {
        if (!callbacks.containsKey(callback.getClass())) {
            callbacks.put(callback.getClass(), callback.copy());
        }
    }

    /** Shows the page of the given class, or the wrapped view for null; from any thread. */
    void showCallback(final Class<? extends Callback> type) {
        if (type != null && !callbacks.containsKey(type)) {
            throw new IllegalArgumentException(type.getName() + " was not added to LoadSir");
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show(type);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    show(type);
                }
            });
        }
    }

    private void show(Class<? extends Callback> type) {
        if (type == current) {
            return;
        }
        if (current != null) {
            Callback previous = callbacks.get(current);
            previous.onDetach();
            removeView(previous.getRootView(getContext()));
        }
        current = type;
        if (type == null) {
            successView.setVisibility(VISIBLE);
            return;
        }
        Callback callback = callbacks.get(type);
        successView.setVisibility(callback.getSuccessVisible() ? VISIBLE : INVISIBLE);
        View rootView = callback.getRootView(getContext());
        addView(rootView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        callback.onAttach(getContext(), rootView);
    }
}
