package uk.co.zenretia.reachlib;

import com.google.api.client.http.AbstractHttpContent;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.OutputStream;

/**
 * JSON body of a Reach request, written with the service's Gson settings. It may be written more
 * than once (once to sign the request, once to send it) and gives the same bytes each time.
 */
public class GsonHttpContent extends AbstractHttpContent
{
	private final byte[] body;

	public GsonHttpContent(GsonBuilder gsonBuilder, Object data)
	{
		super("application/json; charset=UTF-8");
		body = gsonBuilder.create().toJson(data).getBytes(java.nio.charset.StandardCharsets.UTF_8);
	}

	@Override
	public long getLength() throws IOException
	{
		return body.length;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException
	{
		out.write(body);
		out.flush();
	}
}
