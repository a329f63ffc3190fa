/*
 * Calls a remote REST API over HTTPS. Each public method picks one of the nested GenericUrl
 * subclasses for the address, serialises any request body with the shared GsonBuilder, signs the
 * request with addSignature, executes it and maps the JSON reply to a model type. addSignature
 * must run after the URL and body are final, because buildSignatureForURL hashes both, together
 * with the static secret and a UTC timestamp, into the X-Signature header. Failure handling varies
 * by method: most let exceptions propagate, while some return null, false or a parsed ReachError
 * instead.
 */
package uk.co.zenretia.reachlib;

import android.annotation.SuppressLint;
import android.util.Base64;
import android.util.Log;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpContent;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.repackaged.org.apache.commons.codec.binary.StringUtils;
import com.google.api.client.util.Joiner;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import uk.co.zenretia.reachlib.Catalogue.UserCatalogue;
import uk.co.zenretia.reachlib.Catalogue.UserCatalogueItem;
import uk.co.zenretia.reachlib.Catalogue.UserCatalogueItemDeserializer;
import uk.co.zenretia.reachlib.Events.ContentEnrolmentRequest;
import uk.co.zenretia.reachlib.Events.ContentEnrolmentResponse;
import uk.co.zenretia.reachlib.Events.EnrolmentRequest;
import uk.co.zenretia.reachlib.Events.EnrolmentResponse;
import uk.co.zenretia.reachlib.Events.RegistrationRequest;
import uk.co.zenretia.reachlib.ExternalLearning.ExternalLearningActivityRequest;
import uk.co.zenretia.reachlib.ExternalLearning.ExternalLearningActivityResponse;
import uk.co.zenretia.reachlib.ExternalLearning.ExternalLearningLookupFields;
import uk.co.zenretia.reachlib.ExternalLearning.UserExternalLearningActivities;
import uk.co.zenretia.reachlib.ExternalLearning.UserExternalLearningActivitiesDeserializer;
import uk.co.zenretia.reachlib.helpers.Sha1Helper;
import uk.co.zenretia.reachlib.v4Catalogue.UserSignInRequest;
import uk.co.zenretia.reachlib.v4Catalogue.V4CatalogueEntry;
import uk.co.zenretia.reachlib.v4Catalogue.V4CatalogueEntryAttachment;
import uk.co.zenretia.reachlib.v4Catalogue.V4CatalogueEntryCompletionRequest;
import uk.co.zenretia.reachlib.v4Catalogue.V4CatalogueEntryCompletionResponse;
import uk.co.zenretia.reachlib.v4Catalogue.V4CatalogueEntryDeserializer;
import uk.co.zenretia.reachlib.v4Catalogue.V4NewComment;
import uk.co.zenretia.reachlib.v4Catalogue.V4UserSignInDeserializer;
import uk.co.zenretia.reachlib.v4Catalogue.V4UserSignInResponse;

public class ReachService 
{
	/**
	 * Used only by the request initializer, so it serves the parseAs calls; methods that read the
	 * reply with parseAsString and then use Gson bypass it.
	 */
	final GsonFactory jsonFactory = new GsonFactory();
	final HttpTransport transport;
	final HttpRequestFactory requestFactory;

	private String hostname;
	/**
	 * Static, so every constructor call overwrites it; all instances and the static
	 * buildSignatureForURL sign with whichever secret was passed most recently.
	 */
	private static String secret;
	
	/**
	 * Gates the verbose logging in buildSignatureForURL; the timestamp log there is outside this
	 * check and always runs.
	 */
	private static final Boolean DEBUG = false;
	
	/** Scheme used for calling REST API endpoints */
	private static final String PROTOCOL = "https";		
	
	private final static String TAG = "ReachService";	
	
	/**
	 * Pinned to the US locale and UTC so the timestamp text is the same on any device; the server
	 * must rebuild this exact string, because it is both hashed and sent in the signature.
	 * SimpleDateFormat is not thread-safe, and buildSignatureForURL is synchronized to serialise
	 * its use.
	 */
	@SuppressLint("SimpleDateFormat")
	static final SimpleDateFormat invariantFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
	static
	{
		// Set here because a new SimpleDateFormat starts in the device's default time zone.
		invariantFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	/**
	 * Shared by every request body and reply parse; create() is called per call, so each reply
	 * gets a fresh Gson built from this configuration.
	 */
	private static final GsonBuilder gsonBuilder = new GsonBuilder();
	
	static 
	{
		// Maps a Java field fooBar to the JSON key FooBar in both directions, so changing it
		// changes every request body and every Gson-parsed reply.
		gsonBuilder.setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE);
		gsonBuilder.registerTypeAdapter(UserCatalogueItem.class, new UserCatalogueItemDeserializer());
		gsonBuilder.registerTypeAdapter(V4CatalogueEntry.class, new V4CatalogueEntryDeserializer());
		gsonBuilder.registerTypeAdapter(V4UserSignInResponse.class, new V4UserSignInDeserializer());
		gsonBuilder.registerTypeAdapter(UserExternalLearningActivities.class, new UserExternalLearningActivitiesDeserializer());
		// The Date and UUID adapters apply to every field of those types in any model parsed
		// through this builder.
		gsonBuilder.registerTypeAdapter(Date.class, new DateDeserializer());
		gsonBuilder.registerTypeAdapter(UUID.class, new UUIDDeserializer());
	}
	
	/** Create and initialise a ReachService instance. */
	public ReachService(String hostname, String secret)
	{
		this.hostname = hostname;
		// Static assignment: constructing a second instance with a different secret changes the
		// signing of the first.
		ReachService.secret = secret;
		
		transport = new NetHttpTransport();
		// The initializer runs for each request this factory builds, giving each one a JSON parser
		// for parseAs.
		requestFactory = transport.createRequestFactory(new HttpRequestInitializer() {
			
			@Override
			public void initialize(final HttpRequest request) throws IOException 
			{
				request.setParser(new JsonObjectParser(jsonFactory));
			}
		});
	}
	
	/** Authenticate the user against the Reach server */
	public AuthenticateResultType Authenticate(final String username, final String password) throws Exception
	{
		final AuthenticationRequest authRequest = new AuthenticationRequest(password);

		// The username goes in the path (/api/v3/users/{username}/authenticate) and the password
		// goes in the body.
		final HttpRequest request = requestFactory.buildPostRequest(
				new UserActionUrl(hostname, username, "authenticate"),
				new GsonHttpContent(gsonBuilder, authRequest));
		request.getHeaders().setAccept("application/json");
		
		addSignature(request);

		// By default the HTTP library throws on a non-success status, so only 2xx replies reach
		// the parsing below.
		final HttpResponse httpResponse = request.execute();
		
		final String response = httpResponse.parseAsString();
		final AuthenticationResult authResponse = gsonBuilder.create().fromJson(response, AuthenticationResult.class); 
		
		// AreCredentialsValid wins when it is true. Otherwise Result is compared case-sensitively
		// against three strings, and any other text gives UNKNOWN. Result is only dereferenced on
		// the false branch.
		return authResponse.AreCredentialsValid ? AuthenticateResultType.AUTHENTICATED : 
			authResponse.Result.equals("RequiresNewPasswordWithEmailVerification") ? AuthenticateResultType.REQUIRES_NEW_PASSWORD_WITH_EMAIL_VERIFICATION :
				authResponse.Result.equals("RequiresApproval") ? AuthenticateResultType.REQUIRES_APPROVAL :
					authResponse.Result.equals("InvalidPassword") ? AuthenticateResultType.INVALID_PASSWORD :
						AuthenticateResultType.UNKNOWN; 
	}
	
	/** Get the Learning Record Store (LRS) configuration for a user */
	public LrsConfigResponse GetLrsConfig(String username) throws Exception
	{
		final HttpRequest request = requestFactory.buildGetRequest(
				new UserActionUrl(hostname, username, "lrsconfig"));
		request.getHeaders().setAccept("application/json");
		
		addSignature(request);

		// parseAs goes through the factory's JsonObjectParser rather than gsonBuilder, so the
		// naming policy and custom adapters do not apply to this reply.
		return request.execute().parseAs(LrsConfigResponse.class);
	}
	
	/** Perform a sign in on a V4 server; returns null if the request fails */
	public V4UserSignInResponse SignUserIn(final UserSignInRequest signInRequest) throws Exception
	{
		final HttpRequest request = requestFactory.buildPostRequest(
				new V4UserSignInUrl(hostname),
				new GsonHttpContent(gsonBuilder, signInRequest));
		request.getHeaders().setAccept("application/json");
		
		addSignature(request);
		
		V4UserSignInResponse response;

		// A non-2xx status, an I/O error or bad JSON here is printed and becomes null, but a
		// failure in addSignature above still throws to the caller.
		try 
		{
			final String responseText = request.execute().parseAsString();
			response = gsonBuilder.create().fromJson(responseText, V4UserSignInResponse.class); 
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			response = null;
		}
		
		return response;
	}	
	
	/** Performs the enrolment of a user to a training item */
	public EnrolmentResponse PerformEnrolment(final String username, final EnrolmentRequest enrolmentRequest) throws Exception
	{
		final HttpRequest request = requestFactory.buildPostRequest(
				new UserActionUrl(hostname, username, "enrol"),
				new GsonHttpContent(gsonBuilder, enrolmentRequest));
		
		addSignature(request);

		final String response = request.execute().parseAsString();
		
		return gsonBuilder.create().fromJson(response, EnrolmentResponse.class); 
	}	
	
	/** Performs the enrolment of a user to a content item */
	public ContentEnrolmentResponse PerformEnrolmentToContentItem(final String userId, final String itemId, final ContentEnrolmentRequest enrolmentRequest) throws Exception
	{
		final PostV4ContentEnrolmentUrl enrolmentUrl = new PostV4ContentEnrolmentUrl(hostname, userId, itemId);
		// Copies the built address into a plain GenericUrl through its string form; the request
		// URL and the signed URL are the same text.
		final GenericUrl url = new GenericUrl(enrolmentUrl.toString());
		final HttpRequest request = requestFactory.buildPostRequest(
				url,
				new GsonHttpContent(gsonBuilder, enrolmentRequest));
		request.getHeaders().setAccept("application/json");

		addSignature(request);

		final String response = request.execute().parseAsString();
		
		return gsonBuilder.create().fromJson(response, ContentEnrolmentResponse.class); 
	}	
	
	/** Register a new user; returns null on success, otherwise the error from the server */
	public ReachError RegisterUser(final RegistrationRequest registrationRequest) throws Exception
	{
		final HttpRequest request = requestFactory.buildPutRequest(
				new RegistrationUrl(hostname),
				new GsonHttpContent(gsonBuilder, registrationRequest));
		// Without this, an error status would throw before the body could be read, and the
		// ReachError branch below could never run.
		request.setThrowExceptionOnExecuteError(false);
        
		addSignature(request);
		
		final HttpResponse httpResponse = request.execute();
		// The body is read only on failure. For example, a 201 returns null, while a 409 returns
		// whatever error JSON the server sent.
		return httpResponse.isSuccessStatusCode() ? null :
			gsonBuilder.create().fromJson(httpResponse.parseAsString(), ReachError.class);
	}	
	
	/** Request account verification for a user; returns null on success, otherwise the error from the server */
	public ReachError RequestAccountVerification(final AccountVerificationObject accountVerificationRequest) throws Exception
	{
		final HttpRequest request = requestFactory.buildPutRequest(
				new AccountVerificationUrl(hostname),
				new GsonHttpContent(gsonBuilder, accountVerificationRequest));
		// Same pattern as RegisterUser: errors come back as a parsed ReachError instead of an
		// exception.
		request.setThrowExceptionOnExecuteError(false);
        
		addSignature(request);
		
		final HttpResponse httpResponse = request.execute();
		return httpResponse.isSuccessStatusCode() ? null :
			gsonBuilder.create().fromJson(httpResponse.parseAsString(), ReachError.class);
	}	
	
	/** Get the user catalogue (catalogue of training and learning for the user) */
	public UserCatalogue GetCatalogue(final String username) throws Exception
	{
		final HttpRequest request = requestFactory.buildGetRequest(
				new UserActionUrl(hostname, username, "catalogue"));
		request.getHeaders().setAccept("application/json");
		
		addSignature(request);

		final String response = request.execute().parseAsString();
		
		return gsonBuilder.create().fromJson(response, UserCatalogue.class); 
	}	

	/** Get the external learning activities for a user, outside of Reach */
	public UserExternalLearningActivities GetExternalLearningForUser(final String username) throws Exception
	{
		final HttpRequest request = requestFactory.buildGetRequest(
				new UserActionUrl(hostname, username, "externallearning"));
		request.getHeaders().setAccept("application/json");
		
		addSignature(request);

		final String response = request.execute().parseAsString();

		return gsonBuilder.create().fromJson(response, UserExternalLearningActivities.class); 
	}	
	
	/** Save an external learning activity in Reach */
	public ExternalLearningActivityResponse saveExternalLearningActivityWithId(final String username, final UUID activityId, final ExternalLearningActivityRequest activityRequest) throws Exception
	{
		// Updates go through PUT to the activity's own URL, while postNewExternalLearningActivity
		// creates with POST to the user's collection URL.
		final HttpRequest request = requestFactory.buildPutRequest(
				new ExternalLearningActivityUrl(hostname, username, activityId),
				new GsonHttpContent(gsonBuilder, activityRequest));
		request.getHeaders().setAccept("application/json");
		
		addSignature(request);

		return request.execute().parseAs(ExternalLearningActivityResponse.class);
	}	
	
	/** Save a new external learning activity in Reach */
	public ExternalLearningActivityResponse postNewExternalLearningActivity(final String username, final ExternalLearningActivityRequest activityRequest) throws Exception
	{
		final HttpRequest request = requestFactory.buildPostRequest(
				new UserActionUrl(hostname, username, "externallearning"),
				new GsonHttpContent(gsonBuilder, activityRequest));
		request.getHeaders().setAccept("application/json");
		
		addSignature(request);

		return request.execute().parseAs(ExternalLearningActivityResponse.class);
	}
	
	/** Delete an existing external learning activity */
	public Boolean deleteExternalLearningActivityWithId(final String username, final UUID activityId)
	{
		try 
		{
			final HttpRequest request = requestFactory.buildDeleteRequest(
					new ExternalLearningActivityUrl(hostname, username, activityId));
			request.getHeaders().setAccept("application/json");
			
			addSignature(request);
	
			// execute throws on a non-2xx status, so reaching true means success. Any exception,
			// including a signing failure, is logged under the CATS tag and yields false.
			request.execute();
			
			return true;
		} catch (Exception e) 
		{
			e.printStackTrace();
			Log.e("CATS","Error deleting external learning activity");
		}
		
		return false;

	}
	
	/** Retrieve lookup fields for external learning activities */
	public ExternalLearningLookupFields GetExternalLearningLookupFields() throws Exception
	{
		final HttpRequest request = requestFactory.buildGetRequest(
				new ExternalLearningUrl(hostname, "lookups"));
		request.getHeaders().setAccept("application/json");
		
		addSignature(request);

		return request.execute().parseAs(ExternalLearningLookupFields.class);
	}

	public V4CatalogueEntry GetV4CatalogueEntry(String userId, UUID catalogueEntryId) throws Exception 
	{
		final HttpRequest request = requestFactory.buildGetRequest(
				new V4CatalogueEntryUrl(hostname, userId, catalogueEntryId.toString()));
		request.getHeaders().setAccept("application/json");
		
		addSignature(request);

		final String response = request.execute().parseAsString();

		return gsonBuilder.create().fromJson(response, V4CatalogueEntry.class); 
	}

	public Boolean DeleteCatalogueEntryAttachment(String userId, UUID taskId, String attachmentId) throws Exception
	{
		
		try 
		{
			final DeleteV4CatalogueEntryAttachmentUrl deleteUrl = new DeleteV4CatalogueEntryAttachmentUrl(hostname, userId, taskId.toString(), attachmentId);
			// The actingAs query is appended to the built string, and GenericUrl re-parses the
			// whole thing. addSignature then calls build(), so the signature covers the query as
			// well.
			final GenericUrl url = new GenericUrl(deleteUrl.toString() + String.format("?actingAs=%s", userId));
			
			final HttpRequest request = requestFactory.buildDeleteRequest(url);
			request.getHeaders().setAccept("application/json");
			
			addSignature(request);
	
			request.execute();
			
			return true;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			Log.e("CATS","Error deleting v4 Catalogue entry attachment");
			return false;
		}
	}

	public Boolean PostCatalogueEntryAttachment(String userId, UUID taskId, V4CatalogueEntryAttachment newAttachment) throws Exception
	{
		try 
		{
			// Returns true on any success status and discards the reply body. Failures are printed
			// and return false rather than throwing.
			final PostV4CatalogueEntryAttachmentUrl attachmentsUrl = new PostV4CatalogueEntryAttachmentUrl(hostname, userId, taskId.toString());
			final GenericUrl url = new GenericUrl(attachmentsUrl.toString() + String.format("?actingAs=%s", userId));
			
			final HttpRequest request = requestFactory.buildPostRequest(
					url,
					new GsonHttpContent(gsonBuilder, newAttachment));
			request.getHeaders().setAccept("application/json");
			
			addSignature(request);
	
			request.execute();
			
			return true;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			Log.e("CATS","Error deleting v4 Catalogue entry attachment");
			return false;
		}
	}
	
	/** Attempt to save a completion status for a user and item */
	public V4CatalogueEntryCompletionResponse PostCatalogueEntryCompletionStatus(String userId, UUID catalogueEntryId, V4CatalogueEntryCompletionRequest completionRequest)  throws Exception
	{
		final V4CatalogueEntryUrl catalogueEntryUrl = new V4CatalogueEntryUrl(hostname, userId, catalogueEntryId.toString());
		// Appends /status to the entry path before the query, giving
		// /api/v4/users/{userId}/content/{id}/status?actingAs={userId}.
		final GenericUrl url = new GenericUrl(catalogueEntryUrl.toString() + String.format("/status?actingAs=%s", userId));

		final HttpRequest request = requestFactory.buildPostRequest(
				url,
				new GsonHttpContent(gsonBuilder, completionRequest));
		request.getHeaders().setAccept("application/json");
		
		addSignature(request);

		final String response = request.execute().parseAsString();

		return gsonBuilder.create().fromJson(response, V4CatalogueEntryCompletionResponse.class); 
	}

	/** Attempt to save a comment for a user and item */
	public Boolean PostCatalogueEntryComment(String userId, UUID catalogueEntryId, V4NewComment comment) throws Exception
	{
		try 
		{		
			final PostV4CatalogueEntryCommentsUrl postCommentUrl = new PostV4CatalogueEntryCommentsUrl(hostname, userId, catalogueEntryId.toString());
			// As with attachments, the query is part of the signed URL because the signature is
			// built from the final GenericUrl.
			final GenericUrl url = new GenericUrl(postCommentUrl.toString() + String.format("?actingAs=%s", userId));
	
			final HttpRequest request = requestFactory.buildPostRequest(url, new GsonHttpContent(gsonBuilder, comment));
			request.getHeaders().setAccept("application/json");
			
			addSignature(request);
		
			request.execute();
			
			return true;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			Log.e("CATS","Error posting v4 Catalogue entry comment");
			return false;
		}
	}

	/** Download content from the server and write it to a stream */
	public void DownloadContent(String catalogueEntryId, OutputStream stream) throws Exception
	{
		// No Accept header is set because the reply is raw content rather than JSON. execute
		// throws on a non-2xx status before download writes anything to the stream.
		final HttpRequest request = requestFactory.buildGetRequest(
				new ContentDownloadUrl(hostname, catalogueEntryId));
		
		addSignature(request);

		request.execute().download(stream);
	}

	/** Build a redirect URL for opening content in a browser with authentication details added as query parameters */
	public String buildRedirectUrl(final String username, final String destination)
	{
		// With no request object here, the signature covers only the base login URL, without the
		// query, and empty data; the server must verify it against that same base.
		final String baseUrl = new SecurityRedirectUrl(hostname, username).build();
		String AuthToken = buildSignatureForURL(baseUrl, "");
		
		try
		{
			// The token is Base64 and may contain + / and =, so it is URL-encoded before being
			// placed in the query.
			AuthToken = URLEncoder.encode(AuthToken, "UTF-8");
			return baseUrl + "?returnUrl=" + URLEncoder.encode(destination, "UTF-8") + "&auth=" + AuthToken;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Fallback that appends the destination and token without encoding.
			return baseUrl + "?returnUrl=" + destination + "&auth=" + AuthToken;
		}
	}
	
	/** Build a URL for a downloadable file */
	public String getURLForFile(final String id)
	{
		return new ContentDownloadUrl(hostname, id).build();
	}

	/** To determine whether a request is a genuine approved Reach request, a verification string is 
	 * generated to allow the receiving party to determine safety of incoming requests */
	private void addSignature(final HttpRequest request) throws Exception
	{
		// build() yields the full URL, including any query string; that text is what gets hashed,
		// so the server must reconstruct it identically.
		final String uri = request.getUrl().build();
		
		String data = "";
		final HttpContent content = request.getContent();
		if (content != null)
		{
			final ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// Serialises the body into memory only to hash it; execute writes the content again,
			// so the content must be writable more than once.
			content.writeTo(stream);
			
			// Decodes the body bytes with the platform default charset before hashing.
			data = stream.toString();
		}

        // Anything that changes the URL or body after this point would make the header stale.
        request.getHeaders().set("X-Signature", buildSignatureForURL(uri, data));
	}

	/**
	 * Static and synchronized: it reads the static secret and formats with the shared
	 * invariantFormat, so concurrent callers take turns.
	 */
	@SuppressLint("NewApi")
	public static synchronized String buildSignatureForURL(final String uri, final String data)
    {
        if (DEBUG)
        {
            Log.v(TAG, "Uri: " + uri); 
            Log.v(TAG, "data: " + data); 
        }
        
        // Second resolution in the pattern MM/dd/yyyy HH:mm:ss, which is always 19 ASCII
        // characters.
        final String currentTimeString = invariantFormat.format(new Date());
        Log.v(TAG, "timeString: " + currentTimeString);
        
        // The server must concatenate the same four parts in this order (secret, URI, time, body)
        // to reproduce the hash.
        final String hashedPart = secret + uri + currentTimeString + data;
        
        final byte[] hash = Sha1Helper.bytesFromString(hashedPart);
        // The plain-text timestamp plus a | separator is 19 + 1 = 20 bytes, placed in front of the
        // hash so the server can read the time the hash was made with.
        final byte[] timestamp = StringUtils.getBytesUtf8(currentTimeString + "|");
        
        // Collects the timestamp bytes followed by the hash bytes; the boxed list is then
        // flattened into a byte array for encoding.
        final ArrayList<Byte> signatureBytes = new ArrayList<Byte>();
        
        int i;

        for (i = 0; i < timestamp.length; i++)
        {
            signatureBytes.add(timestamp[i]);
        }
        
        for (i = 0; i < hash.length; i++)
        {
            signatureBytes.add(hash[i]);
        }

        if (DEBUG)
        {
	        Log.v(TAG, "Bytes: " + Joiner.on(',').join(signatureBytes));
        }
        
        int j = 0;
        final byte[] flattenedSignatureBytes = new byte[signatureBytes.size()];

        for (Byte b : signatureBytes) 
        {
        	flattenedSignatureBytes[j++] = b;
        }
        
        if (DEBUG)
        {
            Log.v(TAG, "Hash length: " + signatureBytes.size());
        }
        
        // NO_WRAP keeps the Base64 output on one line so it is a valid single header value.
        final String headerValue = Base64.encodeToString(flattenedSignatureBytes, Base64.NO_WRAP);
        
        if (DEBUG)
        {
            Log.v(TAG, "Header value: " + headerValue);
        }

		return headerValue;
    }
	
	/** Builds a URL for the login resource */
	private static class SecurityRedirectUrl extends GenericUrl
	{
		public SecurityRedirectUrl(final String hostname, final String username)
		{
			super();
			
			this.setScheme(PROTOCOL);
			this.setHost(hostname);
			// The leading empty part makes the path start with a slash:
			// /api/v3/security/{username}/login.
			this.setPathParts(Arrays.asList("", "api", "v3", "security", username, "login"));
		}
	}
	
	/** Build a URL for the catalogue download resource */
	private static class ContentDownloadUrl extends GenericUrl
	{
		public ContentDownloadUrl(final String hostname, final String id)
		{
			super();
			
			this.setScheme(PROTOCOL);
			this.setHost(hostname);
			this.setPathParts(Arrays.asList("", "api", "v3", "catalogue", id, "Download"));
		}
	}

	/** Builds a URL for the account verification resource */
	private static class AccountVerificationUrl extends GenericUrl
	{
		public AccountVerificationUrl(final String hostname)
		{
			super();
			
			this.setScheme(PROTOCOL);
			this.setHost(hostname);
			this.setPathParts(Arrays.asList("", "api", "v3", "accountverification"));
		}
	}
	
	/** Builds a URL for the registration resource */
	private static class RegistrationUrl extends GenericUrl
	{
		public RegistrationUrl(final String hostname)
		{
			super();
			
			this.setScheme(PROTOCOL);
			this.setHost(hostname);
			// Shared by registration (PUT here) and, with extra segments, by UserActionUrl.
			this.setPathParts(Arrays.asList("", "api", "v3", "users"));
		}
	}
	
	/** Builds a URL for the user action resource */
	private static class UserActionUrl extends GenericUrl
	{
		public UserActionUrl(final String hostname, final String username, final String action)
		{
			super();
			
			this.setScheme(PROTOCOL);
			this.setHost(hostname);
			// The action is the last segment, such as authenticate, lrsconfig, enrol, catalogue or
			// externallearning, giving /api/v3/users/{username}/{action}.
			this.setPathParts(Arrays.asList("", "api", "v3", "users", username, action));
		}
	}
		
	/** Builds a URL for the external learning resource */
	private static class ExternalLearningUrl extends GenericUrl
	{
		public ExternalLearningUrl(final String hostname, final String action)
		{
			super();
			this.setScheme(PROTOCOL);
			this.setHost(hostname);
			// Used with the lookups action to give /api/v3/externallearning/lookups.
			this.setPathParts(Arrays.asList("", "api", "v3", "externallearning", action));
		}
	}	
	
	/** Builds a URL for the external learning activity resource */
	private static class ExternalLearningActivityUrl extends GenericUrl
	{
		public ExternalLearningActivityUrl(final String hostname, final String username, final UUID activityId)
		{
			super();
			this.setScheme(PROTOCOL);
			this.setHost(hostname);
			// The activity id appears in its hyphenated UUID text form as the final segment.
			this.setPathParts(Arrays.asList("", "api", "v3", "users", username, "externallearning", activityId.toString()));
		}
	}
	
	/** Builds a URL for the V4 user sign in resource */
	private static class V4UserSignInUrl extends GenericUrl
	{
		public V4UserSignInUrl(final String hostname)
		{
			super();
			this.setScheme(PROTOCOL);
			this.setHost(hostname);
			// Unlike the v3 URLs, this path carries no user segment; the user is identified by the
			// request body.
			this.setPathParts(Arrays.asList("", "api", "v4", "user", "signin"));
		}
	}
	
	/** Builds a URL for the V4CatalogueEntry resource */
	private static class V4CatalogueEntryUrl extends GenericUrl
	{
		public V4CatalogueEntryUrl(final String hostname, final String userId, final String catalogueEntryId)
		{
			super();
			
			this.setScheme(PROTOCOL);
			this.setHost(hostname);
			// Used for GET of an entry, and as the base for the status POST, which appends /status
			// to its string form.
			this.setPathParts(Arrays.asList("", "api", "v4", "users", userId, "content", catalogueEntryId));
		}
	}

	/** Builds a URL for the Delete V4 Catalogue Entry Attachment resource */
	private static class DeleteV4CatalogueEntryAttachmentUrl extends GenericUrl
	{
		public DeleteV4CatalogueEntryAttachmentUrl(final String hostname, final String userId, final String catalogueEntryId, final String attachmentId)
		{
			super();
			
			this.setScheme(PROTOCOL);
			this.setHost(hostname);
			// The attachment id is taken as a plain string, unlike the UUID-typed ids elsewhere.
			this.setPathParts(Arrays.asList("", "api", "v4", "users", userId, "content", catalogueEntryId, "attachments", attachmentId));
		}
	}

	/** Builds a URL for the Post V4 Catalogue Entry Attachment resource */
	private static class PostV4CatalogueEntryAttachmentUrl extends GenericUrl
	{
		public PostV4CatalogueEntryAttachmentUrl(final String hostname, final String userId, final String catalogueEntryId)
		{
			super();
			
			this.setScheme(PROTOCOL);
			this.setHost(hostname);
			// Shares the /content/{id} prefix with the entry URL and adds an attachments segment;
			// the comment and enrolment URLs below follow the same pattern.
			this.setPathParts(Arrays.asList("", "api", "v4", "users", userId, "content", catalogueEntryId, "attachments"));
		}
	}
	
	/** Builds a URL for the Post V4 Catalogue Entry Comments resource */
	private static class PostV4CatalogueEntryCommentsUrl extends GenericUrl
	{
		public PostV4CatalogueEntryCommentsUrl(final String hostname, final String userId, final String catalogueEntryId)
		{
			super();
			
			this.setScheme(PROTOCOL);
			this.setHost(hostname);
			this.setPathParts(Arrays.asList("", "api", "v4", "users", userId, "content", catalogueEntryId, "comments"));
		}
	}
	
	/** Builds a URL for the Post V4 Catalogue Entry Enrolment resource */
	private static class PostV4ContentEnrolmentUrl extends GenericUrl
	{
		public PostV4ContentEnrolmentUrl(final String hostname, final String userId, final String catalogueEntryId)
		{
			super();
			
			this.setScheme(PROTOCOL);
			this.setHost(hostname);
			// The path segment is spelled enrollment, so the server route must match that
			// spelling.
			this.setPathParts(Arrays.asList("", "api", "v4", "users", userId, "content", catalogueEntryId, "enrollment"));
		}
	}
}
