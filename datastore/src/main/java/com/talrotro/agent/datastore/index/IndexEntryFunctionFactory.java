/*
 * Turns each field definition into a function that maps one named value to the Lucene fields added
 * to a document. The field's type picks the encoding once, when the function is generated. Numbers
 * become a point field plus numeric doc values and an optional stored copy, text becomes a
 * tokenized TextField, a keyword becomes one untokenized field with sorted doc values, and a
 * keyword array becomes one StringField per element. Null values produce no fields.
 */
package com.talrotro.agent.datastore.index;

import com.talrotro.agent.datastore.index.models.IndexEntryType;
import com.talrotro.agent.datastore.index.models.IndexField;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.List;
import java.util.function.BiFunction;
import java.util.stream.Stream;

import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.IntPoint;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DocValuesType;
import org.apache.lucene.index.IndexOptions;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.util.BytesRef;

/**
 * Generate a function from (String, Object) to Stream of IndexableField to assist with adding values to the index
 * document. The generated function will return a stream of fields and their values based on the corresponding
 * {@link org.apache.lucene.document.Field} for specified
 * field.
 */
class IndexEntryFunctionFactory {

    // Is stored and indexed
    private final static FieldType keywordTypeStored = new FieldType();

    // Is not stored, only indexed
    private final static FieldType keywordTypeNotStored = new FieldType();

    static {
        // Both keyword types index documents only, without frequencies or positions, skip norms
        // and keep sorted doc values for sorting; they differ only in whether the raw value is
        // stored.
        keywordTypeStored.setOmitNorms(true);
        keywordTypeStored.setIndexOptions(IndexOptions.DOCS);
        keywordTypeStored.setStored(true);
        keywordTypeStored.setTokenized(false);
        keywordTypeStored.setDocValuesType(DocValuesType.SORTED);
        // After freeze, any setter throws, so these shared static types cannot be changed by a
        // caller.
        keywordTypeStored.freeze();

        keywordTypeNotStored.setOmitNorms(true);
        keywordTypeNotStored.setIndexOptions(IndexOptions.DOCS);
        keywordTypeNotStored.setTokenized(false);
        keywordTypeNotStored.setDocValuesType(DocValuesType.SORTED);
        keywordTypeNotStored.freeze();
    }

    static BiFunction<String, Object, Stream<IndexableField>> generate(IndexField field) {
        BiFunction<String, Object, Stream<IndexableField>> mappingFunction = getMappingFunction(field);
        return (key, value) -> {
            // do not generate field if a value is not specified
            if (value == null) {
                return Stream.empty();
            }

            return mappingFunction.apply(key, value);
        };
    }

    // Generates a function based on type
    private static BiFunction<String, Object, Stream<IndexableField>> getMappingFunction(IndexField field) {
        boolean shouldStore = field.isShouldStore();
        // A type string that names no IndexEntryType constant fails here in valueOf with
        // IllegalArgumentException, before any value is seen; a constant with no case falls
        // through to the throw below.
        switch (IndexEntryType.valueOf(field.getType())) {
            case LONG:
                return (key, value) -> mapLong(key, value, shouldStore);
            case TEXT:
                return (key, value) -> field(new TextField(key, String.valueOf(value), store(shouldStore)));
            case KEYWORD:
                return (key, value) -> mapKeyword(key, value, shouldStore);
            case INT:
                return (key, value) -> mapInt(key, value, shouldStore);
            case ARRAY_KEYWORD:
                return (key, value) -> mapStringArray(key, value, shouldStore);

        }
        throw new IllegalStateException(MessageFormat.format("Unsupported type: {0}", field.getType()));
    }

    private static Stream<IndexableField> mapLong(String key, Object value, boolean shouldStore) {
        // Going through BigDecimal accepts numbers that arrive as doubles or strings: 42.0 becomes
        // 42, while 42.5 or a value outside long range throws ArithmeticException.
        long longValue = new BigDecimal(String.valueOf(value)).longValueExact();
        Stream.Builder<IndexableField> stream = Stream.builder();
        stream.add(new LongPoint(key, longValue)); // indexed
        stream.add(new NumericDocValuesField(key, longValue)); // enable sorting
        if (shouldStore) {
            stream.add(new StoredField(key, longValue));
        }
        return stream.build();
    }

    private static Stream<IndexableField> mapInt(String key, Object value, boolean shouldStore) {
        // The same conversion with int range: 3000000000 throws ArithmeticException even though it
        // would fit in a long.
        int intValue = new BigDecimal(String.valueOf(value)).intValueExact();
        Stream.Builder<IndexableField> stream = Stream.builder();
        stream.add(new IntPoint(key, intValue)); // indexed
        // The int is widened to long, since NumericDocValuesField only holds longs.
        stream.add(new NumericDocValuesField(key, intValue)); // enable sorting
        if (shouldStore) {
            stream.add(new StoredField(key, intValue));
        }
        return stream.build();
    }

    // Converts an array of string to an stream of fields - using a StringField can still have useful sorting properties
    private static Stream<IndexableField> mapStringArray(String key, Object value, boolean shouldStore) {
        if (!(value instanceof List)) {
            throw new UnsupportedOperationException("Value cannot be cast to list");
        }

        // Each element becomes its own StringField under the same key, so the field is
        // multi-valued and a document matches on any element; an empty list adds no field.
        List<String> values = (List<String>) value;
        return values.stream().map(val -> new StringField(key, val, store(shouldStore)));
    }

    private static Stream<IndexableField> mapKeyword(String key, Object value, boolean shouldStore) {
        FieldType type = shouldStore ? keywordTypeStored : keywordTypeNotStored;
        // The value's string form is encoded as UTF-8 bytes, so a number such as 7 is indexed as
        // the keyword "7".
        return field(new Field(key, new BytesRef(String.valueOf(value)), type));
    }

    private static Stream<IndexableField> field(Field field) {
        return Stream.of(field);
    }

    private static Field.Store store(boolean store) {
        return store ? Field.Store.YES : Field.Store.NO;
    }

}
