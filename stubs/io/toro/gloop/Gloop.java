// Stand-in for the Gloop library, which can't be had here: it holds the converters the host hands
// it and runs services, a service being the public static Java method that its name gives.
package io.toro.gloop;

import io.toro.gloop.exception.GloopException;
import io.toro.gloop.object.converter.GloopObjectConverter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Entry point of the Gloop engine.
 */
public final class Gloop {

    private static volatile List<GloopObjectConverter> objectConverters = new ArrayList<>();

    private Gloop() {
    }

    /**
     * Replaces the converters that {@link #convert(Object, Class)} chooses from.
     */
    public static void setObjectConverters(Collection<? extends GloopObjectConverter> converters) {
        objectConverters = new ArrayList<>(converters);
    }

    /**
     * Converts the object with the first converter that supports its class and the target.
     */
    public static <T> T convert(Object obj, Class<T> toClass) {
        for (GloopObjectConverter converter : objectConverters) {
            if (converter.supports(obj.getClass(), toClass))
                return toClass.cast(converter.convertTo(obj, toClass));
        }
        throw new IllegalArgumentException("No converter from " + obj.getClass().getName() + " to " + toClass.getName());
    }

    /**
     * Runs the service named {@code fully.qualified.ClassName.methodName} with the input.
     */
    public static Object invokeGloop(String service, Object input) throws GloopException {
        int dot = service.lastIndexOf('.');
        try {
            for (Method method : Class.forName(service.substring(0, dot)).getMethods()) {
                if (method.getName().equals(service.substring(dot + 1)) && Modifier.isStatic(method.getModifiers()) &&
                    method.getParameterCount() == 1 && (input == null || method.getParameterTypes()[0].isInstance(input)))
                    return method.invoke(null, input);
            }
        } catch (ClassNotFoundException | IllegalAccessException | StringIndexOutOfBoundsException e) {
            throw new GloopException("Service '" + service + "' can't be run", e);
        } catch (InvocationTargetException e) {
            throw new GloopException("Service '" + service + "' failed", e.getCause());
        }
        throw new GloopException("No service '" + service + "' takes this input", null);
    }
}
