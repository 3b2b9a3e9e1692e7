// Stand-in for the Gloop library, which can't be had here: builds Gloop models.
package io.toro.gloop.object.builder;

import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects a model's name, shape and properties; {@link #build()} makes the model.
 */
public final class GloopModelBuilder {

    private final String name;
    private final List<GloopObject> properties = new ArrayList<>();
    private String reference;
    private boolean allowExtraProperties;
    private boolean array;
    private Object value;

    private GloopModelBuilder(String name) {
        this.name = name;
    }

    public static GloopModelBuilder New(String name) {
        return new GloopModelBuilder(name);
    }

    /**
     * The model gets the properties of the model definition of that name.
     */
    public GloopModelBuilder reference(String reference) {
        this.reference = reference;
        return this;
    }

    public GloopModelBuilder property(GloopObject property) {
        properties.add(property);
        return this;
    }

    public GloopModelBuilder property(GloopModelBuilder property) {
        return property(property.build());
    }

    public GloopModelBuilder allowExtraProperties(boolean allowExtraProperties) {
        this.allowExtraProperties = allowExtraProperties;
        return this;
    }

    public GloopModelBuilder array(boolean array) {
        this.array = array;
        return this;
    }

    public GloopModelBuilder value(Object value) {
        this.value = value;
        return this;
    }

    public GloopModel build() {
        GloopModel model = new GloopModel(name, array, allowExtraProperties);
        if (reference != null)
            model.getProperties().putAll(((GloopModel) GloopObject.fromGloopDoc(name + "#" + reference)).getProperties());
        properties.forEach(property -> model.getProperties().put(property.getName(), property));
        model.setValue(value);
        return model;
    }
}
