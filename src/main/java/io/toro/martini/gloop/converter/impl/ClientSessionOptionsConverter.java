/*
 * Converts MongoDB ClientSessionOptions to and from a Gloop model named clientSessionOptions,
 * carrying the causal-consistency flag and, when present, the default transaction options. Both
 * directions hand the nested transaction options to a fresh TransactionOptionsConverter. convertTo
 * picks the direction from the input's type.
 */
package io.toro.martini.gloop.converter.impl;

import com.google.common.base.Converter;
import com.mongodb.ClientSessionOptions;
import com.mongodb.TransactionOptions;

import io.toro.gloop.object.builder.GloopModelBuilder;
import io.toro.gloop.object.converter.GloopObjectConverter;
import io.toro.gloop.object.property.GloopModel;

import org.springframework.stereotype.Component;

@Component
public class ClientSessionOptionsConverter extends Converter<ClientSessionOptions, GloopModel> implements GloopObjectConverter {

    static final String CLIENT_SESSION_OPTIONS = "clientSessionOptions";
    static final String CLIENT_SESSION_OPTIONS_REFERENCE = "io.toro.martini.mongodb.ClientSessionOptions";
    static final String CAUSALLY_CONSISTENT = "causallyConsistent";
    static final String TRANSACTION_OPTIONS = "transactionOptions";


    @Override
    protected GloopModel doForward(ClientSessionOptions options) {

        // The reference ties the model to a fixed Gloop model definition, whose properties the put
        // calls below fill.
        GloopModel clientSessionOptionsModel = GloopModelBuilder.New(CLIENT_SESSION_OPTIONS)
            .reference(CLIENT_SESSION_OPTIONS_REFERENCE)
            .build();

        // causally consistent
        clientSessionOptionsModel.put(CAUSALLY_CONSISTENT, options.isCausallyConsistent());

        // transaction options
        TransactionOptions transactionOptions = options.getDefaultTransactionOptions();
        // Skipped when absent; doBackward reads a nested model whose value is null as meaning no
        // transaction options.
        if (transactionOptions != null)
            clientSessionOptionsModel.put(TRANSACTION_OPTIONS, new TransactionOptionsConverter().doForward(transactionOptions));

        return clientSessionOptionsModel;
    }

    @Override
    protected ClientSessionOptions doBackward(GloopModel clientSessionOptionsModel) {
        // Only fields present in the model are applied, and unset ones keep the builder's
        // defaults.
        ClientSessionOptions.Builder builder = ClientSessionOptions.builder();
        // causally consistent
        if (clientSessionOptionsModel.get(CAUSALLY_CONSISTENT) != null)
            builder.causallyConsistent((Boolean) clientSessionOptionsModel.get(CAUSALLY_CONSISTENT));

        // transaction options
        GloopModel transactionOptionsModel = (GloopModel) clientSessionOptionsModel.get(TRANSACTION_OPTIONS + "$Gloop");
        // The '$Gloop' suffix fetches the nested model wrapper itself rather than its value, and a
        // null value in that wrapper means no transaction options were stored.
        if (transactionOptionsModel.getValue() != null)
            builder.defaultTransactionOptions(new TransactionOptionsConverter().doBackward(transactionOptionsModel));

        return builder.build();
    }

    @Override
    public boolean supports(Class from, Class to) {
        return (ClientSessionOptions.class.isAssignableFrom(from) && GloopModel.class.isAssignableFrom(to)) ||
            (GloopModel.class.isAssignableFrom(from) && ClientSessionOptions.class.isAssignableFrom(to));
    }

    @Override
    public Object convertTo(Object obj, Class toClass) {
        // Any ClientSessionOptions input converts forward without checking toClass, and inputs
        // matching neither branch end in AssertionError.
        if (obj instanceof ClientSessionOptions) {
            return doForward((ClientSessionOptions) obj);
        } else if (obj instanceof GloopModel && ClientSessionOptions.class.isAssignableFrom(toClass)) {
            return doBackward((GloopModel) obj);
        }
        throw new AssertionError("Not supported for conversion");
    }

}
