// Stand-in for LoadSir (com.kingja.loadsir): one status page (loading, empty, error...) that LoadSir lays over a view.
package com.kingja.loadsir.callback;

import android.content.Context;
import android.view.View;

/**
 * A status page. Subclasses name their layout in onCreateView(); LoadSir inflates it the first
 * time the page is shown in a LoadLayout, calls onAttach when it goes up and onDetach when it
 * is taken down.
 */
public abstract class Callback {

    private View rootView;

    /** The layout resource of this page. */
    protected abstract int onCreateView();

    /**
     * Called when the page is tapped. Returning true consumes the tap.
     */
    protected boolean onReloadEvent(Context context, View view) {
        return false;
    }

    /** Whether the wrapped view stays visible under this page. */
    public boolean getSuccessVisible() {
        return false;
    }

    public void onAttach(Context context, View view) {
    }

    public void onDetach() {
    }

    /** Inflates the page once; a tap on it goes to onReloadEvent. */
    public View getRootView(final Context context) {
        if (rootView == null) {
            rootView = View.inflate(context, onCreateView(), null);
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onReloadEvent(context, v);
                }
            });
        }
        return rootView;
    }

    /** A new instance of the same page, so that every LoadLayout holds its own views. */
    public Callback copy() {
        try {
            java.lang.reflect.Constructor<? extends Callback> constructor = getClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(getClass().getName() + " needs a no-argument constructor", e);
        }
    }
}
