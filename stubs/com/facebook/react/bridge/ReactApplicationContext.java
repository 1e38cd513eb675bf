/*
 * Stand-in for the React Native bridge (the host program that loads this module), written from
 * the module's calls: it keeps only the members GalneNexSeosModule and its host example use.
 */
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The module's context over the app's Android context. JavaScript modules are answered by a
 * proxy that records each call (method name, then arguments) for the host to read.
 */
public class ReactApplicationContext extends ContextWrapper {
    private final List<Object[]> jsCalls = new ArrayList<>();

    public ReactApplicationContext(Context base) {
        super(base);
    }

    public <T> T getJSModule(Class<T> moduleInterface) {
        return moduleInterface.cast(Proxy.newProxyInstance(moduleInterface.getClassLoader(),
                new Class<?>[] {moduleInterface}, (proxy, method, args) -> {
                    List<Object> call = new ArrayList<>();
                    call.add(method.getName());
                    if (args != null) {
                        call.addAll(Arrays.asList(args));
                    }
                    synchronized (jsCalls) {
                        jsCalls.add(call.toArray());
                    }
                    return null;
                }));
    }

    /** The calls made on JavaScript modules so far, oldest first. */
    public List<Object[]> getJSCalls() {
        synchronized (jsCalls) {
            return new ArrayList<>(jsCalls);
        }
    }
}
