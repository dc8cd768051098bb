/*
 * Retrofit service: each call runs asynchronously and hands its parsed result to the Callback, a
 * User for the form-encoded login and a Book list for the library query.
 */
package de.cyritix.client.system.service;

import java.util.List;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public interface CyriTixAPI {
    
    @FormUrlEncoded
    @POST("/auth/client")
    void authenticate(@Field("username") String username, @Field("password") String password, Callback<User> cb);
    
    @GET("/library")
    void getLibrary(@Query("authtoken") String token, Callback<List<Book>> cb);
}
