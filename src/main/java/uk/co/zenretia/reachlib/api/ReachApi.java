/*
 * Declares the Reach REST endpoints that Retrofit turns into Call objects; each asks for JSON.
 * Bodies are serialized by the Gson converter set in APIController, and every request passes
 * through its signing interceptor. Path values come from the @Path annotations, so Java parameter
 * names such as profileId need not match the placeholders.
 */
package uk.co.zenretia.reachlib.api;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;

import uk.co.zenretia.reachlib.AuthenticationRequest;
import uk.co.zenretia.reachlib.AuthenticationResult;
import uk.co.zenretia.reachlib.Events.ContentEnrolmentRequest;
import uk.co.zenretia.reachlib.Events.ContentEnrolmentResponse;
import uk.co.zenretia.reachlib.UserStatusResponse;

public interface ReachApi {


   @Headers({
           "Accept: application/json"
   })
    @POST("/api/v3/users/{username}/authenticate")
    Call<AuthenticationResult> authenticateCall(@Path("username") String profileId, @Body AuthenticationRequest request);

    @Headers({
            "Accept: application/json"
    })
    @GET("/api/v4/users/{userId}/status")
    Call<UserStatusResponse> userStatusCall(@Path("userId") String profileId);

    /**
     * The {signature} text is sent as written here, and APIController's interceptor then
     * overwrites this header with the computed signature.
     */
    @Headers({
            "Accept: application/json",
            "X-Signature: {signature}"
    })
    @GET("/api/v4/users/{userId}/content/{contentId}")
    Call<Void> getCatalogueEntry(@Path("userId") String profileId, @Path("contentId") String contentId);

    @Headers({
            "Accept: application/json",
            "X-Signature: {signature}"
    })
    @POST("/api/v4/users/{userId}/content/{contentId}/enrollment")
    Call<ContentEnrolmentResponse> contentEnrolmentCall(@Path("userId") String profileId, @Path("contentId") String contentId, @Body ContentEnrolmentRequest request);

}
