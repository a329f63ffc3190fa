/*
 * Serves as the client for the approval endpoints, with one shared instance. init builds an OkHttp
 * client whose interceptor adds a Basic Authorization header to each request, then a Retrofit
 * instance on the given host that converts bodies with Gson. Each request method creates the
 * ApprovalApi proxy from that instance, enqueues the call with the caller's callback and returns
 * the Call. Credentials are encoded when init runs, so setusernamePassword must come before init
 * to take effect, and init must come before any request.
 */
package uk.co.zenretia.reachlib.Approvals;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import uk.co.zenretia.reachlib.Approvals.Request.ApprovalRequestParams;
import uk.co.zenretia.reachlib.Approvals.Request.HandleApprovalsRequest;
import uk.co.zenretia.reachlib.api.APIController;

public class ApprovalAPIController extends APIController{


    /**
     * Default credentials, read only inside init when the interceptor encodes them.
     */
    String username = "gateway";
    String password = "YOUR_PASSWORD";
    /**
     * Created eagerly when the class loads; the private constructor leaves all setup to init.
     */
    private static final ApprovalAPIController ourInstance = new ApprovalAPIController();

    public static ApprovalAPIController getInstance() {

        return ourInstance;
    }

    String hostName;
    String secret;

    private ApprovalAPIController() {

    }

    @Override
    public void init (String hostName, String secret){
        this.hostName = hostName;
        this.secret = secret;

        // The interceptor receives the username and password held at this moment, so later changes
        // to those fields do not reach it.
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        httpClient.addInterceptor(new AddHeaderInterceptor(username, password));
        OkHttpClient client = httpClient.build();


        // Endpoint paths such as ReadApprovals are resolved relative to hostName, so Retrofit
        // requires hostName to end with a slash.
        retrofit = new Retrofit.Builder()
                .baseUrl(hostName)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client).build();
    }

    public class AddHeaderInterceptor implements Interceptor {

        // Basic auth header value sent with every request
        private String credentials;

        public AddHeaderInterceptor(String user, String password) {
            // Encoded once as "Basic " plus the Base64 of user:password and reused on every
            // request.
            this.credentials = Credentials.basic(user, password);
        }
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            // header() replaces any Authorization header the request already has instead of adding
            // a second one.
            Request authenticatedRequest = request.newBuilder()
                    .header("Authorization", credentials).build();
            return chain.proceed(authenticatedRequest);
        }
    }

    /**
     * Only affects an init call made after this one.
     */
    public void setusernamePassword(String u, String p){
        username = u;
        password = p;
    }

    public Call<ArrayList<ApprovalItem>> getApprovalList(ApprovalRequestParams body, Callback<ArrayList<ApprovalItem>> callback){

        // Builds a new proxy from the instance that init assigned on each call.
        ApprovalApi approvalApi = retrofit.create(ApprovalApi.class);
        Call<ArrayList<ApprovalItem>> call = approvalApi.getApprovals(body);

        Gson gson = new Gson();
        String jsonInString = gson.toJson(body);
        jsonInString.toLowerCase();


        // Runs asynchronously and reports to callback; the returned Call is already executed, so
        // it can be cancelled but not executed or enqueued again without clone().
        call.enqueue(callback);
        return call;
    }

    public Call<Void> acceptApproval(HandleApprovalsRequest body, Callback<Void> callback){
        ApprovalApi approvalApi = retrofit.create(ApprovalApi.class);
        Call<Void> call = approvalApi.acceptApproval(body);

        call.enqueue(callback);
        return call;
    }

    public Call<Void> rejectApproval(HandleApprovalsRequest body, Callback<Void> callback){
        ApprovalApi approvalApi = retrofit.create(ApprovalApi.class);
        Call<Void> call = approvalApi.rejectApproval(body);

        call.enqueue(callback);
        return call;
    }

    public Call<ArrayList<ApprovalComments>> getComments(ApprovalRequestParams body, Callback<ArrayList<ApprovalComments>> callback){
        ApprovalApi approvalApi = retrofit.create(ApprovalApi.class);
        Call<ArrayList<ApprovalComments>> call = approvalApi.getComments(body);

        call.enqueue(callback);
        return call;

    }

    public Call<Void> addComment(HandleApprovalsRequest body, Callback<Void> callback){
        ApprovalApi approvalApi = retrofit.create(ApprovalApi.class);
        Call<Void> call = approvalApi.addComment(body);

        call.enqueue(callback);

        Gson gson = new Gson();
        String jsonInString = gson.toJson(body);
        jsonInString.toLowerCase();

        return call;
    }
}
