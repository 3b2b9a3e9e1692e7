// Stand-in for the Gloop library, which can't be had here: the bson codec for Gloop models.
package io.toro.gloop.mongodb;

import io.toro.gloop.object.property.GloopModel;

import java.util.List;
import java.util.stream.Collectors;

import org.bson.BsonReader;
import org.bson.BsonWriter;
import org.bson.Document;
import org.bson.codecs.Codec;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.DocumentCodec;
import org.bson.codecs.EncoderContext;

/**
 * A model's properties become a document: nested models sub-documents, arrays lists, other values
 * as they are; properties with no value are left out. A document decodes to a model that allows
 * extra properties.
 */
public class GloopMongoCodec implements Codec<GloopModel> {

    private final DocumentCodec documentCodec = new DocumentCodec();

    @Override
    public void encode(BsonWriter writer, GloopModel model, EncoderContext encoderContext) {
        documentCodec.encode(writer, (Document) toBson(model), encoderContext);
    }

    @Override
    public GloopModel decode(BsonReader reader, DecoderContext decoderContext) {
        return (GloopModel) fromBson("document", documentCodec.decode(reader, decoderContext));
    }

    @Override
    public Class<GloopModel> getEncoderClass() {
        return GloopModel.class;
    }

    private static Object toBson(Object value) {
        if (value instanceof GloopModel) {
            Document document = new Document();
            ((GloopModel) value).getProperties().forEach((name, property) -> {
                if (property.getValue() != null)
                    document.put(name, toBson(property.getValue()));
            });
            return document;
        }
        if (value instanceof List)
            return ((List<?>) value).stream().map(GloopMongoCodec::toBson).collect(Collectors.toList());
        return value;
    }

    private static Object fromBson(String name, Object value) {
        if (value instanceof Document) {
            GloopModel model = new GloopModel(name, false, true);
            ((Document) value).forEach((key, item) -> model.put(key, fromBson(key, item)));
            return model;
        }
        if (value instanceof List)
            return ((List<?>) value).stream().map(item -> fromBson(name, item)).collect(Collectors.toList());
        return value;
    }
}
