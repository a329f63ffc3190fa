package uk.co.zenretia.mentor.core.catalogue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import uk.co.zenretia.mentor.core.AppTestBase;
import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.activities.DetailsActivity;
import uk.co.zenretia.mentor.core.activities.HomeActivity;
import uk.co.zenretia.mentor.core.entities.catalogue.AppCatalogueItem;
import uk.co.zenretia.mentor.core.entities.config.AppConfiguration;
import uk.co.zenretia.mentor.core.entities.home.HomeScreenEntry;
import uk.co.zenretia.mentor.core.services.CatalogueService;

/** The learner signed in on a fresh app, on Wi-Fi, with helpers to open items and read screens. */
abstract class CatalogueTestBase extends AppTestBase
{
    static final UUID SCORM = id(1), TINCAN = id(2), HANDBOOK = id(3), PODCAST = id(4),
            PROGRAMME = id(6), EVENT = id(7), CONDUCT = id(10), PORTAL = id(11);

    protected HomeActivity home;
    protected CatalogueService catalogue;

    static UUID id(int n)
    {
        return UUID.fromString(String.format("a0000000-0000-4000-8000-%012d", n));
    }

    @Before
    public void goOnline()
    {
        setOnline(true);
    }

    /** Signs the learner in and opens home, waiting for the first catalogue load. */
    protected void signInHome()
    {
        home = home("learner");
        catalogue = CatalogueService.getInstance(home);
    }

    /** Taps the home tile of the given type and opens the screen it leads to. */
    protected <T extends Activity> T openTile(Class<? extends HomeScreenEntry> tile, Class<T> type)
    {
        tapTile(home, tile);
        return openNext(home, type);
    }

    protected AppCatalogueItem item(UUID id)
    {
        return catalogue.getCatalogue().getCatalogueItemWithId(id);
    }

    protected DetailsActivity details(UUID id)
    {
        return launch(home, id, DetailsActivity.class);
    }

    /** Presses Open on the details screen and waits until the item is installed. */
    protected void downloadFrom(DetailsActivity details)
    {
        AppCatalogueItem item = item((UUID) details.getIntent().getSerializableExtra("DetailsActivity_ItemId"));
        details.findViewById(R.id.launch_button).performClick();
        waitFor(() -> item.isInstalled() && !item.isDownloading());
    }

    protected static void setEncrypted(Context context, boolean encrypted)
    {
        AppConfiguration.get(context.getAssets()).encryptInstalledContent = encrypted;
    }

    /** The title and content of the dialog shown last. */
    protected static String dialogText()
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        MaterialDialog material = (MaterialDialog) dialog;
        return material.getTitleView().getText() + ": " + (material.getContentView() == null ? "" : material.getContentView().getText());
    }

    /** The text of each row of a list: a section's title in brackets, or an item's, category's or session's title. */
    protected static List<String> rows(ListView list)
    {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            View row = list.getAdapter().getView(i, null, list);
            for (int id : new int[] {R.id.title, R.id.title_textview, R.id.categories_list_txtTitle, R.id.session_title})
            {
                if (row.findViewById(id) != null)
                {
                    String text = ((TextView) row.findViewById(id)).getText().toString();
                    rows.add(id == R.id.title ? "[" + text + "]" : text);
                    break;
                }
            }
        }
        return rows;
    }
}
