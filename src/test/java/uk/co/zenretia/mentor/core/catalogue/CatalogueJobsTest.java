/*
 * End-to-end tests of catalogue work against the local ReachServer. Each test signs in and opens
 * home, then drives screens through Robolectric taps, menu clicks and dialog buttons. It uses
 * waitFor to let background tasks post back before asserting on list rows, texts, item state and
 * installed files. Many tests set up a case by changing the in-memory catalogue items directly,
 * such as removing an item or setting a completion status, an id or a content version, rather than
 * changing the server.
 */
package uk.co.zenretia.mentor.core.catalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.baoyz.widget.PullRefreshLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.activities.CatalogueActivity;
import uk.co.zenretia.mentor.core.activities.CategoriesActivity;
import uk.co.zenretia.mentor.core.activities.CourseActivity;
import uk.co.zenretia.mentor.core.activities.CurriculumActivity;
import uk.co.zenretia.mentor.core.activities.DetailsActivity;
import uk.co.zenretia.mentor.core.activities.EventActivity;
import uk.co.zenretia.mentor.core.activities.EventSessionActivity;
import uk.co.zenretia.mentor.core.entities.catalogue.AppCatalogueItem;
import uk.co.zenretia.mentor.core.entities.home.CatalogueEntry;
import uk.co.zenretia.mentor.core.entities.home.CategoryEntry;
import uk.co.zenretia.mentor.core.entities.home.MyLearningEntry;
import uk.co.zenretia.mentor.core.entities.home.WhatsNewEntry;
import uk.co.zenretia.mentor.core.services.CatalogueService;
import uk.co.zenretia.mentor.core.utils.MyPreferences;
import uk.co.zenretia.reachlib.Catalogue.CompletionStatus;
import uk.co.zenretia.reachlib.Catalogue.CurriculumUserCatalogueItem;
import uk.co.zenretia.reachlib.Events.EnrolmentStatus;
import uk.co.zenretia.reachlib.Events.EventSession;
import uk.co.zenretia.reachlib.Events.EventUserCatalogueItem;
import uk.co.zenretia.reachlib.LrsConfigResponse;

public class CatalogueJobsTest extends CatalogueTestBase
{
    /**
     * Ids of the evening and morning sessions of the event, looked up with sessionById to read
     * their enrolment and seats.
     */
    static final UUID EVENING = UUID.fromString("b0000000-0000-4000-8000-000000000003"),
            MORNING = UUID.fromString("b0000000-0000-4000-8000-000000000001");

    @Test
    public void refreshCatalogueAndKeepItAcrossARestart()
    {
        signInHome();
        // Twelve items is the full catalogue after sign-in, the baseline for the restart check at
        // the end.
        assertEquals(12, catalogue.getCatalogue().items().size());

        // pull to refresh on home
        catalogue.getCatalogue().items().remove(item(HANDBOOK));
        // The refresh listener is a private field, read by reflection so that onRefresh can be
        // called as a pull gesture would call it.
        PullRefreshLayout pull = (PullRefreshLayout) home.findViewById(R.id.refresh_frame_layout);
        ((PullRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "listener")).onRefresh();
        // The handbook was removed only locally, so its return shows that the refresh fetched the
        // catalogue again.
        waitFor(() -> !catalogue.isUpdating() && item(HANDBOOK) != null);

        // the refresh of the catalogue menu, whose list follows
        catalogue.getCatalogue().items().remove(item(HANDBOOK));
        CatalogueActivity myLearning = Robolectric.buildActivity(CatalogueActivity.class).setup().get();
        ListView list = list(myLearning);
        int rows = list.getAdapter().getCount();
        shadowOf(myLearning).clickMenuItem(R.id.action_refresh);
        // The list should grow by exactly one row, the handbook, once the menu refresh ends.
        waitFor(() -> !catalogue.isUpdating() && list.getAdapter().getCount() == rows + 1);

        // Dropping the singletons makes getInstance build a new service; checking it at once, with
        // no wait, shows that the catalogue was kept across the restart.
        freshApp();
        assertEquals(12, CatalogueService.getInstance(home).getCatalogue().items().size());
        assertEquals("Staff Handbook", CatalogueService.getInstance(home).getCatalogue().getCatalogueItemWithId(HANDBOOK).item().name);
    }

    @Test
    public void browseMyLearningWhatsNewACategoryAndAllContent()
    {
        signInHome();
        assertEquals(Arrays.asList("Safety Basics", "Staff Handbook", "New Starter Programme", "Workstation Assessment", "Fire Safety Notice"),
                rows(list(openTile(MyLearningEntry.class, CatalogueActivity.class))));
        // My Learning as the home screen: in sections
        item(SCORM).item().completion = CompletionStatus.PASSED;
        // SCORM, Safety Basics, was set to PASSED just above, so it now sits under Completed in
        // the sectioned list.
        assertEquals(Arrays.asList("[Overdue]", "Staff Handbook", "Fire Safety Notice", "[Current]", "New Starter Programme",
                "Workstation Assessment", "[Completed]", "Safety Basics"), rows(list(Robolectric.buildActivity(CatalogueActivity.class).setup().get())));

        // What's New and the category tile each give their own subset of the catalogue.
        assertEquals(Arrays.asList("Welcome Podcast", "Customer Care Essentials", "Workstation Assessment"), rows(list(openTile(WhatsNewEntry.class, CatalogueActivity.class))));
        assertEquals(Arrays.asList("Safety Basics", "First Aid Workshop", "Workstation Assessment", "Fire Safety Notice"),
                rows(list(openTile(CategoryEntry.class, CatalogueActivity.class))));
    }

    @Test
    public void browseCategories()
    {
        signInHome();
        CategoriesActivity categories = openTile(CatalogueEntry.class, CategoriesActivity.class);
        ListView list = (ListView) categories.findViewById(R.id.frag_categories_listView);
        // All content is the first row, ahead of the three categories.
        assertEquals(Arrays.asList("All content", "Health & Safety", "Customer Service", "Induction"), rows(list));
        // Row 2 is Customer Service, whose count matches the two rows its own list shows below.
        assertEquals("2 items", ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.categories_list_txtNo)).getText().toString());

        list.performItemClick(null, 2, 2);
        CatalogueActivity customerService = openNext(categories, CatalogueActivity.class);
        // The name of the tapped category becomes the title of the list screen.
        assertEquals("Customer Service", ((TextView) customerService.findViewById(R.id.title_textview)).getText().toString());
        assertEquals(Arrays.asList("Customer Care Essentials", "Learning Portal"), rows(list(customerService)));

        // All content lists 11 rows against 12 catalogue items, so not every item appears there.
        assertEquals(11, list(allContent()).getAdapter().getCount());
    }

    @Test
    public void showAnItemsDetails()
    {
        signInHome();
        DetailsActivity details = details(HANDBOOK);
        assertEquals("Staff Handbook", text(details, R.id.title_textview));
        assertEquals("Everything a new member of staff needs to know.", text(details, R.id.description_textview));
        // Before any download the handbook reads Not viewed, and its button reads Open.
        assertEquals("Not viewed", text(details, R.id.status_textview));
        assertEquals("Open", text(details, R.id.launch_button));
    }

    @Test
    public void enrolOnContent()
    {
        signInHome();
        DetailsActivity portal = details(PORTAL);
        assertEquals("Not enrolled", text(portal, R.id.status_textview));
        // Pressing the button of an item that is not enrolled and confirming the dialog leads to
        // the enrolment.
        portal.findViewById(R.id.launch_button).performClick();
        confirm();
        waitFor(() -> item(PORTAL).item().enrolment == EnrolmentStatus.ENROLLED);

        DetailsActivity conduct = details(CONDUCT);
        conduct.findViewById(R.id.launch_button).performClick();
        confirm();
        // The conduct item ends pending approval rather than enrolled, with a dialog and a status
        // text to match.
        waitFor(() -> item(CONDUCT).item().enrolment == EnrolmentStatus.PENDING_ADMIN_APPROVAL);
        assertEquals("Pending approval: Your enrolment request has been submitted for approval.", dialogText());
        assertEquals("Pending enrolment", text(conduct, R.id.status_textview));
    }

    @Test
    public void aFailedEnrolmentIsReported()
    {
        signInHome();
        LrsConfigResponse config = MyPreferences.getLrsConfig(home);
        // A user id the server does not know makes the enrolment request fail.
        config.UserId = "10000000-0000-4000-8000-000000000099";
        MyPreferences.setLrsConfig(home, config);
        DetailsActivity portal = details(PORTAL);
        portal.findViewById(R.id.launch_button).performClick();
        confirm();
        waitFor(() -> dialogText().startsWith("Error"));
        // After the failure the item stays not enrolled.
        assertEquals(EnrolmentStatus.NOT_ENROLLED, item(PORTAL).item().enrolment);
    }

    @Test
    public void downloadAndInstallOneItem()
    {
        signInHome();
        DetailsActivity details = details(HANDBOOK);
        downloadFrom(details);
        // The PDF is installed under the item's folder, at content version 1.
        File installed = new File(item(HANDBOOK).installationFolder(), "staff-handbook.pdf");
        assertTrue(installed.length() > 0);
        assertEquals(1, item(HANDBOOK).installedContentVersion);
        // the download was asked for by Open, so the file is opened once it is installed
        Intent viewer = nextStarted(details);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
    }

    @Test
    public void downloadAll()
    {
        signInHome();
        CatalogueActivity all = downloadAllContent();
        // Each of these five must be installed once the batch ends.
        for (UUID id : new UUID[] {SCORM, TINCAN, HANDBOOK, PODCAST, CONDUCT})
        {
            assertTrue(item(id).isInstalled());
        }
        // The download all button ends disabled once the batch has installed every item.
        assertFalse(all.findViewById(R.id.download_image_button).isEnabled());
        // The SCORM and Tin Can packages are unpacked, which their manifest files in the item
        // folders show.
        assertTrue(new File(item(SCORM).installationFolder(), "imsmanifest.xml").exists());
        assertTrue(new File(item(TINCAN).installationFolder(), "tincan.xml").exists());
    }

    @Test
    public void downloadAllEncrypted()
    {
        signInHome();
        setEncrypted(home, true);
        downloadAllContent();
        // In encrypted mode SCORM is kept only as a zip named after its folder path, and the
        // unpacked folder is gone.
        File encrypted = new File(item(SCORM).installationFolder() + "_encrypted.zip");
        assertTrue(item(SCORM).isInstalled() && encrypted.length() > 0);
        assertFalse(new File(item(SCORM).installationFolder()).exists());
        // Tin Can and the handbook still install in this mode.
        assertTrue(item(TINCAN).isInstalled() && item(HANDBOOK).isInstalled());
    }

    @Test
    public void aDecryptedCourseStaysWhileItPlaysPastTheBackgroundDelay()
    {
        signInHome();
        setEncrypted(home, true);
        item(SCORM).launchItem(home);
        // SCORM's launch goes through the details screen, which is built from the intent that home
        // started.
        ActivityController<DetailsActivity> details = Robolectric.buildActivity(DetailsActivity.class, nextStarted(home, DetailsActivity.class)).setup();
        downloadFrom(details.get());
        details.get().findViewById(R.id.launch_button).performClick();
        // Details is paused, as it would be when the course screen comes over it.
        details.pause();
        ActivityController<CourseActivity> course = Robolectric.buildActivity(CourseActivity.class, nextStarted(details.get(), CourseActivity.class)).setup();
        waitFor(() -> !item(SCORM).isDecrypting());
        // Five minutes of main-looper time lets any delayed work run; the decrypted folder must
        // still exist because the course is still open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertTrue(new File(item(SCORM).installationFolder()).exists());
        // Tearing the course down ends the test with no activity left running.
        course.pause().stop().destroy();
    }

    @Test
    public void anItemThatFailsToDownloadEndsTheBatch()
    {
        signInHome();
        AppCatalogueItem gone = item(CONDUCT);
        gone.item().id = UUID.randomUUID(); // the server has nothing to download for it
        CatalogueActivity all = downloadAllContent();
        // The item that failed is not installed, but the handbook and the podcast are, and the
        // button is enabled again because not everything got installed.
        assertFalse(gone.isInstalled());
        assertTrue(item(HANDBOOK).isInstalled() && item(PODCAST).isInstalled());
        assertTrue(all.findViewById(R.id.download_image_button).isEnabled());
    }

    @Test
    public void downloadAllCanBeCancelledAndPassesOverAnItemAlreadyDownloading()
    {
        signInHome();
        CatalogueActivity all = allContent();
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        // On mobile data download all asks first; declining leaves the button enabled.
        all.findViewById(R.id.download_image_button).performClick();
        dialog().getActionButton(DialogAction.NEGATIVE).performClick(); // not over mobile data
        assertTrue(all.findViewById(R.id.download_image_button).isEnabled());

        setOnline(true);
        details(HANDBOOK).findViewById(R.id.launch_button).performClick();
        Object handbookTask = item(HANDBOOK).downloadTask;
        all.findViewById(R.id.download_image_button).performClick();
        // Download all leaves the handbook's running task in place instead of starting a second
        // one.
        assertSame(handbookTask, item(HANDBOOK).downloadTask);
        waitFor(() -> catalogue.getCatalogue().items().stream().noneMatch(AppCatalogueItem::isDownloading));
        // The handbook, from its own task, and SCORM, from the batch, both end installed.
        assertTrue(item(HANDBOOK).isInstalled() && item(SCORM).isInstalled());
    }

    @Test
    public void aFailedUpdateLeavesTheInstalledVersion()
    {
        signInHome();
        DetailsActivity details = details(HANDBOOK);
        downloadFrom(details);
        item(HANDBOOK).item().contentVersion = 2; // a newer version on the server
        MyPreferences.setHostName(home, HOST + ":1"); // which cannot be reached now
        details.findViewById(R.id.launch_button).performClick();
        confirm(); // download the update
        waitFor(() -> !item(HANDBOOK).isDownloading());
        // The failed download leaves the installed version at 1.
        assertEquals(1, item(HANDBOOK).installedContentVersion);
    }

    @Test
    public void downloadingOfflineIsRefused()
    {
        signInHome();
        DetailsActivity details = details(HANDBOOK);
        setOnline(false);
        details.findViewById(R.id.launch_button).performClick();
        // Offline, the button shows a warning instead of starting a download.
        assertEquals("Warning: Your device must be connected to the internet to download content.", dialogText());
        assertFalse(item(HANDBOOK).isDownloading() || item(HANDBOOK).isInstalled());
    }

    @Test
    public void curriculumWithPrerequisiteLocks()
    {
        signInHome();
        CurriculumActivity curriculum = launch(home, PROGRAMME, CurriculumActivity.class);
        ListView list = (ListView) curriculum.findViewById(R.id.curriculum_listview);
        assertEquals(Arrays.asList("Staff Handbook", "Safety Basics", "Customer Care Essentials"), rows(list));
        // Row 1, Safety Basics, shows the lock while the handbook is not completed.
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.locked_view).getVisibility());

        list.getAdapter().getView(1, null, list).performClick();
        // Tapping a locked row names the prerequisite instead of opening the item.
        assertEquals("Item locked: To open this item you must first Complete 'Staff Handbook'.", dialogText());

        item(HANDBOOK).item().completion = CompletionStatus.COMPLETED;
        list.getAdapter().getView(1, null, list).performClick();
        // Once the handbook is completed, the same row opens details for SCORM, passed in the
        // DetailsActivity_ItemId extra.
        assertEquals(SCORM, openNext(curriculum, DetailsActivity.class).getIntent().getSerializableExtra("DetailsActivity_ItemId"));

        // with a pass mark, the handbook (completed, no score) leaves the mean of 80 and 90 alone
        ((CurriculumUserCatalogueItem) item(PROGRAMME).item()).passMark = 70F;
        for (UUID id : new UUID[] {SCORM, TINCAN})
        {
            item(id).item().completion = CompletionStatus.PASSED;
            item(id).item().score = id == SCORM ? 80F : 90F;
        }
        // (80 + 90) / 2 = 85 is at least the pass mark of 70, so the curriculum reads Passed.
        assertEquals("Passed", item(PROGRAMME).getStatus(curriculum));

        // a prerequisite that is not in the catalogue keeps the item locked
        catalogue.getCatalogue().items().remove(item(HANDBOOK));
        // Launching again builds a new curriculum list from the catalogue without the handbook.
        ListView without = (ListView) launch(home, PROGRAMME, CurriculumActivity.class).findViewById(R.id.curriculum_listview);
        assertEquals(View.VISIBLE, without.getAdapter().getView(0, null, without).findViewById(R.id.locked_view).getVisibility());
    }

    @Test
    public void registerInterestInAnEvent()
    {
        signInHome();
        EventActivity event = launch(home, EVENT, EventActivity.class);
        assertEquals(3,
                ((ListView) event.findViewById(R.id.event_sessions_listview)).getAdapter().getCount());
        shadowOf(event).clickMenuItem(R.id.action_register_interest);
        // Success shows as the registered text becoming visible, together with a dialog.
        waitFor(() -> event.findViewById(R.id.event_registered_for_interest_textview).getVisibility() == View.VISIBLE);
        assertEquals("Success: You have registered your interest in this event.", dialogText());
    }

    @Test
    public void bookAndCancelASession()
    {
        signInHome();
        EventSessionActivity session = openSession(2);
        EventSession morning = ((EventUserCatalogueItem) item(EVENT).item()).sessionById(MORNING);
        shadowOf(session).clickMenuItem(R.id.action_enrol);
        waitFor(() -> morning.enrolment == EnrolmentStatus.ENROLLED);
        // Enrolling takes one seat, from 4 down to 3, and cancelling below gives it back.
        assertEquals(3, morning.availableSeats);
        assertEquals("Enrolled: You are enrolled on this session.", dialogText());

        shadowOf(session).clickMenuItem(R.id.action_cancel_enrolment);
        waitFor(() -> morning.enrolment == EnrolmentStatus.NOT_ENROLLED);
        assertEquals(4, morning.availableSeats);
        assertEquals("Enrolment cancelled: Your enrolment on this session has been cancelled.", dialogText());
    }

    @Test
    public void aFullSessionAndAPassedDeadlineAreRefused()
    {
        signInHome();
        // Position 3, the afternoon session, has no seats left, so enrolling is refused.
        shadowOf(openSession(3)).clickMenuItem(R.id.action_enrol);
        assertEquals("Error: There are no seats left on this session.", dialogText());

        EventSessionActivity evening = openSession(1);
        shadowOf(evening).clickMenuItem(R.id.action_cancel_enrolment);
        assertEquals("Error: The cancellation date for this session has passed.", dialogText());
        // The refused cancellation leaves the evening enrolment in place.
        assertEquals(EnrolmentStatus.ENROLLED, ((EventUserCatalogueItem) item(EVENT).item()).sessionById(EVENING).enrolment);
    }

    /** Opens the event and taps its session at a position (1 evening, 2 morning, 3 afternoon). */
    private EventSessionActivity openSession(int position)
    {
        EventActivity event = launch(home, EVENT, EventActivity.class);
        ListView list = (ListView) event.findViewById(R.id.event_sessions_listview);
        // Positions are counted from 1 and the adapter from 0, hence the minus one.
        list.getAdapter().getView(position - 1, null, list).performClick();
        return openNext(event, EventSessionActivity.class);
    }

    private CatalogueActivity allContent()
    {
        // Row 0 of the categories list is All content.
        CategoriesActivity categories = openTile(CatalogueEntry.class, CategoriesActivity.class);
        ((ListView) categories.findViewById(R.id.frag_categories_listView)).performItemClick(null, 0, 0);
        return openNext(categories, CatalogueActivity.class);
    }

    /** Presses download all on the all-content list and waits until no item is downloading. */
    private CatalogueActivity downloadAllContent()
    {
        CatalogueActivity all = allContent();
        all.findViewById(R.id.download_image_button).performClick();
        waitFor(() -> catalogue.getCatalogue().items().stream().noneMatch(AppCatalogueItem::isDownloading));
        return all;
    }

    private static ListView list(CatalogueActivity activity)
    {
        return (ListView) activity.findViewById(R.id.catalogue_listview);
    }
}
