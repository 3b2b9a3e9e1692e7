// Stand-in for the Gloop library, which can't be had here: the converter type that Gloop holds.
package io.toro.gloop.object.converter;

/**
 * Converts objects between Gloop models and other types.
 */
public interface GloopObjectConverter {

    boolean supports(Class from, Class to);

    Object convertTo(Object obj, Class toClass);
}
