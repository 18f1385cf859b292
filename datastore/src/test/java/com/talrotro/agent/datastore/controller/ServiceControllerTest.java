/*
 * Checks that an in-process agent answers its health endpoint with status 200 and reports its
 * supported search versions as minimum 2 and maximum 3.
 */
package com.talrotro.agent.datastore.controller;

import static org.junit.Assert.assertEquals;

import com.talrotro.agent.datastore.RunningAgent;

import org.junit.Test;

public class ServiceControllerTest {

    private static final RunningAgent AGENT = RunningAgent.inProcess();

    @Test
    public void agentAnswersItsHealthAndSupportedVersions() throws Exception {
        assertEquals(200, AGENT.get("/service/health").statusCode());
        assertEquals("{\"min\":2,\"max\":3}", AGENT.get("/search/versions").body());
    }
}
