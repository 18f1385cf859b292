/*
 * Exposes HTTP endpoints under /index that drive one indexing session held in the shared
 * IndexSessionCache. A client first POSTs to the account/scan/index path to open a session and
 * gets its id back in the "Session" response header. Later calls pass that id in a "Session"
 * request header to change fields, post values or send keepalives, and end by either committing or
 * invalidating. A creation failure surfaces as ServerException, a rejected entry as
 * BadRequestException, and an unknown session as a 404 on the modify and value endpoints.
 */
package com.talrotro.agent.datastore.controller;

import com.talrotro.agent.datastore.AgentApplicationContext;
import com.talrotro.agent.datastore.index.IndexSessionCache;
import com.talrotro.agent.datastore.index.IndexSessionService;
import com.talrotro.agent.datastore.index.models.IndexFields;
import com.talrotro.agent.datastore.index.models.IndexValues;
import com.talrotro.agent.datastore.rest.PathVariable;
import com.talrotro.agent.datastore.rest.RequestBody;
import com.talrotro.agent.datastore.rest.RequestHeader;
import com.talrotro.agent.datastore.rest.RequestMapping;
import com.talrotro.agent.datastore.rest.RequestMethod;
import com.talrotro.agent.datastore.rest.RestController;
import com.talrotro.agent.datastore.web.BadRequestException;
import com.talrotro.agent.datastore.web.ServerException;

import java.text.MessageFormat;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import spark.Response;

@RestController(path = "/index")
public class IndexController {

    private final static Logger LOGGER = LoggerFactory.getLogger(IndexController.class);

    /**
     * Fetched once per controller instance from the application context, so every endpoint of this
     * controller works on the same session cache.
     */
    private final IndexSessionCache indexSessionCache = AgentApplicationContext.indexSessionCache();

    @RequestMapping(path = "/:accountGuid/:scanDate/:indexName", method = RequestMethod.POST)
    public void startIndex(@PathVariable(name = "accountGuid") final String accountGuid,
                           @PathVariable(name = "scanDate") final String scanDate,
                           @PathVariable(name = "indexName") final String indexName,
                           @RequestBody IndexFields indexFields, Response response) {
        try {
            LOGGER.info("Creating Indexing session");
            // scanDate arrives as text and is parsed as a long; a value such as "abc" throws
            // NumberFormatException, which the catch below turns into a ServerException like any
            // other creation failure.
            String sessionId = indexSessionCache.addSession(indexFields, accountGuid, Long.parseLong(scanDate), indexName);
            LOGGER.info(MessageFormat.format("Indexing session created ''{0}''", sessionId));
            // The session id is handed back only through this header, and the client must echo it
            // in the "Session" request header of every later call.
            response.header("Session", sessionId);
        } catch (Exception ex) {
            final String message = "Could not create Index writer session";
            LOGGER.error(message, ex);
            throw new ServerException(message);
        }
    }

    @RequestMapping(path = "/modify", method = RequestMethod.POST)
    public void indexFields(@RequestHeader(name = "Session") String sessionId, @RequestBody  IndexFields indexFields, Response response) {
        try {
            LOGGER.info(MessageFormat.format("Modifying indexing session ''{0}''", sessionId));
            indexSessionCache.modifySession(indexFields, sessionId);
        } catch (IndexSessionCache.SessionNotFoundException ex) {
            // Only a missing session is handled here, and it becomes a 404 whose body is this
            // message; any other exception from modifySession propagates unchanged.
            String message = MessageFormat.format("Session for ''{0}'' was not found", sessionId);
            LOGGER.error(message, ex);
            response.status(404);
            response.body(message);
        }
    }

    @RequestMapping(method = RequestMethod.POST)
    public void indexEntries(@RequestHeader(name = "Session") String sessionId, @RequestBody IndexValues indexEntries,
                         Response response) {
        LOGGER.debug(MessageFormat.format("Indexing values for session ''{0}''", sessionId));
        try {
            // An unknown id gives an empty Optional, which answers 404 with no body and indexes
            // nothing.
            Optional<IndexSessionService> sessionService = indexSessionCache.getSessionService(sessionId);
            if (!sessionService.isPresent()){
                response.status(404);
                return;
            }
            sessionService
                    .get()
                    .indexEntries(indexEntries);
        }
        catch (IndexSessionService.EntryIndexException ex){
            // A failure tied to the entries themselves is reported through BadRequestException
            // with its own message, while any other exception falls to the generic catch below and
            // becomes a ServerException.
            LOGGER.error(ex.getMessage(), ex);
            throw new BadRequestException(ex.getMessage());
        }
        catch (Exception ex) {
            final String message = "Could not add all entries to index";
            LOGGER.error(message, ex);
            throw new ServerException(message);
        }
    }

    @RequestMapping(path = "/commit", method = RequestMethod.POST)
    public void commitEntries(@RequestHeader(name = "Session") String sessionId) {
        LOGGER.info(MessageFormat.format("Committing indexing session ''{0}''", sessionId));
        // The true flag is the only difference from /invalidate, which calls the same cleanup with
        // false.
        indexSessionCache.cleanupSession(sessionId, true);
    }

    @RequestMapping(path = "/invalidate", method = RequestMethod.POST)
    public void invalidateIndex(@RequestHeader(name = "Session") String sessionId) {
        LOGGER.info(MessageFormat.format("Invalidating indexing session ''{0}''", sessionId));
        indexSessionCache.cleanupSession(sessionId, false);
    }

    @RequestMapping(path = "/keepalive", method = RequestMethod.POST)
    public void keepalive(@RequestHeader(name = "Session") String sessionId) {
        LOGGER.debug(MessageFormat.format("Heartbeat received for indexing session ''{0}''", sessionId));
        // The heartbeat only calls touchSession and sends no body.
        indexSessionCache.touchSession(sessionId);
    }
}
