// Stand-in for the Gloop library, which can't be had here.
package io.toro.gloop.object.property;

/**
 * A string property.
 */
public class GloopString extends GloopObject {

    public GloopString(String name, String value) {
        super(name, "string", value);
    }
}
