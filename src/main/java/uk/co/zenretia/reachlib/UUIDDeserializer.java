/*
 * Gson adapter that turns a JSON string into a UUID, mapping an empty string to null and malformed
 * text to a JsonParseException.
 */
package uk.co.zenretia.reachlib;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.UUID;

public class UUIDDeserializer implements JsonDeserializer<UUID>
{
 
	@Override
	public UUID deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException 
	{
		try
		{
			// A JSON object element throws from getAsString, and that exception is not caught
			// here.
			final String value = json.getAsString();
			return value.isEmpty() ? null : UUID.fromString(value);
		}
		catch (IllegalArgumentException iae)
		{
			iae.printStackTrace();
		}
		
		throw new JsonParseException("Invalid UUID format");
	}
}
