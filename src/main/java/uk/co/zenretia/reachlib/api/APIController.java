/*
 * Signs and sends calls to the Reach REST API through Retrofit. init stores the host and secret
 * and builds the shared static Retrofit client, whose OkHttp interceptor adds an X-Signature
 * header to every request. init must run before any call method, because retrofit stays null until
 * then. Each call method creates a ReachApi proxy, enqueues the call asynchronously with the
 * caller's callback and returns the Call so it can be cancelled. The signature is the UTC
 * timestamp plus "|", followed by the SHA-1 of secret, full URL, timestamp and body, all Base64
 * encoded.
 */
package uk.co.zenretia.reachlib.api;

import android.annotation.SuppressLint;
import android.util.Base64;

import com.google.api.client.repackaged.org.apache.commons.codec.binary.StringUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import uk.co.zenretia.reachlib.AuthenticationRequest;
import uk.co.zenretia.reachlib.AuthenticationResult;
import uk.co.zenretia.reachlib.Events.ContentEnrolmentRequest;
import uk.co.zenretia.reachlib.Events.ContentEnrolmentResponse;
import uk.co.zenretia.reachlib.UserStatusResponse;
import uk.co.zenretia.reachlib.helpers.Sha1Helper;

public class APIController {
    // Controller is a singleton
    private static final APIController ourInstance = new APIController();
    public static Retrofit retrofit;

    String hostName;
    String secret;

    /**
     * The fixed US locale and UTC zone keep the signed date text independent of device settings.
     * SimpleDateFormat is not thread-safe, so it is only used inside the synchronized
     * buildSignatureForURL.
     */
    @SuppressLint("SimpleDateFormat")
    static final SimpleDateFormat invariantFormat = new SimpleDateFormat(
            "MM/dd/yyyy HH:mm:ss", Locale.US
    );

    static {
        invariantFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public static APIController getInstance(){
        return ourInstance;
    }

    public void init(String hostName, String secret){
        this.hostName=hostName;
        this.secret = secret;
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        httpClient.addInterceptor(new AddHeaderInterceptor());
        OkHttpClient client = httpClient.build();
        // The base URL is always https with the stored host. Calling init again replaces the
        // static client for all later calls.
        retrofit = new Retrofit.Builder().baseUrl("https://"+hostName).addConverterFactory(GsonConverterFactory.create()).client(client).build();

    }




    public Call<AuthenticationResult>   authenticateCall(final String username, String password, Callback<AuthenticationResult> onSuccess){
        ReachApi reachApi = APIController.retrofit.create(ReachApi.class);
        Call<AuthenticationResult> call = reachApi.authenticateCall(username,new AuthenticationRequest(password));
        call.enqueue(onSuccess);
        return call;
    }

    public Call<UserStatusResponse>   userStatusCall(String userId, Callback<UserStatusResponse> onSuccess){
        ReachApi reachApi = APIController.retrofit.create(ReachApi.class);
        Call<UserStatusResponse> call = reachApi.userStatusCall(userId);
        call.enqueue(onSuccess);
        return call;
    }

    public Call<ContentEnrolmentResponse>   contentEnrolmentCall(String profileId, String contentId, ContentEnrolmentRequest request, Callback<ContentEnrolmentResponse> onSuccess){
        ReachApi reachApi = APIController.retrofit.create(ReachApi.class);
        Call<ContentEnrolmentResponse> call = reachApi.contentEnrolmentCall(profileId,contentId,request);
        call.enqueue(onSuccess);
        return call;
    }

    public class AddHeaderInterceptor implements Interceptor {



        /**
         * Signs the exact request about to be sent: its full URL text, including scheme and query,
         * and its body read as UTF-8. header() replaces any existing X-Signature, including the
         * literal one declared on some ReachApi methods.
         */
        @Override public Response intercept(Interceptor.Chain chain) throws IOException {

            String signature = buildSignature(chain.request().url().toString(),bodyToString(chain.request().body()));

            Request.Builder requestBuilder = chain.request().newBuilder().header("X-Signature", signature);
            return chain.proceed(requestBuilder.build());
        }
        /**
         * Copies the body into an in-memory buffer to get its text. A null body or a write failure
         * yields an empty string, so bodiless GETs are signed with an empty body.
         */
        private String bodyToString(final RequestBody body){
            String ret = "";
            if(body!=null) {
                try {
                    final Buffer buffer = new Buffer();
                    body.writeTo(buffer);
                    return buffer.readUtf8();
                } catch (final IOException e) {
                    ret = "";
                }
            }
            return ret;
        }
    }

    /**
     * bodyToString always passes a String, so any non-String body here counts as empty.
     */
    private String buildSignature(String fullUri, Object body) {
        String stringBody="";
        if(body instanceof String) {
            stringBody = (String) body;
        }
        return buildSignatureForURL(fullUri, stringBody,secret);
    }

    @SuppressLint("NewApi")
    public static synchronized String buildSignatureForURL(String url, String body, String secret) {
        // The date is taken once, so the hashed text and the clear prefix added in
        // getCombinedString carry the identical value.
        String date = invariantFormat.format(Calendar.getInstance().getTime());
        String contentToHash = secret + url + date + body;

        return getCombinedString(date, contentToHash);
    }

    @SuppressLint("NewApi")
    private static String getCombinedString(String date, String contentToHash) {
        byte[] hashBytes = Sha1Helper.bytesFromString(contentToHash);
        byte[] dateBytes = StringUtils.getBytesUtf8(date + "|");

        ArrayList<Byte> list = new ArrayList<Byte>();
        for (int i = 0; i < dateBytes.length; i++) {
            list.add(dateBytes[i]);
        }

        for (int j = 0; j < hashBytes.length; j++) {
            list.add(hashBytes[j]);
        }

        byte[] allBytes = new byte[list.size()];

        Iterator<Byte> iterator = list.iterator();
        int n = 0;
        while (iterator.hasNext()) {
            allBytes[n++] = iterator.next();
        }

        return Base64.encodeToString(allBytes, Base64.NO_WRAP); //  "base64 -w 0" equivalent
    }

}
