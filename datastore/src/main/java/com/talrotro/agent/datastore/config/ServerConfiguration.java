/*
 * Declares an empty public class with no fields or methods.
 */
package com.talrotro.agent.datastore.config;

public class ServerConfiguration {
}
