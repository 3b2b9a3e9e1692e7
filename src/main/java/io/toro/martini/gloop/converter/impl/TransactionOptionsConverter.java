/*
 * Converts MongoDB TransactionOptions to and from a Gloop model that holds the read concern as a
 * string, plus nested models for write concern, read preference (with tags and max staleness) and
 * max commit time. doForward encodes each driver value as a fixed string label from the constants,
 * and doBackward maps the same labels back to driver constants and builder calls, so both
 * directions must keep their label sets in step. Durations are written in milliseconds, and units
 * are read back through TimeUnit.valueOf with milliseconds as the fallback. Unsupported write
 * concern values or read preference names throw IllegalArgumentException.
 */
package io.toro.martini.gloop.converter.impl;

import com.google.common.base.Converter;
import com.mongodb.ReadConcern;
import com.mongodb.ReadConcernLevel;
import com.mongodb.ReadPreference;
import com.mongodb.Tag;
import com.mongodb.TagSet;
import com.mongodb.TaggableReadPreference;
import com.mongodb.TransactionOptions;
import com.mongodb.WriteConcern;

import io.toro.gloop.object.builder.GloopModelBuilder;
import io.toro.gloop.object.converter.GloopObjectConverter;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class TransactionOptionsConverter extends Converter<TransactionOptions, GloopModel> implements GloopObjectConverter {

    static final String AVAILABLE = "AVAILABLE";
    static final String TRANSACTION_OPTIONS = "TransactionOptions";
    static final String TRANSACTION_OPTIONS_REFERENCE = "io.toro.martini.mongodb.TransactionOptions";
    static final String ACKNOWLEDGED = "acknowledged";
    static final String DEFAULT = "default";
    static final String JOURNAL = "journal";
    static final String MAJORITY = "majority";
    static final String MAX_COMMIT_TIME = "maxCommitTime";
    /**
     * Keys ending in '$Gloop' return the nested model object itself, into which child properties
     * are put, rather than a plain value.
     */
    static final String MAX_COMMIT_TIME_MODEL = "maxCommitTime$Gloop";
    static final String MAX_STALENESS = "maxStaleness";
    static final String MILLISECONDS = "MILLISECONDS";
    static final String NAME = "name";
    static final String NEAREST = "nearest";
    static final String PRIMARY = "primary";
    static final String PRIMARY_PREFERRED = "primaryPreferred";
    static final String READ_CONCERN = "readConcern";
    static final String READ_PREFERENCE_MODEL = "readPreference$Gloop";
    static final String SECONDARY = "secondary";
    static final String SECONDARY_PREFERRED = "secondaryPreferred";
    static final String TAG = "tag";
    static final String TAGS = "tags$Gloop";
    static final String TIME_UNIT = "timeUnit";
    static final String TRANSACTION_OPTIONS_MODEL = "transactionOptions$Gloop";
    static final String TYPE = "type";
    static final String UNACKNOWLEDGED = "unacknowledged";
    static final String VALUE = "value";
    static final String W = "w";
    static final String W_1 = "w1";
    static final String W_2 = "w2";
    static final String W_3 = "w3";
    static final String W_TIMEOUT_MS = "wTimeoutMS";
    static final String WRITE_CONCERN_MODEL = "writeConcern$Gloop";

    @Override
    protected GloopModel doForward(TransactionOptions from) {

        // The referenced definition is expected to supply the nested writeConcern, readPreference
        // and maxCommitTime models, since they are fetched and written into below without being
        // created.
        GloopModel transactionOptionsModel = GloopModelBuilder.New(TRANSACTION_OPTIONS)
            .reference(TRANSACTION_OPTIONS_REFERENCE)
            .build();

        // A level such as ReadConcernLevel.MAJORITY is stored by its string value 'majority'. A
        // read concern with no level is stored as 'default', which doBackward maps to
        // ReadConcern.DEFAULT. A null read concern leaves the property unset.
        if (from.getReadConcern() != null && from.getReadConcern().getLevel() != null)
            transactionOptionsModel.put(READ_CONCERN, from.getReadConcern().getLevel().getValue());
        else if (from.getReadConcern() != null && from.getReadConcern().getLevel() == null)
            transactionOptionsModel.put(READ_CONCERN, DEFAULT);

        // write concern
        WriteConcern writeConcern = from.getWriteConcern();
        GloopModel writeConcernModel = (GloopModel) transactionOptionsModel.get(WRITE_CONCERN_MODEL);
        if (writeConcern != null) {
            Object w = writeConcern.getWObject();
            // A null w object is stored as 'acknowledged'; otherwise only 'majority' and the
            // integers 0 to 3 have labels, e.g. w=2 becomes 'w2', and any other value, such as 4,
            // is rejected.
            if (w == null) {
                writeConcernModel.put(W, ACKNOWLEDGED);
            } else if (writeConcern.getWObject().equals(MAJORITY)) {
                writeConcernModel.put(W, MAJORITY);
            } else if (writeConcern.getWObject().equals(0)) {
                writeConcernModel.put(W, UNACKNOWLEDGED);
            } else if (writeConcern.getWObject().equals(1)) {
                writeConcernModel.put(W, W_1);
            } else if (writeConcern.getWObject().equals(2)) {
                writeConcernModel.put(W, W_2);
            } else if (writeConcern.getWObject().equals(3)) {
                writeConcernModel.put(W, W_3);
            } else {
                throw new IllegalArgumentException("W object '" + writeConcern.getWObject() + "' is unsupported");
            }
            // The timeout is stored in milliseconds with no unit label, under the W_TIMEOUT_MS key
            // that doBackward reads.
            writeConcernModel.put(W_TIMEOUT_MS, writeConcern.getWTimeout(TimeUnit.MILLISECONDS));
            writeConcernModel.put(JOURNAL, writeConcern.getJournal());
        }

        // read preference
        ReadPreference readPreference = from.getReadPreference();
        final GloopModel readPreferenceModel = (GloopModel) transactionOptionsModel.get(READ_PREFERENCE_MODEL);
        if (readPreference != null) {
            // The driver's read preference name selects one of five labels, which equal the names
            // themselves; any other name throws.
            if (NEAREST.equals(readPreference.getName())) {
                readPreferenceModel.put(TYPE, NEAREST);
            } else if (PRIMARY.equals(readPreference.getName())) {
                readPreferenceModel.put(TYPE, PRIMARY);
            } else if (PRIMARY_PREFERRED.equals(readPreference.getName())) {
                readPreferenceModel.put(TYPE, PRIMARY_PREFERRED);
            } else if (SECONDARY.equals(readPreference.getName())) {
                readPreferenceModel.put(TYPE, SECONDARY);
            } else if (SECONDARY_PREFERRED.equals(readPreference.getName())) {
                readPreferenceModel.put(TYPE, SECONDARY_PREFERRED);
            } else {
                throw new IllegalArgumentException("Read preference type '" + readPreference.getName() + "' is " +
                    "unsupported");
            }

            GloopModel tagsModel = (GloopModel) readPreferenceModel.get(TAGS);
            // Only taggable preferences carry tags and staleness, so for primary the tags model is
            // left untouched.
            if (readPreference instanceof TaggableReadPreference) {
                TaggableReadPreference taggablePreference = (TaggableReadPreference) readPreference;
                List<TagSet> tagsList = taggablePreference.getTagSetList();
                // All tag sets are flattened into one list of name/value models, so two sets {a=1}
                // and {b=2} become two entries that getTags later rebuilds as a single set {a=1,
                // b=2}.
                for (TagSet tags : tagsList) {
                    tags.forEach(tag -> {
                        tagsModel.leftShift(GloopModelBuilder.New(TAG)
                            .property(new GloopString(NAME, tag.getName()))
                            .property(new GloopString(VALUE, tag.getValue()))
                            .build());
                    });
                }
                // max staleness
                readPreferenceModel.put(MAX_STALENESS, taggablePreference.getMaxStaleness(TimeUnit.MILLISECONDS));
                // The timeUnit label is written only with a non-null staleness, which is why
                // doBackward defaults the unit when it is missing.
                if (taggablePreference.getMaxStaleness(TimeUnit.MILLISECONDS) != null) {
                    readPreferenceModel.put(TIME_UNIT, MILLISECONDS);
                }
            }
        }

        // max commit time
        GloopModel maxCommitTimeModel = (GloopModel) transactionOptionsModel.get(MAX_COMMIT_TIME_MODEL);
        // Commit time is written in milliseconds with its unit label only when set; otherwise the
        // nested model gets no values.
        if (from.getMaxCommitTime(TimeUnit.MILLISECONDS) != null) {
            maxCommitTimeModel.put(MAX_COMMIT_TIME, from.getMaxCommitTime(TimeUnit.MILLISECONDS));
            maxCommitTimeModel.put(TIME_UNIT, MILLISECONDS);
        }

        return transactionOptionsModel;
    }

    @Override
    protected TransactionOptions doBackward(GloopModel transactionOptionsModel) {
        // A model whose value is null stands for absent options and yields null rather than an
        // empty TransactionOptions.
        if (transactionOptionsModel.getValue() == null)
            return null;

        TransactionOptions.Builder transactionOptions = TransactionOptions.builder();

        // read concern
        String readConcern = (String) transactionOptionsModel.get(READ_CONCERN);
        if (DEFAULT.equals(readConcern)) {
            transactionOptions.readConcern(ReadConcern.DEFAULT);
        } else if (readConcern != null) {
            // Any other string is parsed by ReadConcernLevel.fromString, e.g. 'majority' gives a
            // majority read concern.
            transactionOptions.readConcern(new ReadConcern(ReadConcernLevel.fromString(readConcern)));
        }

        // write concern
        GloopModel writeConcernModel = (GloopModel) transactionOptionsModel.get(WRITE_CONCERN_MODEL);
        WriteConcern writeConcern;
        // The w labels are the inverse of doForward's, e.g. 'w2' restores WriteConcern.W2. A
        // missing w means no write concern is set at all, and the timeout and journal fields are
        // then ignored.
        Object w = writeConcernModel.get(W);
        if (w == null) {
            writeConcern = null;
        } else if (ACKNOWLEDGED.equals(w)) {
            writeConcern = WriteConcern.ACKNOWLEDGED;
        } else if (MAJORITY.equals(w)) {
            writeConcern = WriteConcern.MAJORITY;
        } else if (UNACKNOWLEDGED.equals(w)) {
            writeConcern = WriteConcern.UNACKNOWLEDGED;
        } else if (W_1.equals(w)) {
            writeConcern = WriteConcern.W1;
        } else if (W_2.equals(w)) {
            writeConcern = WriteConcern.W2;
        } else if (W_3.equals(w)) {
            writeConcern = WriteConcern.W3;
        } else {
            throw new IllegalArgumentException("W object '" + w + "' is unsupported");
        }
        if (writeConcern != null) {
            // withWTimeout and withJournal return new instances, so the result is reassigned each
            // time before being handed to the builder.
            if (writeConcernModel.get(W_TIMEOUT_MS) != null)
                writeConcern = writeConcern.withWTimeout((Long) writeConcernModel.get(W_TIMEOUT_MS), TimeUnit
                    .MILLISECONDS);
            if (writeConcernModel.get(JOURNAL) != null) {
                writeConcern = writeConcern.withJournal((Boolean) writeConcernModel.get(JOURNAL));
            }
            transactionOptions.writeConcern(writeConcern);
        }
        // read preference
        GloopModel readPreferenceModel = (GloopModel) transactionOptionsModel.get(READ_PREFERENCE_MODEL);
        // A read preference model whose value is null means no read preference was stored, so the
        // builder keeps its default.
        if (readPreferenceModel.getValue() != null) {
            ReadPreference readPreference;
            String type = (String) readPreferenceModel.get(TYPE);
            Long maxStaleness = (Long) readPreferenceModel.get(MAX_STALENESS);
            // The unit label is parsed as a TimeUnit constant name, so 'MILLISECONDS' gives
            // TimeUnit.MILLISECONDS; without a label the staleness is taken as milliseconds.
            TimeUnit timeUnit = readPreferenceModel.get(TIME_UNIT) != null ?
                TimeUnit.valueOf((String) readPreferenceModel.get(TIME_UNIT)) : TimeUnit.MILLISECONDS;
            // Each taggable type picks the overload with staleness only when one was stored.
            // Primary takes no tags or staleness, and a null type passes null to the builder.
            if (type == null) {
                readPreference = null;
            } else if (NEAREST.equals(type)) {
                if (maxStaleness != null) {
                    readPreference = ReadPreference.nearest(getTags(readPreferenceModel), maxStaleness, timeUnit);
                } else {
                    readPreference = ReadPreference.nearest(getTags(readPreferenceModel));
                }
            } else if (PRIMARY.equals(type)) {
                readPreference = ReadPreference.primary();
            } else if (PRIMARY_PREFERRED.equals(type)) {
                if (maxStaleness != null) {
                    readPreference = ReadPreference.primaryPreferred(getTags(readPreferenceModel), maxStaleness, timeUnit);
                } else {
                    readPreference = ReadPreference.primaryPreferred(getTags(readPreferenceModel));
                }
            } else if (SECONDARY.equals(type)) {
                if (maxStaleness != null) {
                    readPreference = ReadPreference.secondary(getTags(readPreferenceModel), maxStaleness, timeUnit);
                } else {
                    readPreference = ReadPreference.secondary(getTags(readPreferenceModel));
                }
            } else if (SECONDARY_PREFERRED.equals(type)) {
                if (maxStaleness != null) {
                    readPreference = ReadPreference.secondaryPreferred(getTags(readPreferenceModel), maxStaleness,
                        timeUnit);
                } else {
                    readPreference = ReadPreference.secondaryPreferred(getTags(readPreferenceModel));
                }
            } else {
                throw new IllegalArgumentException(" transactionOptions.readPreference.type '" + type + "' is " +
                    "unsupported");
            }
            transactionOptions.readPreference(readPreference);
        }
        // max commit time
        GloopModel maxCommitTimeModel = (GloopModel) transactionOptionsModel.get(MAX_COMMIT_TIME_MODEL);
        // Same unit fallback as for staleness, and the stored Long is passed with that unit to
        // maxCommitTime.
        TimeUnit timeUnit = maxCommitTimeModel.get(TIME_UNIT) != null ?
            TimeUnit.valueOf((String) maxCommitTimeModel.get(TIME_UNIT)) : TimeUnit.MILLISECONDS;
        transactionOptions.maxCommitTime((Long) maxCommitTimeModel.get(MAX_COMMIT_TIME), timeUnit);

        return transactionOptions.build();
    }

    /**
     * Reads the flattened tag list written by doForward and wraps every entry in one TagSet; with
     * no entries it returns an empty list.
     */
    private List<TagSet> getTags(GloopModel readPreferenceModel) {
        final List<GloopModel> tagsModel = (List<GloopModel>) ((GloopModel) readPreferenceModel.get(TAGS)).getValue();
        if (tagsModel != null && !tagsModel.isEmpty()) {
            List<Tag> tagsList = tagsModel.stream()
                .map(x -> new Tag((String) x.get(NAME), (String) x.get(VALUE)))
                .collect(Collectors.toList());
            return new ArrayList<>(Collections.singletonList(new TagSet(tagsList)));
        } else {
            return new ArrayList<>();
        }
    }

    @Override
    public boolean supports(Class from, Class to) {
        // Accepts either direction between TransactionOptions and GloopModel, including subclasses
        // on either side.
        return (TransactionOptions.class.isAssignableFrom(from) && GloopModel.class.isAssignableFrom(to)) ||
            (GloopModel.class.isAssignableFrom(from) && TransactionOptions.class.isAssignableFrom(to));
    }

    @Override
    public Object convertTo(Object obj, Class toClass) {
        // A TransactionOptions input converts forward regardless of toClass. A GloopModel converts
        // back only when toClass is TransactionOptions or a subtype, and anything else throws
        // AssertionError.
        if (obj instanceof TransactionOptions) {
            return doForward((TransactionOptions) obj);
        } else if (obj instanceof GloopModel && TransactionOptions.class.isAssignableFrom(toClass)) {
            return doBackward((GloopModel) obj);
        }
        throw new AssertionError("Not supported for conversion");
    }
}
