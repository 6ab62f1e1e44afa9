/*
 * Lets any object receive lifecycle events by scanning its class with reflection for methods
 * annotated with OnLifecycleEvent, then calling them when the state changes. The constructor
 * resolves the wrapped object's class to a CallbackInfo. createInfo builds that info once per
 * class and keeps it in the static sInfoCache. It merges the handlers of the superclass and of
 * each implemented interface before adding the class's own annotated methods. Each event passed to
 * onStateChanged goes first to the handlers for that exact event and then to the ON_ANY handlers.
 * A MethodReference's call type fixes how many arguments a handler gets.
 */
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

    private final Object mWrapped;
    /**
     * Handlers for the wrapped object's runtime class; the cache shares this object with every
     * observer that wraps the same class.
     */
    private final CallbackInfo mInfo;

    ReflectiveGenericLifecycleObserver(Object wrapped) {
        mWrapped = wrapped;
        // Resolving here means a badly declared handler throws IllegalArgumentException when the
        // observer is constructed, not when the first event arrives.
        mInfo = getInfo(mWrapped.getClass());
    }

    /**
     * Keyed by class. createInfo fills it for each class and interface it reaches on the way up
     * the hierarchy, so a later lookup returns the stored info without scanning again.
     */
    static final Map<Class, CallbackInfo> sInfoCache = new HashMap<>();

    private static CallbackInfo getInfo(Class klass) {
        CallbackInfo info = sInfoCache.get(klass);
        if (info != null) return info;
        return createInfo(klass);
    }


    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        invokeCallbacks(mInfo, source, event);
    }

    private void invokeCallbacks(CallbackInfo callbackInfo, LifecycleOwner source,
                   Lifecycle.Event event) {
        List<MethodReference> calls = callbackInfo.mEventToHandlers.get(event);
        invokeMethodsForEvent(calls, source, event);
        // ON_ANY handlers run after the specific ones and receive the real event, so a
        // two-argument ON_ANY method sees, for example, ON_START rather than ON_ANY.
        invokeMethodsForEvent(callbackInfo.mEventToHandlers.get(Lifecycle.Event.ON_ANY), source, event);
    }

    private void invokeCallback(MethodReference observerMethod, LifecycleOwner source,
                   Lifecycle.Event event) {
        try {
            // The call type chosen in createInfo fixes the arguments: 0 passes none, 1 the owner,
            // 2 the owner and the event; any other value makes no call.
            switch (observerMethod.mCallType) {
                case 0:
                    observerMethod.mMethod.invoke(mWrapped);
                    break;
                case 1:
                    observerMethod.mMethod.invoke(mWrapped, source);
                    break;
                case 2:
                    observerMethod.mMethod.invoke(mWrapped, source, event);
                    break;
            }
        } catch (InvocationTargetException e) {
            // The exception thrown by the handler is unwrapped from the reflection wrapper, so the
            // RuntimeException's cause is what the method itself threw.
            throw new RuntimeException("Failed to call observer method", e.getCause());
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private void invokeMethodsForEvent(List<MethodReference> calls, LifecycleOwner source, Lifecycle.Event event) {
        if (calls == null) return;

        // The list order comes from iterating the handler map in CallbackInfo, so this
        // last-to-first walk need not follow declaration order.
        for (int i = calls.size() - 1; i >= 0; i--) {
            MethodReference call = calls.get(i);
            invokeCallback(call, source, event);
        }
    }

    /**
     * Holds a class's handlers in two shapes: handler to event, which subclasses and implementers
     * merge, and event to handler list, which dispatch reads.
     */
    static class CallbackInfo {
        final Map<MethodReference, Lifecycle.Event> mHandlerToEvent;
        final Map<Lifecycle.Event, List<MethodReference>> mEventToHandlers;

        CallbackInfo(Map<MethodReference, Lifecycle.Event> handlers) {
            this.mHandlerToEvent = handlers;
            this.mEventToHandlers = new HashMap<>();
            // Inverts the map; for example {a→ON_START, b→ON_START, c→ON_STOP} yields ON_START→[a,
            // b] in map iteration order and ON_STOP→[c].
            for (Map.Entry<MethodReference, Lifecycle.Event> entry : handlers.entrySet()) {
                Lifecycle.Event event = entry.getValue();
                List<MethodReference> methods = this.mEventToHandlers.get(event);
                if (methods == null) {
                    methods = new ArrayList<>();
                    this.mEventToHandlers.put(event, methods);
                }
                methods.add(entry.getKey());
            }
        }
    }

    /**
     * Equality ignores the declaring class and the exact parameter types, so a subclass override
     * with the same name and argument count matches the inherited entry.
     */
    static class MethodReference {
        final int mCallType; // 0: no-arg; 1: owner; 2: owner, event
        final Method mMethod;

        MethodReference(int callType, Method method) {
            this.mCallType = callType;
            this.mMethod = method;
            // Allows annotated methods that are private or package-private to be called through
            // reflection.
            this.mMethod.setAccessible(true);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            MethodReference that = (MethodReference) o;

            return mCallType == that.mCallType && mMethod.getName().equals(that.mMethod.getName());
        }

        @Override
        public int hashCode() {
            // For example, a one-argument method named onStart hashes to 31 * 1 +
            // "onStart".hashCode(); equals compares the same two fields.
            return 31 * mCallType + mMethod.getName().hashCode();
        }
    }

    private static void verifyAndPutHandler(Map<MethodReference, Lifecycle.Event> handler,
                          MethodReference method, Lifecycle.Event newEvent, Class klass) {
        // An entry already present with the same event is kept as it is. The same name and call
        // type bound to a different event is rejected: a superclass onStart(owner) on ON_START
        // plus a subclass onStart(owner) on ON_RESUME throws.
        Lifecycle.Event event = handler.get(method);
        if (event != null && newEvent != event) {
            Method currentMethod = method.mMethod;
            throw new IllegalArgumentException("Method " + currentMethod.getName() + " in " + klass.getName() + " already"
                    + " declared with different @OnLifecycleEvent value: previous"
                    + " value " + event + ", new value " + newEvent);
        } else if (event == null) {
            handler.put(method, newEvent);
        }
    }

    private static CallbackInfo createInfo(Class klass) {
        // Superclass handlers are copied in unchecked. Interface handlers and the class's own
        // handlers then pass through verifyAndPutHandler, which catches conflicting events.
        Class superclass = klass.getSuperclass();
        Map<MethodReference, Lifecycle.Event> handlerToEvent = new HashMap<>();
        if (superclass != null) {
            CallbackInfo superInfo = getInfo(superclass);
            if (superInfo != null) {
                handlerToEvent.putAll(superInfo.mHandlerToEvent);
            }
        }

        Class[] interfaces = klass.getInterfaces();
        for (Class intrfc : interfaces) {
            for (Map.Entry<MethodReference, Lifecycle.Event> entry : getInfo(
                    intrfc).mHandlerToEvent.entrySet()) {
                verifyAndPutHandler(handlerToEvent, entry.getKey(), entry.getValue(), klass);
            }
        }
        // Only this class's own methods, private ones included; inherited handlers already came in
        // through the superclass info.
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
                // The parameter type must be LifecycleOwner or one of its supertypes, such as
                // Object, so that any owner can be passed in.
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
                // Only an ON_ANY handler may take the event as a second argument; an (owner,
                // event) method annotated ON_STOP is rejected.
                if (event != Lifecycle.Event.ON_ANY) {
                    throw new IllegalArgumentException(
                            "Second arg is supported only for ON_ANY value");
                }
            }
            // This check runs after the first two parameters are checked, so a three-parameter
            // method with a wrong first type fails with the parameter-type message instead.
            if (params.length > 2) {
                throw new IllegalArgumentException("cannot have more than 2 params");
            }
            MethodReference observerMethod = new MethodReference(callType, method);
            verifyAndPutHandler(handlerToEvent, observerMethod, event, klass);
        }
        CallbackInfo info = new CallbackInfo(handlerToEvent);
        // Stored only after a scan succeeds; a class whose scan throws is scanned again on the
        // next lookup.
        sInfoCache.put(klass, info);
        return info;
    }

}
