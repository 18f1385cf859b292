/*
 * Health and shutdown endpoints under /service: health answers 200 once ApplicationState reports
 * initialisation and 503 before that, while stop replies 202 and starts shutdown on another
 * thread.
 */
package com.talrotro.agent.datastore.controller;

import com.talrotro.agent.datastore.config.ApplicationState;
import com.talrotro.agent.datastore.rest.RequestMapping;
import com.talrotro.agent.datastore.rest.RequestMethod;
import com.talrotro.agent.datastore.rest.RestController;

import java.util.concurrent.CompletableFuture;

import spark.Response;

@RestController(path = "/service")
public class ServiceController {
    /**
     * Delay handed to ApplicationState.shutdown, in whatever unit that method uses.
     */
    private static final int SHUTDOWN_DELAY = 5000;

    @RequestMapping(path = "/health", method = RequestMethod.GET)
    public void getHealthStatus(Response response) {
        final boolean applicationInitialised = ApplicationState.getInstance().isApplicationInitialised();
        response.status(applicationInitialised ? 200 : 503);
    }

    @RequestMapping(path = "/stop", method = RequestMethod.POST)
    public void stopService(Response response) {
        response.status(202);
        // Running shutdown asynchronously lets this handler return first, so the 202 can be sent
        // before the service stops.
        CompletableFuture.runAsync(() -> ApplicationState.getInstance().shutdown(SHUTDOWN_DELAY));
    }
}
