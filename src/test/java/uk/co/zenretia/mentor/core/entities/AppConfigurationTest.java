/*
 * Checks that the app configuration read from the test assets yields a forms sign-in model aimed
 * at localhost and home entries of exactly thirteen distinct classes. It also checks that the auth
 * deserializer picks Auth0 either from an explicit type field or from Auth0-only fields, and falls
 * back to forms sign-in otherwise.
 */
package uk.co.zenretia.mentor.core.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

import uk.co.zenretia.mentor.core.entities.auth.Auth0Config;
import uk.co.zenretia.mentor.core.entities.auth.AuthModelBase;
import uk.co.zenretia.mentor.core.entities.auth.AuthModelDeserializer;
import uk.co.zenretia.mentor.core.entities.auth.FormsAuth;
import uk.co.zenretia.mentor.core.entities.config.AppConfiguration;
import uk.co.zenretia.mentor.core.entities.home.HomeScreenEntry;

import com.google.gson.GsonBuilder;

@RunWith(RobolectricTestRunner.class)
public class AppConfigurationTest
{
    @Test
    public void configLoadsWithItsAuthModelAndEveryTileType()
    {
        // The configuration is read through the Robolectric application's asset manager, so it
        // comes from the asset files packaged for the test run.
        AppConfiguration config = AppConfiguration.get(RuntimeEnvironment.getApplication().getAssets());

        assertTrue(config.auth instanceof FormsAuth);
        assertEquals("localhost", config.auth.endpoint);
        // Only distinct classes are counted: several entries of the same tile type collapse to one
        // element, so 13 means thirteen different tile classes whatever the entry count.
        Set<Class<?>> types = new HashSet<>();
        for (HomeScreenEntry entry : config.homeEntries)
        {
            types.add(entry.getClass());
        }
        assertEquals(13, types.size());
    }

    @Test
    public void authModelIsPickedByTypeOrByItsAuth0Fields()
    {
        GsonBuilder builder = new GsonBuilder();
        // The deserializer is registered for the base type, so each fromJson below that asks for
        // AuthModelBase goes through it, and the concrete class returned shows its choice.
        builder.registerTypeAdapter(AuthModelBase.class, new AuthModelDeserializer());

        assertTrue(builder.create().fromJson("{\"type\":\"AUTH0\",\"propertyName\":\"nickname\"}",
                AuthModelBase.class) instanceof Auth0Config);
        // There is no type field here, so clientID and domain alone must be enough to pick Auth0.
        assertTrue(builder.create().fromJson("{\"clientID\":\"abc\",\"domain\":\"localhost\"}",
                AuthModelBase.class) instanceof Auth0Config);
        // With neither a type nor Auth0 fields, the model must fall back to forms sign-in.
        assertTrue(builder.create().fromJson("{\"endpoint\":\"localhost\"}",
                AuthModelBase.class) instanceof FormsAuth);
    }
}
