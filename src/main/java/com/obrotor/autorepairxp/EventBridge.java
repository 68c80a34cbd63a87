/*
 * Registers a plain lambda as a listener on a Fabric event whose classes are named only as
 * strings. register reads the static event field, checks that it is a Fabric Event, builds a
 * dynamic proxy implementing the callback interface and registers that proxy. Every event call is
 * then forwarded to the CallbackBody with its raw argument array. The classes are resolved at call
 * time, so register throws if any of them is absent.
 */
package com.obrotor.autorepairxp;

import java.lang.reflect.Proxy;

import net.fabricmc.fabric.api.event.Event;

final class EventBridge {

    private EventBridge() {
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    static void register(String eventClassName, String eventFieldName, String callbackClassName, CallbackBody body)
            throws ReflectiveOperationException {
        Class<?> eventClass = Class.forName(eventClassName);
        Object event = eventClass.getField(eventFieldName).get(null);
        if (!(event instanceof Event fabricEvent)) {
            throw new IllegalStateException(eventClassName + "." + eventFieldName + " is not a Fabric Event");
        }

        Class<?> callbackClass = Class.forName(callbackClassName);
        Object callback = Proxy.newProxyInstance(
                callbackClass.getClassLoader(),
                new Class<?>[]{callbackClass},
                (proxy, method, args) -> {
                    // Object methods are answered locally with identity semantics, so the body
                    // never sees them and the proxy behaves correctly inside the event's
                    // collections.
                    if (method.getDeclaringClass() == Object.class) {
                        return switch (method.getName()) {
                            case "toString" -> "AutoRepairXP callback for " + callbackClassName;
                            case "hashCode" -> System.identityHashCode(proxy);
                            case "equals" -> proxy == (args == null ? null : args[0]);
                            default -> null;
                        };
                    }

                    // The body's return value becomes the interface method's return value;
                    // returning null suits void callbacks.
                    return body.invoke(args);
                }
        );
        fabricEvent.register(callback);
    }

    @FunctionalInterface
    interface CallbackBody {
        Object invoke(Object[] args) throws Throwable;
    }
}
