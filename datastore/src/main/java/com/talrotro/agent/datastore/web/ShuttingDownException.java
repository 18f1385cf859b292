/*
 * Unchecked exception with no message or cause of its own.
 */
package com.talrotro.agent.datastore.web;

@SuppressWarnings("SerializableHasSerializationMethods")
public class ShuttingDownException extends RuntimeException {

}
