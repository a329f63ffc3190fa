/*
 * Declares the approval endpoints as Retrofit POST calls that send their argument as a JSON body
 * and ask for JSON back. The read calls take ApprovalRequestParams and return lists, while accept,
 * reject and add comment take HandleApprovalsRequest and return no body.
 */
package uk.co.zenretia.reachlib.Approvals;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

import uk.co.zenretia.reachlib.Approvals.Request.ApprovalRequestParams;
import uk.co.zenretia.reachlib.Approvals.Request.HandleApprovalsRequest;

public interface ApprovalApi {

    @POST("ReadApprovals")
    @Headers("Accept: application/json")
    Call<ArrayList<ApprovalItem>> getApprovals(@Body final ApprovalRequestParams body);

    @POST("AcceptApproval")
    @Headers("Accept: application/json")
    Call<Void> acceptApproval(@Body HandleApprovalsRequest body);

    @POST("RejectApproval")
    @Headers("Accept: application/json")
    Call<Void> rejectApproval(@Body HandleApprovalsRequest body);

    @POST("ReadComments")
    @Headers("Accept: application/json")
    Call<ArrayList<ApprovalComments>> getComments(@Body final ApprovalRequestParams body);

    @POST("AddComment")
    @Headers("Accept: application/json")
    Call<Void> addComment(@Body HandleApprovalsRequest body);
}
