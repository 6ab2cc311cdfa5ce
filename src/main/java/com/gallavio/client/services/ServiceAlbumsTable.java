package com.gallavio.client.services;

/**
 * The Controller's handle on the albums of the external services. The albums themselves are
 * cached per service by {@link ExternalServiceCache}.
 */
public class ServiceAlbumsTable {
}
