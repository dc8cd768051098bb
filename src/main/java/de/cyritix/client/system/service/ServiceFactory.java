package de.cyritix.client.system.service;

import retrofit.RestAdapter;

/**
 * Factory which creates the cloud service
 */
public class ServiceFactory {

    /**
     * Cloud server; the stand-in server of stubs/ listens here
     */
    public static final String ENDPOINT = "http://localhost:8765";

    public static CyriTixAPI create() {
        return new RestAdapter.Builder().setEndpoint(ENDPOINT).build().create(CyriTixAPI.class);
    }
}
