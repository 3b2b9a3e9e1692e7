// Stand-in for the Gloop library, which can't be had here: a named property with a value, and the
// reader of Gloop doc text that builds properties and models from it.
package io.toro.gloop.object.property;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A property of a Gloop model. Its type is the doc text's type name: a {@code long} property holds
 * a Long, whatever number is put.
 */
public class GloopObject {

    // name, #reference, [] (array), * (extra properties allowed), :type fields, { opening a model;
    // or a } closing one
    private static final Pattern DOC_ENTRY = Pattern.compile(
        "([\\w$]+)(#[\\w.$]+)?(\\[])?(\\*)?(:[\\w.:]*)?\\s*(\\{)?|}");

    private final String name;
    private final String type;
    private Object value;

    public GloopObject(String name, String type, Object value) {
        this.name = name;
        this.type = type;
        setValue(value);
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = "long".equals(type) && value instanceof Number ? (Object) ((Number) value).longValue() : value;
    }

    /**
     * Builds the property that the doc text describes. A model with a {@code #reference} gets the
     * properties of the definition of that name, read from the classpath resource
     * {@code reference/with/slashes.model}.
     */
    public static GloopObject fromGloopDoc(String doc) {
        Deque<GloopModel> openModels = new ArrayDeque<>();
        GloopObject root = null;
        Matcher entry = DOC_ENTRY.matcher(doc);
        while (entry.find()) {
            if (entry.group(1) == null) {
                openModels.pop();
                continue;
            }
            String name = entry.group(1);
            String reference = entry.group(2);
            GloopObject property;
            if (reference != null || entry.group(3) != null || entry.group(6) != null) {
                GloopModel model = new GloopModel(name, entry.group(3) != null, entry.group(4) != null);
                if (reference != null)
                    model.getProperties().putAll(definition(reference.substring(1)).getProperties());
                property = model;
            } else {
                String[] typeFields = entry.group(5) == null ? new String[0] : entry.group(5).split(":");
                property = new GloopObject(name, typeFields.length > 1 ? typeFields[1] : "string", null);
            }
            if (openModels.isEmpty())
                root = root == null ? property : root;
            else
                openModels.peek().getProperties().put(name, property);
            if (entry.group(6) != null)
                openModels.push((GloopModel) property);
        }
        return root;
    }

    private static GloopModel definition(String reference) {
        try (InputStream in = GloopObject.class.getResourceAsStream("/" + reference.replace('.', '/') + ".model")) {
            if (in == null)
                throw new IllegalArgumentException("No model definition '" + reference + "'");
            return (GloopModel) fromGloopDoc(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
