/*
 * Builds JDK dynamic proxies for a single interface and provides a handler that forwards each
 * proxied call by reflection to a wrapped DelegateTarget. createProxy creates the proxy object,
 * and DelegatingHandler finds the called method again by name and parameter types and invokes it
 * on impl.
 */
package proxy;

import delegate.DelegateTarget;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Builds JDK dynamic proxies whose calls are forwarded through an {@link InvocationHandler}.
 */
public final class ProxyFactory {

    /** Builds a dynamic proxy of the given interface, or returns null when there is no handler. */
    public static <T> T createProxy(final Class<T> interfaceType, final InvocationHandler handler) {
        if (handler == null) {
            return null;
        }
        // The proxy is defined in ProxyFactory's class loader, so interfaceType must be visible
        // there.
        return interfaceType.cast(
                Proxy.newProxyInstance(
                        ProxyFactory.class.getClassLoader(),
                        new Class<?>[] {interfaceType},
                        handler));
    }

    /**
     * Forwards every proxied method call to the same-named method of the wrapped target,
     * resolved through the target's class loader.
     */
    public static final class DelegatingHandler implements InvocationHandler {

        public final DelegateTarget impl;

        public DelegatingHandler(final DelegateTarget impl) {
            this.impl = impl;
        }

        @Override
        public final Object invoke(
                final Object proxy, final Method method, final Object[] args)
                throws Throwable {
            // Unwrap InvocationTargetException so callers observe the real cause.
            try {
                // The declaring interface is reloaded by name through DelegateTarget's loader, so
                // the method found may belong to a different Class object than the proxy's.
                return Class.forName(
                                method.getDeclaringClass().getName(),
                                true,
                                DelegateTarget.class.getClassLoader())
                        .getDeclaredMethod(method.getName(), method.getParameterTypes())
                        .invoke(impl, args);
            } catch (InvocationTargetException ite) {
                // The target's own exception is rethrown unchanged.
                throw ite.getTargetException();
            } catch (ReflectiveOperationException cause) {
                // Lookup and access failures are wrapped with the method in the message.
                throw new RuntimeException("Reflection failed for method " + method, cause);
            }
        }
    }
}
