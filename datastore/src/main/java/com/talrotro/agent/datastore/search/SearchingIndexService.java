/*
 * Runs a search against the index stored at a path and gathers each operation's result into one
 * map. It looks up the index format, builds the request's operations, opens the index, turns the
 * filters into a query and feeds matching documents to the operations. When size is positive, only
 * the top size hits, ranked by score or by the requested sort, are loaded and passed to each
 * operation in order. Otherwise every match goes through a collector built on the operations. The
 * reader and directory are opened for each call and closed before it returns.
 */
package com.talrotro.agent.datastore.search;

import com.google.gson.Gson;
import com.talrotro.agent.datastore.exceptions.InvalidSearchRequestException;
import com.talrotro.agent.datastore.index.models.IndexFormat;
import com.talrotro.agent.datastore.search.models.ResultModel;
import com.talrotro.agent.datastore.search.models.SearchRequests;
import com.talrotro.agent.datastore.search.operations.SearchOperation;
import com.talrotro.agent.datastore.services.MetaInfoService;
import com.talrotro.agent.datastore.web.ServerException;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchingIndexService {

    private static final Logger LOGGER = LoggerFactory.getLogger(SearchingIndexService.class);
    private final SearchRequestParser searchRequestParser;
    private final MetaInfoService metaInfoService;
    private final Gson gson;

    public SearchingIndexService(SearchRequestParser searchRequestParser,
                                 MetaInfoService metaInfoService,
                                 Gson gson) {
        this.searchRequestParser = searchRequestParser;
        this.metaInfoService = metaInfoService;
        this.gson = gson;
    }

    /**
     * With no operations there is nothing to compute, so an empty result is returned without
     * reading the index or its format. Operations are built before the index is opened, so a bad
     * request fails before any index I/O.
     */
    public ResultModel search(Path indexPath, SearchRequests searchRequests) throws IOException {
        if(searchRequests.getOperations().isEmpty()){
            return new ResultModel(Collections.emptyMap());
        }

        IndexFormat indexFormat = metaInfoService.getIndexFormat(indexPath)
            .orElseThrow(() -> new RuntimeException("Index format unknown"));

        SearchOperationGenerator searchOperationGenerator = new SearchOperationGenerator(gson, indexFormat.getFields());
        List<SearchOperation> operations = getOperations(searchRequests, searchOperationGenerator);

        try(Directory directory = FSDirectory.open(indexPath); IndexReader reader = DirectoryReader.open(directory)){
            IndexSearcher searcher = new IndexSearcher(reader);
            Query query = searchRequestParser.createSearchQuery(searchRequests, indexFormat);

            int size = searchRequests.getSize();
            if(size <= 0){
                customCollectorSearch(operations, searcher, query);
            }else{
                topHitSearch(searchRequests, indexFormat, operations, reader, searcher, query, size);
            }

            // Each operation yields one key-value entry. Two operations with the same key would
            // make toMap throw IllegalStateException.
            Map<String, Object> results = operations.stream()
                .map(SearchOperation::getResult)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

            return new ResultModel(results);
        }
    }

    private void customCollectorSearch(List<SearchOperation> operations, IndexSearcher searcher, Query query) throws IOException {
        OperationProcessorCollector operationProcessorCollector = new OperationProcessorCollector(operations);
        searcher.search(query, operationProcessorCollector);
    }

    /**
     * Loads the stored fields of each hit and hands the document to every operation, in ranking
     * order.
     */
    private void topHitSearch(SearchRequests searchRequests, IndexFormat indexFormat, List<SearchOperation> operations, IndexReader reader, IndexSearcher searcher, Query query, int size) throws IOException {
        List<SearchRequests.Sort> sortRules = searchRequests.getSort();
        TopDocs topHits = getTopHitsResults(indexFormat, searcher, query, size, sortRules);

        for(ScoreDoc hit : topHits.scoreDocs){
            Document doc = reader.document(hit.doc);
            operations.forEach(op -> op.nextDocument(doc));
        }
    }

    /**
     * Without sort rules, hits are ranked by score. With them, each rule becomes a SortField in
     * priority order, and an unsortable field throws from the factory without being wrapped.
     */
    private TopDocs getTopHitsResults(IndexFormat indexFormat, IndexSearcher searcher, Query query, int size, List<SearchRequests.Sort> sortRules) throws IOException {
        TopDocs results;
        if(sortRules.isEmpty()){
           results = searcher.search(query, size);
        }else{
            SearchSortFactory searchSortFactory = new SearchSortFactory(indexFormat);
            SortField[] sortFields = sortRules.stream().map(searchSortFactory::create).toArray(SortField[]::new);
            results = searcher.search(query, size, new Sort(sortFields));
        }
        return results;
    }

    /**
     * Request errors and ServerExceptions pass through unchanged so their messages reach the
     * caller. Anything else is logged and replaced with a generic ServerException.
     */
    private List<SearchOperation> getOperations(SearchRequests searchRequests, SearchOperationGenerator searchOperationGenerator) {
        try {
            return searchOperationGenerator.createOperations(searchRequests.getOperations());
        }catch(InvalidSearchRequestException | ServerException ex){
            throw ex;
        }catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            throw new ServerException("Could not prepare operations");
        }
    }
}
