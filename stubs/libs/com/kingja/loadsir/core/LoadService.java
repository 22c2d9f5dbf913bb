// Stand-in for LoadSir (com.kingja.loadsir): the handle on one wrapped view, switching its status pages.
package com.kingja.loadsir.core;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.kingja.loadsir.callback.Callback;

public class LoadService<T> {

    private final LoadLayout loadLayout;

    LoadService(Object target, LoadSir.Builder builder) {
        View content;
        if (target instanceof Activity) {
            content = ((ViewGroup) ((Activity) target).findViewById(android.R.id.content)).getChildAt(0);
        } else if (target instanceof View) {
            content = (View) target;
        } else {
            throw new IllegalArgumentException("LoadSir can only register an Activity or a View");
        }
        if (content instanceof LoadLayout) {
            loadLayout = (LoadLayout) content;
        } else if (content.getParent() instanceof LoadLayout) {
            // Registering a view again takes over the layout that already wraps it.
            loadLayout = (LoadLayout) content.getParent();
        } else {
            ViewGroup parent = (ViewGroup) content.getParent();
            int index = parent.indexOfChild(content);
            ViewGroup.LayoutParams params = content.getLayoutParams();
            parent.removeView(content);
            loadLayout = new LoadLayout(content.getContext(), content);
            parent.addView(loadLayout, index, params);
        }
        for (Callback callback : builder.callbacks) {
            loadLayout.addCallback(callback);
        }
        if (builder.defaultCallback != null) {
            loadLayout.showCallback(builder.defaultCallback);
        }
    }

    /** Shows the wrapped view itself. */
    public void showSuccess() {
        loadLayout.showCallback(null);
    }

    public void showCallback(Class<? extends Callback> callback) {
        loadLayout.showCallback(callback);
    }

    public LoadLayout getLoadLayout() {
        return loadLayout;
    }
}
