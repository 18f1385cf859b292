/*
 * Turns the filter part of a search request into one Lucene query, choosing a query kind for each
 * filter from the field's type in the index format. createSearchQuery loads an analyzer controller
 * with the per-field analyzers and passes it, the format and the request to an inner Parser. The
 * Parser maps each filter entry, by its request type, to a query paired with an include or exclude
 * flag. Each filter model arrives as a loosely typed object and is read back through Gson into its
 * model class. All clauses are combined under a match-all filter so that exclusions can stand on
 * their own.
 */
package com.talrotro.agent.datastore.search;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.talrotro.agent.datastore.database.analyzers.AnalyzerController;
import com.talrotro.agent.datastore.database.analyzers.AnalyzerControllerFactory;
import com.talrotro.agent.datastore.index.models.IndexEntryType;
import com.talrotro.agent.datastore.index.models.IndexFieldInfo;
import com.talrotro.agent.datastore.index.models.IndexFormat;
import com.talrotro.agent.datastore.index.models.analyzer.AnalyzerInfo;
import com.talrotro.agent.datastore.search.models.ExistQueryModel;
import com.talrotro.agent.datastore.search.models.MatchQueryModel;
import com.talrotro.agent.datastore.search.models.RangeQueryModel;
import com.talrotro.agent.datastore.search.models.RequestType;
import com.talrotro.agent.datastore.search.models.SearchRequests;
import com.talrotro.agent.datastore.search.models.TimeQueryModel;
import com.talrotro.agent.datastore.utils.QueryParserUtils;
import com.talrotro.agent.datastore.web.ServerException;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.IntPoint;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.RegexpQuery;
import org.apache.lucene.search.WildcardQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchRequestParser {

    private static final Logger LOGGER = LoggerFactory.getLogger(SearchRequestParser.class);
    private final Gson gson;
    private final AnalyzerControllerFactory analyzerControllerFactory;

    public SearchRequestParser(
        Gson gson,
        AnalyzerControllerFactory analyzerControllerFactory) {

        this.gson = gson;
        this.analyzerControllerFactory = analyzerControllerFactory;
    }

    /**
     * Only fields whose info carries an analyzer go into the map handed to the controller. The
     * keys come from the fields map's own entry set, so toMap never meets a duplicate key here.
     */
    public Query createSearchQuery(SearchRequests searchRequests, IndexFormat indexFormat){
        AnalyzerController analyzer = analyzerControllerFactory.create();

        Map<String, AnalyzerInfo> analyzers = indexFormat.getFields().entrySet().stream()
            .filter(e -> e.getValue().getAnalyzer().isPresent())
            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getAnalyzer().get()));

        // The analyzers are set before the Parser is built, because the query parser and normalize
        // calls later read them through this same object.
        analyzer.setAnalyzers(analyzers);
        Parser parser = new Parser(indexFormat, analyzer, searchRequests);
        return parser.parse();
    }

    /**
     * The class is non-static so it can use the outer gson. One instance serves one request and
     * holds that request's format, analyzer and filters.
     */
    private class Parser {

        private final IndexFormat indexFormat;
        private final Analyzer analyzer;
        private final SearchRequests searchRequests;

        private Parser(
            IndexFormat indexFormat,
            Analyzer analyzer,
            SearchRequests searchRequests) {

            this.indexFormat = indexFormat;
            this.analyzer = analyzer;
            this.searchRequests = searchRequests;
        }

        /**
         * Each element of the filter list is a map from request type to model, so one element can
         * carry several filters. All of them are ANDed together, and negated ones become
         * exclusions.
         */
        public Query parse(){
            List<Map<RequestType, Object>> filtersRequest = searchRequests.getFilters();
            if(filtersRequest.isEmpty()){
                return new MatchAllDocsQuery();
            }

            // The time is read once, so every TIME filter in the request measures its offsets from
            // the same instant.
            long currentTime = System.currentTimeMillis();
            BooleanQuery.Builder booleanQuery = new BooleanQuery.Builder();
            // every document, less those that negated filters exclude
            booleanQuery.add(new MatchAllDocsQuery(), BooleanClause.Occur.FILTER);
            // Each entry becomes one clause that occurs as MUST, or as MUST_NOT when the model's
            // not flag is set. A boolean query made only of MUST_NOT clauses would match nothing,
            // which is why the match-all FILTER clause is added first.
            filtersRequest.stream()
                .flatMap(filters -> filters.entrySet().stream())
                .map(entry -> mapQuery(entry, currentTime))
                .forEach(query -> booleanQuery.add(query.query, query.shouldOccur()));

            return booleanQuery.build();
        }

        /**
         * Any request type not listed here falls to the default branch and fails the whole search
         * with a ServerException.
         */
        private SearchQuery mapQuery(Map.Entry<RequestType, Object> filter, long currentTime) {
            switch (filter.getKey()) {
                case MATCH:
                    return createMatchQuery(filter.getValue());
                case RANGE:
                    return createRangeQuery(filter.getValue());
                case EXIST:
                    return createExistQuery(filter.getValue());
                case TIME:
                    return createTimeQuery(filter.getValue(), currentTime);
                case WILDCARD:
                    return createWildcardQuery(filter.getValue());
                case REGEXP:
                    return createRegexQuery(filter.getValue());
                default:
                    throw new ServerException(MessageFormat.format("Unrecognised filter: ''{0}''", filter.getKey()));
            }
        }

        /**
         * The Gson round trip converts the generic object, for example a map read from JSON, into
         * a MatchQueryModel. Errors from that conversion happen outside the try and are not
         * wrapped. Any failure while building the query, such as an unknown field or a non-numeric
         * value for a numeric field, is logged and rethrown as a ServerException that names the
         * field.
         */
        private SearchQuery createMatchQuery(Object object) {
            JsonElement jsonElement = gson.toJsonTree(object);
            MatchQueryModel model = gson.fromJson(jsonElement, MatchQueryModel.class);

            try {
                Query query = getMatchQuery(model);
                return new SearchQuery(query, !model.isNot());
            }catch(Exception e){
                LOGGER.error(e.getMessage(), e);
                throw new ServerException(MessageFormat.format("Could not create matching query for ''{0}''", model.getField()));
            }
        }

        /**
         * Uses the same round trip and error handling as the match query, but the value keeps its
         * own wildcard characters.
         */
        private SearchQuery createWildcardQuery(Object object) {
            JsonElement jsonElement = gson.toJsonTree(object);
            MatchQueryModel model = gson.fromJson(jsonElement, MatchQueryModel.class);

            try {
                Query query = getWildcardQuery(model);
                return new SearchQuery(query, !model.isNot());
            }catch(Exception e){
                LOGGER.error(e.getMessage(), e);
                throw new ServerException(MessageFormat.format("Could not create wildcard query for ''{0}''", model.getField()));
            }
        }

        /**
         * The value is used as a regular expression over indexed terms. For TEXT fields it first
         * goes through the analyzer's normalize step, which applies the field's normalizing
         * filters without splitting the value into tokens.
         */
        private SearchQuery createRegexQuery(Object object) {
            JsonElement jsonElement = gson.toJsonTree(object);
            MatchQueryModel model = gson.fromJson(jsonElement, MatchQueryModel.class);

            String field = model.getField();
            String value = model.getValue();

            try {
                RegexpQuery query = new RegexpQuery(normalizedTerm(field, value));
                return new SearchQuery(query, !model.isNot());
            }catch(Exception e){
                LOGGER.error(e.getMessage(), e);
                throw new ServerException(MessageFormat.format("Could not create regex query for ''{0}''", field));
            }
        }

        /**
         * Fields missing from the index format, and every non-TEXT field, keep the raw value.
         */
        private Term normalizedTerm(String field, String value) {
            IndexFieldInfo indexFieldInfo = indexFormat.getFields().get(field);
            if(indexFieldInfo == null){
                return new Term(field, value);
            }

            IndexEntryType type = indexFieldInfo.getType();
            switch (type){
                case TEXT:
                    return new Term(field, analyzer.normalize(field, value));
                default:
                    return new Term(field, value);
            }
        }

        /**
         * With fill, the value is wrapped as *value*, so "ab" becomes "*ab*" and matches any term
         * containing ab. An unknown field throws, and the caller reports it as a ServerException.
         * TEXT fields go through the analyzing query parser. Other types get a WildcardQuery on
         * the raw value, where any * or ? the user typed also acts as a wildcard.
         */
        private Query getWildcardQuery(MatchQueryModel model) throws ParseException {
            String field = model.getField();
            boolean fill = model.isFill();
            String value = fill ? getFillValue(model.getValue()) : model.getValue();

            IndexFieldInfo indexFieldInfo = indexFormat.getFields().get(field);
            if(indexFieldInfo == null) {
                throw new UnsupportedOperationException(MessageFormat.format("Could not find wildcard field ''{0}''", field));
            }

            IndexEntryType type = indexFieldInfo.getType();
            switch (type){
                case TEXT:
                    return getDefaultMatchQuery(field, value, fill);
                default:
                    return new WildcardQuery(new Term(field, value));
            }
        }

        /**
         * Builds the query with Lucene's classic parser so that the field's analyzer runs on the
         * value. Leading wildcards must be allowed because fill values start with *, which the
         * parser otherwise rejects.
         */
        private Query getDefaultMatchQuery(String field, String value, boolean fill) throws ParseException {
            QueryParser parser = new QueryParser(field, analyzer);
            parser.setAllowLeadingWildcard(true);

            String searchValue;
            if(fill){
                // A fill value arrives already wrapped, for example "*ab*". substring(1, length -
                // 1) takes back "ab", so only the user's text goes through the escaping helper,
                // and the outer asterisks are added back afterwards as live wildcards.
                String escapedValue = QueryParserUtils.escapeQueryParserValue(value.substring(1, value.length() - 1));
                searchValue = getFillValue(escapedValue);
            }else{
                searchValue =  QueryParserUtils.escapeQueryParserValue(value);
            }

            return parser.parse(searchValue);
        }

        /**
         * Numeric values go through BigDecimal and its exact conversions: "42" and "42.0" both
         * give 42, while "42.5" or a value outside the type's range throws ArithmeticException,
         * and a filled value such as "*42*" fails to parse. Keyword types match the whole stored
         * term, with a single-term PhraseQuery for an exact match or a WildcardQuery for fill. All
         * remaining types use the analyzing parser.
         */
        private Query getMatchQuery(MatchQueryModel model) throws ParseException {
            String field = model.getField();
            String value = getMatchValue(model);

            IndexFieldInfo indexFieldInfo = indexFormat.getFields().get(field);
            if(indexFieldInfo == null) {
                throw new UnsupportedOperationException(MessageFormat.format("Could not find match field ''{0}''", field));
            }

            IndexEntryType type = indexFieldInfo.getType();
            switch (type){
                case LONG:
                    return LongPoint.newExactQuery(field, new BigDecimal(value).longValueExact());
                case INT:
                    return IntPoint.newExactQuery(field, new BigDecimal(value).intValueExact());
                case KEYWORD:
                case ARRAY_KEYWORD:
                    if(model.isFill()) {
                        return new WildcardQuery(new Term(field, value));
                    }else{
                        return new PhraseQuery(field, value);
                    }
                default:
                    return getDefaultMatchQuery(field, value, model.isFill());
            }
        }

        private String getMatchValue(MatchQueryModel model) {
            String value = model.getValue();
            if(!model.isFill()){
                return value;
            }

            // With fill, the user's own * and ? are backslash-escaped so they match literally, and
            // then the whole value is wrapped; "a*b" becomes "*a\*b*".
            return getFillValue(value
                .replace("*", "\\*")
                .replace("?", "\\?"));
        }

        private String getFillValue(String value) {
            return "*" + value + "*";
        }

        /**
         * Uses the same round trip and error reporting as the match query.
         */
        private SearchQuery createExistQuery(Object object) {
            JsonElement jsonElement = gson.toJsonTree(object);
            ExistQueryModel model = gson.fromJson(jsonElement, ExistQueryModel.class);

            try {
                Query query = getExistQuery(model);
                return new SearchQuery(query, !model.isNot());
            }catch(Exception e){
                LOGGER.error(e.getMessage(), e);
                throw new ServerException(MessageFormat.format("Could not create exist query for ''{0}''", model.getField()));
            }
        }

        /**
         * Matches documents that hold any value in the field. Numeric fields are searched through
         * points, so they use a range covering the whole type. Other types, and fields missing
         * from the format, use a WildcardQuery of "*", which matches any indexed term.
         */
        private Query getExistQuery(ExistQueryModel model) {
            String field = model.getField();

            IndexFieldInfo indexFieldInfo = indexFormat.getFields().get(field);
            if(indexFieldInfo == null){
                return defaultExistQuery(field);
            }

            IndexEntryType type = indexFieldInfo.getType();
            switch (type){
                case LONG:
                    return LongPoint.newRangeQuery(field, Long.MIN_VALUE, Long.MAX_VALUE);
                case INT:
                    return IntPoint.newRangeQuery(field, Integer.MIN_VALUE, Integer.MAX_VALUE);
                default:
                    return defaultExistQuery(field);
            }
        }

        private Query defaultExistQuery(String field) {
            return new WildcardQuery(new Term(field, "*"));
        }

        /**
         * This clause is always an inclusion and reads no negation flag. The model's bounds go
         * straight into a long point range, whatever type the field has in the format.
         */
        private SearchQuery createRangeQuery(Object object) {
            JsonElement jsonElement = gson.toJsonTree(object);
            RangeQueryModel model = gson.fromJson(jsonElement, RangeQueryModel.class);
            Query query = LongPoint.newRangeQuery(model.getField(), model.getLower(), model.getUpper());
            return new SearchQuery(query, true);
        }

        /**
         * With currentTime 10000, lower 3000 and upper 1000, the range runs from 7000 to 9000, so
         * the lower offset is the one reaching further back.
         */
        private SearchQuery createTimeQuery(Object object, long currentTime) {
            JsonElement jsonElement = gson.toJsonTree(object);
            TimeQueryModel model = gson.fromJson(jsonElement, TimeQueryModel.class);

            // Bounds are offsets back from the current time
            Query query = LongPoint.newRangeQuery(model.getField(), currentTime - model.getLower(), currentTime - model.getUpper());
            return new SearchQuery(query, true);
        }

        /**
         * Pairs a built query with whether the documents it matches are required or excluded.
         */
        private final class SearchQuery{

            final Query query;
            final boolean include;

            private SearchQuery(Query query, boolean include) {
                this.query = query;
                this.include = include;
            }

            private BooleanClause.Occur shouldOccur() {
                return include ? BooleanClause.Occur.MUST : BooleanClause.Occur.MUST_NOT;
            }
        }
    }
}
