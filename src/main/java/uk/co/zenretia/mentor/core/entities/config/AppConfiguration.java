/*
 * Loads the app's settings from the config.json asset on first use and hands the cached object to
 * later callers. get builds it lazily through buildConfig, which reads the asset as text and lets
 * Gson fill the public fields by matching JSON keys to field names. Custom deserializers handle
 * UUIDs, the polymorphic home-screen tiles and the auth model. A failed load leaves the cache
 * null, so get returns null.
 */
package uk.co.zenretia.mentor.core.entities.config;

import android.content.res.AssetManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

import uk.co.zenretia.mentor.core.entities.auth.AuthModelBase;
import uk.co.zenretia.mentor.core.entities.auth.AuthModelDeserializer;
import uk.co.zenretia.mentor.core.entities.home.HomeScreenEntry;
import uk.co.zenretia.mentor.core.entities.home.HomeScreenEntryDeserializer;
import uk.co.zenretia.reachlib.UUIDDeserializer;

public class AppConfiguration implements Serializable
{
    /**
     * Shared by all callers; stays null until a build returns a non-null object, so a failed build
     * is retried on the next get call.
     */
    private static AppConfiguration config = null;

    public String scheme, title, homeTitle, homeDescription, appActivityId, contextGUID;

    public GatewayServiceConfig gatewayService;
    public ContactInfoConfig contactInfo;

    public AuthModelBase auth;
    public int catalogueEntryExpirationDayCount;
    /**
     * Pre-filled so the list is empty rather than null when config.json has no homeEntries key,
     * because Gson runs field initialisers when it uses the default constructor.
     */
    public Collection<HomeScreenEntry> homeEntries = new ArrayList<>();

    public boolean canShareContent;
    /**
     * This setting determines if the cover image should be zoomed so that it looks like a square.
     */
    public boolean cropThumbnailToSquare;
    public String flurryAPIKey;
    public boolean showComments;
    public boolean encryptInstalledContent;

    public boolean skipHomePage;

    public String gcmSenderId;

    public static AppConfiguration get(AssetManager assetManager)
    {
        if (config == null)
        {
            synchronized (AppConfiguration.class)
            {
                // Checked again inside the lock so two threads that both saw null don't both
                // build; only the first successful build uses assetManager.
                if (config == null)
                {
                    config = buildConfig(assetManager);
                }
            }
        }
        return config;
    }

    /**
     * Returns null if any step throws; a read error is only logged, and whatever text was read so
     * far still goes to Gson.
     */
    private static AppConfiguration buildConfig(AssetManager assetManager)
    {
        AppConfiguration config = null;

        try
        {
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.registerTypeAdapter(UUID.class, new UUIDDeserializer());
            // Without this, Gson could not build elements of the abstract HomeScreenEntry type;
            // each element of homeEntries becomes the subclass named by its "type" key.
            gsonBuilder.registerTypeAdapter(HomeScreenEntry.class, new HomeScreenEntryDeserializer());
            gsonBuilder.registerTypeAdapter(AuthModelBase.class, new AuthModelDeserializer());

            StringBuilder buf = new StringBuilder();
            try
            {
                InputStream json = assetManager.open("config.json");
                BufferedReader in = new BufferedReader(new InputStreamReader(json));
                String str;
                while ((str = in.readLine()) != null)
                {
                    // readLine strips the line breaks, so the JSON is rebuilt as one line; valid
                    // JSON stays valid because its breaks are only whitespace between tokens.
                    buf.append(str);
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            Gson gson = gsonBuilder.create();
            config = gson.fromJson(buf.toString(), AppConfiguration.class);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return config;
    }
}
