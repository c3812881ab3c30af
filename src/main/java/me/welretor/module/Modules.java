package me.welretor.module;

import android.content.Context;

public class Modules {
    private Modules() {
    }

    /**
     * Return a list of {@code @Module}-annotated module instances to include in the application's object
     * graph.
     */
    public static Object[] list(Context context) {
        // CacheModule and NetworkModule take the Context; ApiModule and AppModule need none.
        return new Object[]{new ApiModule(), new AppModule(), new NetworkModule(context), new CacheModule(context),};
    }
}
