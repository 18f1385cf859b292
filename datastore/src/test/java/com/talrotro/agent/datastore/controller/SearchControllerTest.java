/*
 * Searches one committed index over HTTP on the shared in-process agent. indexFiles runs once
 * before the tests; it defines nine fields with differing analyzers and indexes five files whose
 * sizes are powers of two. Each test posts schema version 3 requests to /search/searching/{scanId}
 * for the files index. sizes() sums the size of whatever a filter selects, so one number names the
 * set of files, while results() and paths() read aggregations and listed contents.
 */
package com.talrotro.agent.datastore.controller;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talrotro.agent.datastore.RunningAgent;

import java.net.http.HttpResponse;

import org.junit.BeforeClass;
import org.junit.Test;

public class SearchControllerTest {

    /**
     * The agent is shared with the other test classes; the searching account keeps this class's
     * scan apart.
     */
    private static final RunningAgent AGENT = RunningAgent.inProcess();

    private static final long SCAN_DATE = 1_650_000_000_000L;
    /**
     * The search path of the one scan; its last part is the agent's compact form of SCAN_DATE.
     */
    private static final String SEARCH = "/search/searching/" + RunningAgent.scanId(SCAN_DATE);

    @BeforeClass
    public static void indexFiles() throws Exception {
        // Taken once, so that both modified times below are offsets from the same moment: an hour
        // ago for the report, and 864,000,000 ms (ten days) ago for big.iso.
        long now = System.currentTimeMillis();
        // Five TEXT fields with differing analyzers: path is only lowercased; title is split by
        // the classic tokenizer and loses the stopword draft, without lowercasing; status is
        // lowercased and then loses stopwords; stage loses stopwords and is then lowercased; words
        // is split on '-' and '_' and lowercased.
        String fields = """
                {"entries":[
                 {"name":"path","type":"TEXT","shouldStore":true,"analyzer":{"filters":[{"type":"lower"}]}},
                 {"name":"title","type":"TEXT","shouldStore":true,"analyzer":{"tokenizer":{"type":"classic"},
                  "filters":[{"type":"stopwords","config":{"stopWords":["draft"]}}]}},
                 {"name":"status","type":"TEXT","shouldStore":false,"analyzer":{"filters":[{"type":"lower"},
                  {"type":"stopwords","config":{"stopWords":["draft"]}}]}},
                 {"name":"stage","type":"TEXT","shouldStore":false,"analyzer":{"filters":[
                  {"type":"stopwords","config":{"stopWords":["draft"]}},{"type":"lower"}]}},
                 {"name":"words","type":"TEXT","shouldStore":false,"analyzer":{"tokenizer":{"type":"pattern",
                  "config":{"pattern":"[-_]"}},"filters":[{"type":"lower"}]}},
                 {"name":"ext","type":"KEYWORD","shouldStore":true},
                 {"name":"size","type":"LONG","shouldStore":true},
                 {"name":"modified","type":"LONG","shouldStore":true},
                 {"name":"tags","type":"ARRAY_KEYWORD","shouldStore":true}]}""";
        // Sizes are 1, 2, 4, 8 and 16 in entry order; only the report has status, stage and words,
        // only the first two files have a modified time, axb.txt and notes.docx have no tags, and
        // notes.docx has no title.
        String entries = """
                [{"path":"C:\\\\Users\\\\Bob\\\\report (1).docx","title":"Quarterly report draft","words":"Q3-Report",
                  "status":"DRAFT","stage":"DRAFT","ext":"docx","size":1,"modified":%d,"tags":["work","q3"]},
                 {"path":"C:\\\\Users\\\\Bob\\\\big.iso","title":"Install media","ext":"iso","size":2,"modified":%d,
                  "tags":["media"]},
                 {"path":"C:\\\\Users\\\\Bob\\\\a*b.txt","title":"Star notes","ext":"txt","size":4,"tags":["work"]},
                 {"path":"C:\\\\Users\\\\Bob\\\\axb.txt","title":"Plain notes","ext":"txt","size":8},
                 {"path":"C:\\\\Users\\\\Alice\\\\notes.docx","ext":"docx","size":16}]"""
                .formatted(now - 3_600_000L, now - 864_000_000L);
        // Indexes all five entries in one session and commits them before any test runs.
        AGENT.indexAndCommit("searching", SCAN_DATE, "files", fields, entries);
    }

    private static HttpResponse<String> search(String request) throws Exception {
        // Every request names schema version 3 and the files index; the caller supplies the other
        // members, without braces.
        return AGENT.post(SEARCH, null, "{\"schemaVersion\":3,\"indexName\":\"files\"," + request + "}");
    }

    private static JsonObject results(String request) throws Exception {
        HttpResponse<String> response = search(request);
        // The body is the failure message, so a refused search shows why it was refused.
        assertEquals(response.body(), 200, response.statusCode());
        // Only the results member is kept, since the responses nest everything under it.
        return JsonParser.parseString(response.body()).getAsJsonObject().getAsJsonObject("results");
    }

    /**
     * The sizes are powers of two, so that their sum names the files that a filter selects.
     */
    private static long sizes(String filter) throws Exception {
        // E.g. a filter that selects big.iso and axb.txt sums to 2 + 8 = 10; several filters in
        // the array must all hold, as the tests with exist show.
        return results("\"filters\":[" + filter + "],\"operations\":{\"sum\":{\"fields\":[\"size\"]}}")
                .getAsJsonObject("sum").get("size").getAsLong();
    }

    private static String paths(JsonElement content) {
        StringBuilder paths = new StringBuilder();
        // The greedy .*\\\\ drops everything up to the last backslash, e.g. C:\Users\Bob\big.iso
        // gives big.iso; names are joined by single spaces.
        content.getAsJsonArray().forEach(entry -> paths.append(entry.getAsJsonObject().get("path").getAsString()
                .replaceAll(".*\\\\", "")).append(' '));
        return paths.toString().trim();
    }

    /**
     * Sizes per file: 1 report (1).docx, 2 big.iso, 4 a*b.txt, 8 axb.txt and 16 notes.docx; e.g.
     * 15 is every file under Bob.
     */
    @Test
    public void filtersSelectTheirFiles() throws Exception {
        // user values are read as text, through the field's analyzer
        assertEquals(2, sizes("{\"match\":{\"field\":\"path\",\"value\":\"C:\\\\USERS\\\\Bob\\\\big.iso\"}}"));
        // The space and the parentheses are read as text, not as query syntax.
        assertEquals(1, sizes("{\"match\":{\"field\":\"path\",\"value\":\"c:\\\\users\\\\bob\\\\report (1).docx\"}}"));
        // With fill, part of the path is enough to match, and case does not matter.
        assertEquals(1, sizes("{\"match\":{\"field\":\"path\",\"value\":\"Report (1)\",\"fill\":true}}"));
        // With fill, the '*' is matched literally: a*b.txt (4) is selected, but not axb.txt (8).
        assertEquals(4, sizes("{\"match\":{\"field\":\"path\",\"value\":\"a*b\",\"fill\":true}}"));
        // Without fill, '*' acts as a wildcard: 4 + 8 = 12.
        assertEquals(12, sizes("{\"match\":{\"field\":\"path\",\"value\":\"*.txt\"}}"));
        // The pattern tokenizer splits Q3-Report into q3 and report, so REPORT matches after
        // lowercasing.
        assertEquals(1, sizes("{\"match\":{\"field\":\"words\",\"value\":\"REPORT\"}}"));
        // title keeps its case, and the capital Q of the value matches Quarterly.
        assertEquals(1, sizes("{\"wildcard\":{\"field\":\"title\",\"value\":\"Quarter*\"}}"));
        // draft was removed as a stopword at indexing, so nothing is found.
        assertEquals(0, sizes("{\"wildcard\":{\"field\":\"title\",\"value\":\"draf*\"}}"));
        // a field's filters apply in the order given
        assertEquals(0, sizes("{\"wildcard\":{\"field\":\"status\",\"value\":\"draf*\"}}"));
        // status lowercases before dropping stopwords, so DRAFT becomes draft and is dropped,
        // giving 0 above; stage drops stopwords while the value is still DRAFT, then lowercases
        // it, so draf* finds the report.
        assertEquals(1, sizes("{\"wildcard\":{\"field\":\"stage\",\"value\":\"draf*\"}}"));
        // keyword, array and number fields
        assertEquals(2, sizes("{\"match\":{\"field\":\"ext\",\"value\":\"iso\"}}"));
        // Both docx files contain oc: 1 + 16 = 17.
        assertEquals(17, sizes("{\"match\":{\"field\":\"ext\",\"value\":\"oc\",\"fill\":true}}"));
        // Every file has a size, so the result is the same as with the not filter alone below: 2 +
        // 4 + 8 = 14.
        assertEquals(14, sizes("{\"exist\":{\"field\":\"size\"}},{\"match\":{\"field\":\"ext\",\"value\":\"docx\",\"not\":true}}"));
        assertEquals(14, sizes("{\"match\":{\"field\":\"ext\",\"value\":\"docx\",\"not\":true}}"));
        // The report and a*b.txt carry work: 1 + 4 = 5.
        assertEquals(5, sizes("{\"match\":{\"field\":\"tags\",\"value\":\"work\"}}"));
        // A number field matches its value given as text.
        assertEquals(8, sizes("{\"match\":{\"field\":\"size\",\"value\":\"8\"}}"));
        // Both bounds are inclusive: 2 + 4 = 6.
        assertEquals(6, sizes("{\"range\":{\"field\":\"size\",\"lower\":2,\"upper\":4}}"));
        // Only the first two files have a modified time: 1 + 2 = 3.
        assertEquals(3, sizes("{\"exist\":{\"field\":\"modified\"}}"));
        // The first three files have tags: 1 + 2 + 4 = 7.
        assertEquals(7, sizes("{\"exist\":{\"field\":\"tags\"}}"));
        // The report, modified an hour ago, is selected and big.iso, ten days old, is not, so this
        // bound of 172,800,000 ms (two days) is counted back from now.
        assertEquals(1, sizes("{\"time\":{\"field\":\"modified\",\"lower\":172800000}}"));
        assertEquals(17, sizes("{\"wildcard\":{\"field\":\"ext\",\"value\":\"d*\"}}"));
        // The uppercase value still matches the lowercased paths: 1 + 2 + 4 + 8 = 15.
        assertEquals(15, sizes("{\"wildcard\":{\"field\":\"path\",\"value\":\"BOB\",\"fill\":true}}"));
        assertEquals(2, sizes("{\"regexp\":{\"field\":\"ext\",\"value\":\"i.o\"}}"));
        // The uppercase pattern still matches Alice's lowercased path, giving 16.
        assertEquals(16, sizes("{\"regexp\":{\"field\":\"path\",\"value\":\".*ALICE.*\"}}"));
        // Every file has ext, so this leaves the four files under Bob: 15.
        assertEquals(15, sizes("{\"exist\":{\"field\":\"ext\"}},{\"regexp\":{\"field\":\"path\",\"value\":\".*alice.*\",\"not\":true}}"));
    }

    @Test
    public void operationsAggregateTheFiles() throws Exception {
        // terms keeps the two ext values with the largest size sums (docx 17, txt 12, iso 2), and
        // each is given a sub-sum and a count; content lists the two largest files.
        JsonObject results = results("""
                "operations":{"max":{"fields":["size"]},"min":{"fields":["size"]},
                 "terms":{"field":"ext","limit":2,"sort":{"field":"script","order":"desc",
                  "script":{"operation":"sum","field":"size"}},"sub":{"sum":{"fields":["size"]}}},
                 "content":{"fields":["path","size"],"sort":{"field":"size","order":"desc"},"limit":2}}""");

        assertEquals(16, results.getAsJsonObject("max").get("size").getAsLong());
        assertEquals(1, results.getAsJsonObject("min").get("size").getAsLong());
        // JsonObject equality ignores key order, so the order is checked on the next line.
        assertEquals(JsonParser.parseString("{\"docx\":{\"sum\":{\"size\":17},\"count\":2},"
                + "\"txt\":{\"sum\":{\"size\":12},\"count\":2}}"), results.get("terms"));
        assertEquals("[docx, txt]", results.getAsJsonObject("terms").keySet().toString());
        // Sizes 16 and 8 are the two largest.
        assertEquals("notes.docx axb.txt", paths(results.get("content")));

        // Without flatten, an array's whole value forms one key, its elements sorted and joined by
        // commas: the report's [work, q3] gives q3,work; files with no tags give no key.
        assertEquals("[media, q3,work, work]", results("""
                "operations":{"terms":{"field":"tags","sort":{"field":"key"}}}""")
                .getAsJsonObject("terms").keySet().toString());
        // With flatten each element counts on its own, so work has 2 and media and q3 have 1 each;
        // the key sort breaks the tie in favour of media, and the limit drops q3.
        assertEquals("{\"work\":{\"count\":2},\"media\":{\"count\":1}}", results("""
                "operations":{"terms":{"field":"tags","flatten":true,
                 "sort":[{"field":"count","order":"desc"},{"field":"key"}],"limit":2}}""").get("terms").toString());
        // a missing value sorts first
        assertEquals("notes.docx big.iso", paths(results("""
                "operations":{"content":{"fields":["path","title"],"sort":{"field":"title"},"limit":2}}""")
                .get("content")));
    }

    @Test
    public void sizeAndSortGiveTheTopHits() throws Exception {
        // size limits the hits to two, and the sort makes them the largest: 16 and 8.
        assertEquals("notes.docx axb.txt", paths(results("""
                "size":2,"sort":[{"field":"size","order":"desc"}],"operations":{"content":{"fields":["path"]}}""")
                .get("content")));
    }

    @Test
    public void badSearchRequestsAreRefused() throws Exception {
        HttpResponse<String> oldVersion = AGENT.post(SEARCH, null, "{\"schemaVersion\":1,\"indexName\":\"files\"}");
        assertEquals(400, oldVersion.statusCode());
        assertEquals("{\"message\":\"Version '1' not supported\"}", oldVersion.body());
        // A newer version is refused as well.
        assertEquals(400, AGENT.post(SEARCH, null, "{\"schemaVersion\":4,\"indexName\":\"files\"}").statusCode());

        // A terms operation cannot serve as a sort script.
        HttpResponse<String> badScript = search("""
                "operations":{"terms":{"field":"ext","sort":{"field":"script","script":{"operation":"terms"}}}}""");
        assertEquals(400, badScript.statusCode());
        // The cause is wrapped inside the generic search error message.
        assertEquals("{\"message\":\"Error encountered while searching ('Operation type not supported for sorting "
                + "script')\"}", badScript.body());

        // An unknown index gives 404, not 400.
        assertEquals(404, AGENT.post(SEARCH, null, "{\"schemaVersion\":3,\"indexName\":\"folders\"}").statusCode());
    }
}
