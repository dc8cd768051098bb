package de.cyritix.client.system.service;

import java.util.List;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public interface CyriTixAPI {
    
    @POST("/auth/client")
    void authenticate(@Query("username") String username, @Query("password") String password, Callback<User> cb);
    
    @GET("/library")
    void getLibrary(@Query("authtoken") String token, Callback<List<Book>> cb);
}
