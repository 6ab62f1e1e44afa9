package android.arch.lifecycle;

import androidx.lifecycle.GenericLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ReflectiveGenericLifecycleObserver implements GenericLifecycleObserver {

    private final Object b_101;
    private final a_2 c;

    ReflectiveGenericLifecycleObserver(Object wrapped) {
        b_101 = wrapped;
        // Method lookup happens once per instance; later events only read the map built here.
        c = a(b_101.getClass());
    }

    /**
     * Cache shared by all instances, keyed by class. Nothing here synchronizes access to it.
     */
    static final Map<Class, a_2> a = new HashMap<>();

    private static a_2 a(Class klass) {
        a_2 info = a.get(klass);
        if (info != null) return info;
        // On a cache miss the class is scanned and the result stored in the cache.
        return b(klass);
    }


    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        a(c, source, event);
    }

    /**
     * Handlers for the exact event run first, then ON_ANY handlers, so ON_ANY methods fire after
     * the specific ones on every event.
     */
    private void a(a_2 callbackInfo, LifecycleOwner source,
                   Lifecycle.Event event) {
        List<b> calls = callbackInfo.a.get(event);
        a(calls, source, event);
        a(callbackInfo.a.get(Lifecycle.Event.ON_ANY), source, event);
    }

    private void a(b observerMethod, LifecycleOwner source,
                   Lifecycle.Event event) {
        try {
            // Argument count comes from the call type set when the class was scanned; any other
            // value invokes nothing.
            switch (observerMethod.a) {
                case 0:
                    observerMethod.b.invoke(b_101);
                    break;
                case 1:
                    observerMethod.b.invoke(b_101, source);
                    break;
                case 2:
                    observerMethod.b.invoke(b_101, source, event);
                    break;
            }
        } catch (InvocationTargetException e) {
            // The cause is unwrapped so the observer's own exception is what shows up.
            throw new RuntimeException("Failed to call observer method", e.getCause());
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private void a(List<b> calls, LifecycleOwner source, Lifecycle.Event event) {
        if (calls == null) return;

        // Runs the list from last to first; within one event the order follows HashMap iteration,
        // so it is not declaration order.
        for (int i = calls.size() - 1; i >= 0; i--) {
            b call = calls.get(i);
            a(call, source, event);
        }
    }

    /**
     * Holds a method-to-event map, used when merging subclasses, and the same data inverted to
     * event-to-methods, used for dispatch.
     */
    static class a_2 {
        final Map<b, Lifecycle.Event> b;
        final Map<Lifecycle.Event, List<b>> a;

        a_2(Map<b, Lifecycle.Event> handlers) {
            this.b = handlers;
            this.a = new HashMap<>();
            for (Map.Entry<b, Lifecycle.Event> entry : handlers.entrySet()) {
                Lifecycle.Event event = entry.getValue();
                List<b> methods = this.a.get(event);
                if (methods == null) {
                    methods = new ArrayList<>();
                    this.a.put(event, methods);
                }
                methods.add(entry.getKey());
            }
        }
    }

    static class b {
        final int a; // 0: no-arg; 1: owner; 2: owner, event
        final Method b;

        b(int callType, Method method) {
            this.a = callType;
            this.b = method;
            // Lets the observer's non-public annotated methods be invoked.
            this.b.setAccessible(true);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            b that = (b) o;

            // Identity is call type plus method name, not the declaring class, so a subclass
            // override matches the superclass entry and is counted once.
            return a == that.a && b.getName().equals(that.b.getName());
        }

        @Override
        public int hashCode() {
            return 31 * a + b.getName().hashCode();
        }
    }

    /**
     * Adds a handler unless one with the same identity exists. The same event again is ignored,
     * which keeps the first Method seen; a different event throws.
     */
    private static void a(Map<b, Lifecycle.Event> handler,
                          b method, Lifecycle.Event newEvent, Class klass) {
        Lifecycle.Event event = handler.get(method);
        if (event != null && newEvent != event) {
            Method currentMethod = method.b;
            throw new IllegalArgumentException("Method " + currentMethod.getName() + " in " + klass.getName() + " already"
                    + " declared with different @OnLifecycleEvent value: previous"
                    + " value " + event + ", new value " + newEvent);
        } else if (event == null) {
            handler.put(method, newEvent);
        }
    }

    private static a_2 b(Class klass) {
        Class superclass = klass.getSuperclass();
        Map<b, Lifecycle.Event> handlerToEvent = new HashMap<>();
        if (superclass != null) {
            a_2 superInfo = a(superclass);
            if (superInfo != null) {
                // Superclass handlers are copied without the conflict check, so declarations in
                // this class can clash with them.
                handlerToEvent.putAll(superInfo.b);
            }
        }

        Class[] interfaces = klass.getInterfaces();
        for (Class intrfc : interfaces) {
            for (Map.Entry<b, Lifecycle.Event> entry : a(
                    intrfc).b.entrySet()) {
                a(handlerToEvent, entry.getKey(), entry.getValue(), klass);
            }
        }
        Method[] methods = klass.getDeclaredMethods();
        for (Method method : methods) {
            OnLifecycleEvent onEvent = method.getAnnotation(OnLifecycleEvent.class);
            if (onEvent == null) {
                continue;
            }
            Class<?>[] params = method.getParameterTypes();

            int callType = 0;
            if (params.length > 0) {
                callType = 1;
                // The check runs in the reverse direction: the parameter type must be
                // LifecycleOwner or a supertype of it, so the owner can be passed in.
                if (!params[0].isAssignableFrom(LifecycleOwner.class)) {
                    throw new IllegalArgumentException(
                            "invalid parameter type. Must be one and instanceof LifecycleOwner");
                }
            }
            Lifecycle.Event event = onEvent.value();

            if (params.length > 1) {
                callType = 2;
                if (!params[1].isAssignableFrom(Lifecycle.Event.class)) {
                    throw new IllegalArgumentException(
                            "invalid parameter type. second arg must be an event");
                }
                // The event argument is only accepted for ON_ANY, where it says which event fired.
                if (event != Lifecycle.Event.ON_ANY) {
                    throw new IllegalArgumentException(
                            "Second arg is supported only for ON_ANY value");
                }
            }
            if (params.length > 2) {
                throw new IllegalArgumentException("cannot have more than 2 params");
            }
            b observerMethod = new b(callType, method);
            a(handlerToEvent, observerMethod, event, klass);
        }
        a_2 info = new a_2(handlerToEvent);
        // Cached after the whole build, so a scan that throws caches nothing.
        a.put(klass, info);
        return info;
    }

}
