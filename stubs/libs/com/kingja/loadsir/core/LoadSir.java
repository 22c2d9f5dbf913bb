// Stand-in for LoadSir (com.kingja.loadsir): holds the app-wide status pages and wraps views in a LoadLayout.
package com.kingja.loadsir.core;

import com.kingja.loadsir.callback.Callback;

import java.util.ArrayList;
import java.util.List;

public class LoadSir {

    private static volatile LoadSir loadSir;
    private Builder builder;

    private LoadSir(Builder builder) {
        this.builder = builder;
    }

    public static LoadSir getDefault() {
        if (loadSir == null) {
            synchronized (LoadSir.class) {
                if (loadSir == null) {
                    loadSir = new LoadSir(new Builder());
                }
            }
        }
        return loadSir;
    }

    public static Builder beginBuilder() {
        return new Builder();
    }

    /**
     * Wraps the target (a View, or an Activity's content view) in a LoadLayout holding the
     * committed status pages, and shows the default page.
     */
    public LoadService<?> register(Object target) {
        return new LoadService<Object>(target, builder);
    }

    public static class Builder {
        final List<Callback> callbacks = new ArrayList<>();
        Class<? extends Callback> defaultCallback;

        public Builder addCallback(Callback callback) {
            callbacks.add(callback);
            return this;
        }

        public Builder setDefaultCallback(Class<? extends Callback> defaultCallback) {
            this.defaultCallback = defaultCallback;
            return this;
        }

        /** Makes this builder the one LoadSir.getDefault() registers with. */
        public void commit() {
            getDefault().builder = this;
        }
    }
}
