// Stand-in for the Gloop library, which can't be had here: a model of named properties, or an array
// model whose value is a list or a cursor.
package io.toro.gloop.object.property;

import io.toro.gloop.Gloop;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A Gloop model. {@code get(name)} gives a property's value and {@code get(name + "$Gloop")} the
 * property itself.
 */
public class GloopModel extends GloopObject {

    private static final String PROPERTY_SUFFIX = "$Gloop";

    private final Map<String, GloopObject> properties = new LinkedHashMap<>();
    private final boolean array;
    private final boolean allowExtraProperties;

    public GloopModel(String name, boolean array, boolean allowExtraProperties) {
        super(name, "model", null);
        this.array = array;
        this.allowExtraProperties = allowExtraProperties;
    }

    public Map<String, GloopObject> getProperties() {
        return properties;
    }

    /**
     * Sets a property's value; a GloopModel value takes the property's place as a nested model.
     */
    public void put(String name, Object value) {
        GloopObject property = properties.get(name);
        if (property == null && !allowExtraProperties)
            throw new IllegalArgumentException("Model '" + getName() + "' has no property '" + name + "'");
        if (property == null || value instanceof GloopModel)
            properties.put(name, value instanceof GloopModel ? (GloopModel) value : new GloopObject(name, "object", value));
        else
            property.setValue(value);
    }

    public Object get(String name) {
        if (name.endsWith(PROPERTY_SUFFIX))
            return properties.get(name.substring(0, name.length() - PROPERTY_SUFFIX.length()));
        GloopObject property = properties.get(name);
        return property == null ? null : property.getValue();
    }

    /**
     * An array model gives its list or cursor; any other model gives itself once it, or a model
     * inside it, holds a value, and null before.
     */
    @Override
    public Object getValue() {
        if (array)
            return super.getValue();
        return properties.values().stream().anyMatch(property -> property.getValue() != null) ? this : null;
    }

    /**
     * An array model takes a list or a cursor; any other model takes the properties of a model.
     */
    @Override
    public void setValue(Object value) {
        if (value instanceof GloopModel && !array)
            properties.putAll(((GloopModel) value).properties);
        else
            super.setValue(value);
    }

    public <T> T getValue(Class<T> toClass) {
        return Gloop.convert(this, toClass);
    }

    /**
     * Appends an item to an array model.
     */
    public void leftShift(Object item) {
        if (super.getValue() == null)
            super.setValue(new ArrayList<>());
        ((List<Object>) super.getValue()).add(item);
    }
}
