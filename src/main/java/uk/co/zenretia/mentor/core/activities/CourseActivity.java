/*
 * Plays an installed SCORM or Tin Can course in a WebView, with the course files served by a local
 * web server started for the activity. onStart finds the catalogue item named by the serialized
 * setup extra and starts the server over the item's installation folder. It then reads the package
 * manifest and loads either a generated wrapper page (SCORM) or the manifest's launch URL (Tin
 * Can), passing the LRS details as query parameters. The WebView client sends mail, secure web and
 * document links to other apps. onStop stops the server, so every start builds a new one.
 */
package uk.co.zenretia.mentor.core.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.entities.CourseManifest.CourseManifest;
import uk.co.zenretia.mentor.core.entities.CourseManifest.ScormManifest;
import uk.co.zenretia.mentor.core.entities.CourseManifest.TinCanManifest;
import uk.co.zenretia.mentor.core.entities.EnableMultiDex;
import uk.co.zenretia.mentor.core.entities.catalogue.AppCatalogueItem;
import uk.co.zenretia.mentor.core.services.CatalogueService;
import uk.co.zenretia.mentor.core.services.MentorWebServer;
import uk.co.zenretia.mentor.core.utils.FlurryHelper;
import uk.co.zenretia.mentor.core.utils.MyPreferences;
import uk.co.zenretia.mentor.core.xapi.TinCanCacheService;
import uk.co.zenretia.reachlib.Catalogue.ContentType;
import uk.co.zenretia.reachlib.LrsConfigResponse;

public class CourseActivity extends BaseActivity {

    /**
     * Intent extra key for the CourseActivitySetup; loadCourse casts and reads it without a null
     * check, so every launch must supply it.
     */
    public static final String COURSE_SETUP = "COURSE_SETUP";

    ActionBar actionBar;

    /**
     * Created in loadCourse, then stopped and nulled in onStop, so it only exists between onStart
     * and onStop.
     */
    MentorWebServer server;

    WebView webView;
    AppCatalogueItem currentItem;

    MaterialDialog progressDialog;

    /**
     * When non-null, loadCourse restores the WebView from it instead of building the launch page.
     */
    Bundle webViewBundle;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_course_browser);

        webView = (WebView) findViewById(R.id.browser_webview);

        actionBar = this.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Non-cancelable spinner that stays until the WebView reports a finished page or
        // loadCourse finds no launch path.
        progressDialog = new MaterialDialog.Builder(this)
                .content(R.string.loading)
                .progress(true, 0)
                .cancelable(false)
                .show();

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setSaveFormData(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setAllowFileAccess(true);
        // These two file-URL settings only exist from Jelly Bean on, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowUniversalAccessFromFileURLs(false);
            settings.setAllowFileAccessFromFileURLs(false);
        }
        // Before KitKat the WebView needs an explicit folder for its Web SQL databases; later
        // versions manage that themselves.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            settings.setDatabasePath("/data/data/" + webView.getContext().getPackageName() + "/databases/");
        }
        // Clients are set before any URL loads, so link routing and dismissing the spinner apply
        // from the first page.
        setWebViewClients();

        if (webViewBundle != null) {
            webView.restoreState(webViewBundle);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView's history goes into the saved bundle; onRestoreInstanceState puts it back.
        webView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        webView.restoreState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The course loads on every start, not only on create, because onStop shuts the server
        // down and it must run again before content is fetched.
        loadCourse();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (currentItem != null) actionBar.setTitle(currentItem.item().name);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Ends the view timing that loadCourse started for the same item name and id.
        if (currentItem != null) FlurryHelper.endCatalogueItemView(currentItem.item().name, currentItem.id());

        // Null when the item was not found and no server was made.
        if (server != null) {
            server.closeAllConnections();
            server.stop();
            server = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            // A caching failure is only logged, so pausing never throws.
            TinCanCacheService.getInstance(getApplicationContext()).cacheData();
        } catch (IOException e) {
            e.printStackTrace();
        }

        webView.saveState(webViewBundle);
        webView.loadUrl("");
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        webView.destroy();
    }

    private void loadCourse() {
        CourseActivitySetup setup = (CourseActivitySetup) getIntent().getSerializableExtra(COURSE_SETUP);

        CatalogueService catalogueService = CatalogueService.getInstance(this);

        // Null when the id is not in the catalogue; the whole load is then skipped.
        currentItem = catalogueService.getCatalogue().getCatalogueItemWithId(setup.CatalogueEntryId);

        if (currentItem != null) {
            FlurryHelper.startCatalogueItemView(currentItem.item().name, currentItem.id());

            // Only SCORM and Tin Can packages can be played; any other type throws out of onStart.
            if (currentItem != null && currentItem.item().type != ContentType.SCORM && currentItem.item().type != ContentType.TINCAN) {
                throw new InvalidParameterException();
            }

            TinCanCacheService tinCanCacheService = TinCanCacheService.getInstance(getApplicationContext());
            // The cache service is a shared instance, so its catalogue reference is set again on
            // each load.
            tinCanCacheService.catalogueService = catalogueService;
            // Serves the installation folder on a fixed loopback port; every URL built below, and
            // the prefix that openFileWithLocalFileUrl strips, assume this port and the /content/
            // path.
            server = new MentorWebServer(tinCanCacheService, "127.0.0.1", 8090, new File(currentItem.installationFolder()), true);

            try {
                Log.d("SERVER", String.valueOf(server.getListeningPort()));
                // A start failure is only logged, and the page load still goes ahead.
                if (!server.isAlive()) {
                    server.start();
                }
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }

            CourseManifest courseManifest = loadManifest();

            // A package whose manifest cannot be read has nothing to launch
            if (courseManifest.launchPath == null) {
                progressDialog.dismiss();
                new MaterialDialog.Builder(this).title(R.string.error).content(R.string.unable_to_open_course).positiveText(R.string.close).show();
                return;
            }
            LrsConfigResponse lrsConfig = MyPreferences.getLrsConfig(this);

            // Courses get the local server's tincan path as their endpoint; with no LRS config
            // this is the only parameter.
            String queryParams = "?endpoint=http://127.0.0.1:8090/tincan/";

            if (lrsConfig != null) {
                String agent = lrsConfig.AgentJSON;

                try {
                    // URLEncoder uses form encoding, so spaces become '+'. For example, an agent
                    // name "A B" gives A+B, which the replace turns into A%20B. A literal '+' was
                    // already encoded as %2B, so only spaces are affected, and only in the actor
                    // value.
                    queryParams = queryParams + "&activity_id=" + URLEncoder.encode(courseManifest.activityId, "UTF-8") + "&actor=" + URLEncoder.encode(agent, "UTF-8").replace("+", "%20");
                }
                catch (UnsupportedEncodingException ex){
                    ex.printStackTrace();
                }
            }

            if(webViewBundle == null) {
                // SCORM content is wrapped: the generated page loads the SCORM API scripts from
                // app assets and shows the launch page in an iframe, so the content finds the API
                // in its parent window.
                if (currentItem.item().type == ContentType.SCORM) {
                    String url = "http://127.0.0.1:8090/content/" + courseManifest.launchPath + queryParams;

                    String jsInitialize = formatInitializeScript(lrsConfig, url);

                    StringBuilder builder = new StringBuilder(100);
                    builder.append("<html><head>");
                    builder.append("<meta name='viewport' content='width=device-width;initial-scale=1.0,maximum-scale=1.0;user-scalable=no;'>");
                    builder.append(String.format("<title>%s</title>", currentItem.item().name));
                    builder.append(String.format("<script type='text/javascript' src='%s'></script>", "file:///android_asset/scripts/custom-tincan.js"));
                    builder.append(String.format("<script type='text/javascript' src='%s'></script>", "file:///android_asset/scripts/scorm-api.js"));
                    builder.append(String.format("<script type='text/javascript' src='%s'></script>", "file:///android_asset/scripts/scorm-api-data-validator.js"));
                    builder.append("<style> body { margin: 0; padding: 0; overflow: hidden; } #viewport #canvas .scroller { -webkit-overflow-scrolling:touch !important; height: 100%; } #viewport #canvas .scroller iframe.android { position: inherit; } #viewport #canvas .scroller iframe { position: absolute; height: 100%; min-width: 100%; width: 100px; *width: 100%; } </style>");
                    builder.append(String.format("<script type='text/javascript'>%s</script>", jsInitialize));
                    builder.append("</head><body>");
                    builder.append("<div id='viewport'><div id='canvas'><div class='scroller'>");
                    builder.append(String.format("<iframe id='iframe' name='contentFrame' class='android' src='%s' marginwidth='0' frameborder='0' allowfullscreen='true'></iframe>", url));
                    builder.append("</div></div></div></body></html>");

                    // The base URL puts the wrapper page on the same local-server origin as the
                    // iframe content, so scripts in either frame can reach the other.
                    webView.loadDataWithBaseURL("http://127.0.0.1:8090/content/", builder.toString(), "text/html", "UTF-8", null);
                }
                else {
                    TinCanManifest manifest = (TinCanManifest) courseManifest;

                    // The manifest may sit in a subfolder. For example, a rootFolder of
                    // /x/course/pkg with an installation folder of /x/course gives /content/pkg/
                    // followed by the launch path.
                    String url = "http://127.0.0.1:8090/content" + manifest.rootFolder.replace(currentItem.installationFolder(), "") + "/" + courseManifest.launchPath + queryParams;
                    webView.loadUrl(url);
                }
            }
            else{
                webView.restoreState(webViewBundle);
            }
        }
    }

    private void setWebViewClients(){

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressDialog.dismiss();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // True means the WebView does not load the URL itself; each branch below either
                // hands the URL off or leaves it to the view.
                boolean overrideLoading = true;


                if (url.startsWith("mailto:")) {
                    Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    startActivity(i);
                }
                else if (url.contains("https://") || url.contains("http://maps.google.")) {

                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(url));
                    startActivity(intent);
                }
                else if(url.startsWith("android://window.close")){
                    finish();
                    overrideLoading = false;
                }
                else if(!url.contains(".")){
                    view.loadUrl(url);
                }
                else{

                    // Everything from the last dot on is tested, including any query. For example,
                    // ".../slides.pptx?v=2" gives ".pptx?v=2", which matches "pptx"; ".docx" also
                    // matches "doc".
                    String extension=url.substring(url.lastIndexOf("."));

                    if(extension.contains("pdf") || extension.contains("pptx") || extension.contains("docx") || extension.contains("doc") ||
                            extension.contains("pptm") || extension.contains("ppt") || extension.contains("png")){
                        // If no viewer app starts, this returns false and the WebView loads the
                        // URL itself.
                        return openFileWithLocalFileUrl(url);
                    }
                    else{
                        overrideLoading = false;
                    }
                }
                return overrideLoading;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.d("BA", consoleMessage.message() + " -- From line " + consoleMessage.lineNumber() + " of " + consoleMessage.sourceId());
                return super.onConsoleMessage(consoleMessage);
            }


            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

                new MaterialDialog.Builder(CourseActivity.this)
                        .title(R.string.error)
                        .content(message)
                        .positiveText(R.string.close)
                        .show();

                // The base result leaves the alert to the WebView's default handling as well as
                // the dialog above.
                return super.onJsAlert(view, url, message, result);
            }
        });
    }

    /**
     * Maps a local-server content URL back to its file in the installation folder and asks another
     * app to view it; returns whether an activity started. For example,
     * ".../content/docs/My%20File.pdf" becomes folder + "/docs/My File.pdf", named "My File.pdf".
     * Only %20 is decoded.
     */
    private boolean openFileWithLocalFileUrl(String url){
        String relativePath= url.replace("http://127.0.0.1:8090/content/","");

        String pathToFile = currentItem.installationFolder()+ File.separator + relativePath.replace("%20"," ");

        String fileName=pathToFile.substring(pathToFile.lastIndexOf("/")).replace("/","");

        File file = new File(pathToFile);
        // Links that resolve outside the installed course, for example through "..", are not
        // opened here and fall back to normal loading.
        if (!isInsideFolder(file, currentItem.installationFolder())) {
            return false;
        }
        Uri path = Uri.fromFile(file);

        String extension = MimeTypeMap.getFileExtensionFromUrl(path.toString());
        // Null for an unknown extension, so the intent then carries no type.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        Intent intent = new Intent(Intent.ACTION_VIEW);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri contentUri = FileProvider.getUriForFile(EnableMultiDex.context, EnableMultiDex.context.getPackageName() + ".provider", file);

            intent.setDataAndType(contentUri, mimeType);
        }
        else {
            // Copy the file into app storage as world-readable so the viewer app can open it
            try {
                // Files are copied flat by name, so a same-named file from another folder
                // overwrites the earlier copy.
                FileOutputStream finalOutputStream = getApplicationContext().openFileOutput(fileName, Context.MODE_WORLD_READABLE);

                FileInputStream inStream = new FileInputStream(new File(pathToFile));
                FileChannel inChannel = inStream.getChannel();
                FileChannel outChannel = finalOutputStream.getChannel();
                try {
                    inChannel.transferTo(0, inChannel.size(), outChannel);
                }
                finally {
                    if (inChannel != null)
                        inChannel.close();
                    if (outChannel != null)
                        outChannel.close();
                    if (inStream != null)
                        inStream.close();
                }
            }
            catch (IOException e){
                e.printStackTrace();
            }

            // The intent points at the copy in the app's files folder, not the file in the course
            // folder.
            File fileToLaunch = getApplicationContext().getFileStreamPath(fileName);

            intent.setDataAndType(Uri.fromFile(fileToLaunch), mimeType);
        }

        boolean canOpen;

        try
        {

            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);

            canOpen =true;
        }
        catch (Exception e) {
            canOpen= false;
        }

        return canOpen;
    }

    /**
     * Compares canonical paths, which resolve ".." and symlinks. Adding the separator stops
     * /a/course2 matching a base of /a/course, and the folder itself does not count as inside. An
     * unresolvable path returns false.
     */
    private boolean isInsideFolder(File file, String folder) {
        try {
            String base = new File(folder).getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }


    /**
     * Fills the placeholders in the bundled scorm-initialize.js. With no LRS config, the agent is
     * the text null and both objects stay "{}".
     */
    private String formatInitializeScript(LrsConfigResponse lrsConfig, String launchURL) {

        String jsInitialize = loadDataFromAsset("scripts/scorm-initialize.js");

        // Same activity id form that loadManifest sets for SCORM packages.
        String activityId = "http://" + MyPreferences.getHostName(getApplicationContext()) + "/api/catalogue/" + currentItem.id().toString().toUpperCase();
        String agent = lrsConfig != null ? lrsConfig.AgentJSON : "null";

        JSONObject recordStores = new JSONObject();
        JSONObject model = new JSONObject();

        try {
            if (lrsConfig != null) {
                recordStores.put("endpoint", lrsConfig.Endpoint);
                recordStores.put("auth", lrsConfig.AuthToken);

                // The student id is the first 36 characters of the auth token, so the token must
                // be at least that long.
                model.put("cmi.core.student_id", lrsConfig.AuthToken.substring(0, 36));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Each replace swaps every occurrence of the placeholder and inserts the value unescaped.
        jsInitialize = jsInitialize.replace("activityValue", activityId).replace("urlValue", launchURL).replace("agentValue", agent);
        jsInitialize = jsInitialize.replace("recordStoresValue", recordStores.toString());
        jsInitialize = jsInitialize.replace("modelValue", model.toString());

        return jsInitialize;
    }

    /**
     * Reads the whole asset in one read, sized by available(), and decodes it with the default
     * charset; returns an empty string on error.
     */
    public String loadDataFromAsset(String path) {

        String text = "";
        try {
            InputStream is = getAssets().open(path);

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            text = new String(buffer);

        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return text;
    }

    /**
     * Builds the manifest that matches the item's type. If parsing fails, the blank CourseManifest
     * is returned instead, and loadCourse rejects it when its launch path is null.
     */
    private CourseManifest loadManifest() {
        String path = "";
        CourseManifest manifest = new CourseManifest();

        String folderPath = currentItem.installationFolder();

        if (currentItem.item().type == ContentType.SCORM) {
            // Avoids a doubled slash whether or not the folder path ends with one.
            path = folderPath + (folderPath.endsWith("/") ? "imsmanifest.xml" : "/imsmanifest.xml");

            try {
                manifest = new ScormManifest(path);
                // SCORM packages get an activity id built from the host name and the upper-cased
                // item id, not one from the package.
                manifest.activityId = "http://" + MyPreferences.getHostName(getApplicationContext()) + "/api/catalogue/" + currentItem.id().toString().toUpperCase();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            path = folderPath + (folderPath.endsWith("/") ? "tincan.xml" : "/tincan.xml");

            File file = new File(path);

            // Tin Can packages may keep tincan.xml in a subfolder; if none is found, the path is
            // empty and parsing fails into the catch.
            if (!file.exists()) {
                path = findFileInFolder("tincan.xml", new File(folderPath));
            }

            try {
                manifest = new TinCanManifest(path);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Copies the manifest's activity id onto the item, which may be null.
        currentItem.activityId = manifest.activityId;

        return manifest;
    }

    /**
     * Depth-first search that returns the path of the first file whose full path contains
     * childPath, or "" if none. At each level, files are checked before any directory is entered,
     * but the first subdirectory is searched fully before its siblings.
     */
    public String findFileInFolder(String childPath, File fileFolder) {

        String foundPath = "";

        List<File> files = Arrays.asList(fileFolder.listFiles());

        // Files before directories
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                return Boolean.compare(f1.isDirectory(), f2.isDirectory());
            }
        });

        for (int i = 0; i < files.size(); i++) {
            if (files.get(i).isDirectory()) {
                foundPath = findFileInFolder(childPath, files.get(i));
                if (!foundPath.isEmpty()) break;
            } else if (files.get(i).getPath().contains(childPath)) {
                foundPath = files.get(i).getPath();
                break;
            }
        }
        return foundPath;
    }
}
