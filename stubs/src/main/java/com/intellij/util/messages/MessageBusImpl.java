// Stand-in of the IntelliJ Platform's message bus: syncPublisher calls every subscriber at once on the calling thread
// (a subscriber's exception is thrown after the others were called).
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MessageBusImpl implements MessageBus, Disposable {
    private final List<Conn> connections = new CopyOnWriteArrayList<>();

    @Override
    @SuppressWarnings("unchecked")
    public <L> L syncPublisher(Topic<L> topic) {
        Class<L> type = topic.getListenerClass();
        // A new proxy is made on every call, so two publishers of one topic are never equal here;
        // the platform caches one publisher per topic.
        return (L) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) return objectMethod(proxy, method, args, topic);
            Throwable failure = null;
            for (Conn c : connections) {
                for (Object h : c.handlers(topic)) {
                    try {
                        method.invoke(h, args);
                    } catch (InvocationTargetException e) {
                        if (failure == null) failure = e.getCause();
                    }
                }
            }
            if (failure != null) throw failure;
            return null;
        });
    }

    private static Object objectMethod(Object proxy, Method m, Object[] args, Topic<?> topic) {
        switch (m.getName()) {
            case "equals": return proxy == args[0];
            case "hashCode": return System.identityHashCode(proxy);
            default: return "publisher of " + topic;
        }
    }

    @Override
    public MessageBusConnection connect() {
        Conn c = new Conn();
        connections.add(c);
        return c;
    }

    @Override
    public MessageBusConnection connect(Disposable parent) {
        MessageBusConnection c = connect();
        Disposer.register(parent, c);
        return c;
    }

    @Override
    public void dispose() {
        connections.clear();
    }

    private final class Conn implements MessageBusConnection {
        private final List<Object[]> subs = new CopyOnWriteArrayList<>();

        @Override
        public <L> void subscribe(Topic<L> topic, L handler) {
            subs.add(new Object[]{topic, handler});
        }

        List<Object> handlers(Topic<?> topic) {
            List<Object> out = new ArrayList<>();
            for (Object[] s : subs) if (s[0] == topic) out.add(s[1]);
            return out;
        }

        @Override
        public void disconnect() {
            connections.remove(this);
        }

        @Override
        public void dispose() {
            disconnect();
        }
    }
}
