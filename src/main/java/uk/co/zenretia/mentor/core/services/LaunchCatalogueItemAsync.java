/*
 * Opens a catalogue item from a background task: it either shows the item's details screen or
 * launches the content itself, then updates the item's completion status and queues xAPI
 * statements. doInBackground picks the route, launchContent sends the item to one launcher by
 * content type, and updateStatus runs only if that launcher returned normally. Any exception makes
 * the task report false. Encrypted installed content is decrypted through EncryptionHelper just
 * before a file or course is opened, and onPostExecute calls finishLaunch on the item whether the
 * launch worked or not.
 */
package uk.co.zenretia.mentor.core.services;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import java.io.File;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.activities.CourseActivity;
import uk.co.zenretia.mentor.core.activities.CourseActivitySetup;
import uk.co.zenretia.mentor.core.activities.CurriculumActivity;
import uk.co.zenretia.mentor.core.activities.DetailsActivity;
import uk.co.zenretia.mentor.core.activities.EventActivity;
import uk.co.zenretia.mentor.core.activities.TaskActivity;
import uk.co.zenretia.mentor.core.activities.WebBrowserActivity;
import uk.co.zenretia.mentor.core.entities.catalogue.AppCatalogueItem;
import uk.co.zenretia.mentor.core.entities.config.AppConfiguration;
import uk.co.zenretia.mentor.core.utils.CommonUtils;
import uk.co.zenretia.mentor.core.utils.EncryptionHelper;
import uk.co.zenretia.mentor.core.utils.FlurryHelper;
import uk.co.zenretia.mentor.core.utils.MyPreferences;
import uk.co.zenretia.reachlib.Catalogue.CompletionStatus;
import uk.co.zenretia.reachlib.Catalogue.ContentType;
import uk.co.zenretia.reachlib.Catalogue.FileCatalogueItem;
import uk.co.zenretia.reachlib.Catalogue.LinkCatalogueItem;

public class LaunchCatalogueItemAsync extends AsyncTask<Void, Double, Boolean> {

	private Context context;
	private Activity activity;
	private AppCatalogueItem item;
	private AppConfiguration config;
	/**
	 * Created only when the configuration asks for encrypted content and used only under that same
	 * flag, so it stays null otherwise.
	 */
	private  EncryptionHelper encryptionHelper;

	public LaunchCatalogueItemAsync(Context ctx, Activity activity, AppCatalogueItem item) {
		this.context = ctx;
		this.item = item;
		this.activity = activity;
		config = AppConfiguration.get(context.getAssets());
		if (config.encryptInstalledContent) {
			encryptionHelper = EncryptionHelper.getInstance(activity);
		}
	}
	
	@SuppressLint("WorldReadableFiles")
	@Override 
	protected Boolean doInBackground(Void... params) {
		try {
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
			// From the details screen every type launches directly; from anywhere else only
			// curricula, events and tasks do, and links, files and courses first show their
			// details screen. Example: a file tapped in a list opens DetailsActivity, while the
			// same file opened from DetailsActivity goes to a viewer.
			if (!(activity instanceof DetailsActivity) &&
					item.item().type != ContentType.CURRICULUM && item.item().type != ContentType.EVENT && item.item().type != ContentType.TASK){
				displayItemDetailsActivity();
			} else {
				launchContent(); //sneak onto Curriculum screen without first going to details
			}
			return true;
		} catch(Exception e) {
			e.printStackTrace();
			return false;				
		}
	}
	
  @Override
  protected void onPostExecute(final Boolean success) {
  	// Runs for success and failure alike, so the item's launch is finished either way.
  	item.finishLaunch();
    super.onPostExecute(success);
  }
	
	private void displayItemDetailsActivity() {
		FlurryHelper.startMoreInformationView(item.item().name, item.id());
		Intent intent = new Intent(context, DetailsActivity.class);
		intent.putExtra("DetailsActivity_ItemId", item.id());
        ActivityOptions options = ActivityOptions
                .makeCustomAnimation(context, R.anim.slide_in_up, R.anim.hold);
		activity.startActivity(intent, options.toBundle());		
	}
	
	private void launchContent() {
		// Read before the launcher runs and passed to updateStatus as the default, so an item that
		// is not promoted keeps the status it had.
		CompletionStatus statusOnEntry = item.item().completion;
		
		if (item.item().type == ContentType.LINK) launchLink();
		else if (item.item().type == ContentType.SCORM || item.item().type == ContentType.TINCAN) launchCourse();
		else if (item.item().type == ContentType.TASK) launchTask();
		else if (item.item().type == ContentType.EVENT) launchEvent();
		else if (item.item().type == ContentType.FILE) launchFile();
		else if (item.item().type == ContentType.CURRICULUM) launchCurriculum();
		
		// Not reached when the content could not be opened (a link while offline, a file that no
		// app can view), so such an item is not marked as viewed.
		updateStatus(statusOnEntry);
	}
	
	private void updateStatus(CompletionStatus newStatus) {		
		// Only a NOT_ATTEMPTED item is promoted: a file or link becomes COMPLETED on first open, a
		// SCORM or TinCan course becomes ATTEMPTED, and every other type or status keeps the value
		// passed in.
		if ((item.item().type == ContentType.FILE || item.item().type == ContentType.LINK)
				&& item.item().completion == CompletionStatus.NOT_ATTEMPTED)
			newStatus = CompletionStatus.COMPLETED;
		else if ((item.item().type == ContentType.SCORM || item.item().type == ContentType.TINCAN)
				&& item.item().completion == CompletionStatus.NOT_ATTEMPTED)
			newStatus = CompletionStatus.ATTEMPTED;

		// Every type that reaches this point except a curriculum records an experienced statement,
		// identified by the host name and the upper-cased item id.
		if (item.item().type != ContentType.CURRICULUM) {
			//Store TinCan "experienced" message
			new StoreTinCanMessageAsync(context,
					StoreTinCanMessageAsync.ExperiencedVerb,
					"http://" + MyPreferences.getHostName(context) + "/api/catalogue/" + item.id().toString().toUpperCase())
					.execute();
		}

		// newStatus differs from the current completion only after a promotion above, so this
		// fires only the first time a file or link is opened. Example: a NOT_ATTEMPTED link
		// becomes COMPLETED and sends both statements, while reopening it sends only the
		// experienced one.
		if (newStatus != item.item().completion && newStatus == CompletionStatus.COMPLETED && item.item().type != ContentType.SCORM && item.item().type != ContentType.TINCAN) {
			//Store TinCan "completed" message
			new StoreTinCanMessageAsync(context,
					StoreTinCanMessageAsync.CompletedVerb,
					"http://" + MyPreferences.getHostName(context) + "/api/catalogue/" + item.id().toString().toUpperCase())
					.execute();
		}
		
		// The new status is set on the in-memory item only; nothing in this method saves it.
		item.item().completion = newStatus;		
	}		
	
	private void launchCurriculum() {		
		FlurryHelper.viewCurriculum(item.item().name, item.id());
		Intent intent = new Intent(context, CurriculumActivity.class);
		intent.putExtra("CurriculumId", item.id());
		startActivityWithSlideAnimation(intent);
	}

	private void launchFile() {
		// Runs before the intent is built, so the content is decrypted before another app is asked
		// to open it.
		if (config.encryptInstalledContent) {
			encryptionHelper.decryptCatalogueContent(item, context);
		}

		Uri uri;
		Intent intent;
		File file;

		// From Android N a file: URI may not be handed to another app, so the file in the item's
		// installation folder is shared through the FileProvider with authority
		// "<package>.provider" and a read grant. Older versions open the copy in the app's private
		// files directory by its original name and make it world readable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			String filepath = item.installationFolder() + File.separator + ((FileCatalogueItem)item.item()).originalFilename;
			file = new File(filepath);

			uri = FileProvider
					.getUriForFile(context, context.getPackageName() + ".provider", file);
			// The MIME type comes from the extension: guide.pdf gives pdf and then
			// application/pdf, and an unknown extension gives a null type.
			String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

			intent = new Intent(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.setDataAndType(uri, mimeType);
		} else {
			String fileName = ((FileCatalogueItem)item.item()).originalFilename;

			file = context.getFileStreamPath(fileName);
			String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

			intent = new Intent(android.content.Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), mimeType);	

			file.setReadable(true, false);
		}
		try {
			activity.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			// nothing was opened: the launch ends here, and the item's status stays as it was
			throw e;
		}
	}
	
	private void launchEvent() {
		Intent intent = new Intent(context, EventActivity.class);
		intent.putExtra("EventActivity_Id", item.id());
		startActivityWithSlideAnimation(intent);
	}
	
	private void launchTask() {
		Intent intent = new Intent(context, TaskActivity.class);
		intent.putExtra("TaskActivity_ItemId", item.id());
        ActivityOptions options = ActivityOptions
                .makeCustomAnimation(context, R.anim.slide_in_up, R.anim.hold);
		activity.startActivity(intent, options.toBundle());		
	}
	
	private void launchCourse() {
		if (config.encryptInstalledContent) {
			encryptionHelper.decryptCatalogueContent(item, context);
		}

		//Launch the Course Activity
		Intent intent = new Intent(context, CourseActivity.class);
		// The course screen gets only the catalogue entry id, wrapped in the setup object under
		// COURSE_SETUP.
		CourseActivitySetup setup = new CourseActivitySetup();
		setup.CatalogueEntryId = item.id();
    intent.putExtra("COURSE_SETUP", setup);
		startActivityWithSlideAnimation(intent);	
	}
	
	private void launchLink() {
		// With no connection nothing is started and the user gets no message; the launch ends here.
		if (CommonUtils.isInternetAvailable(context)) {
			Intent intent = new Intent(context, WebBrowserActivity.class);
			intent.putExtra("title", item.item().name);
			// The cast holds because launchContent calls this only for LINK items.
			intent.putExtra("url", ((LinkCatalogueItem)item.item()).linkText);
			startActivityWithSlideAnimation(intent);			
		} else {
			throw new IllegalStateException("No connection: the link was not opened");
		}
	}
	
	/**
	 * Used for curriculum, event, course and link launches; tasks and the details screen slide up
	 * instead.
	 */
	private  void startActivityWithSlideAnimation(Intent intent) {
	    ActivityOptions options = ActivityOptions
	            .makeCustomAnimation(context, R.anim.slide_in_right, R.anim.slide_out_left);
		activity.startActivity(intent, options.toBundle());
	}	
	
}
