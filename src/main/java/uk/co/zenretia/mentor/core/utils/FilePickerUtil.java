package uk.co.zenretia.mentor.core.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;

import in.lorreria.commons.Commons;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FilePickerUtil {

  private static final String TAG = FilePickerUtil.class.getSimpleName();
  public static final int PICK_FILE_REQUEST_CODE = 1;
  public static final String TEMP_FILE_NAME = "tempFile";

  private FilePickerUtil() {
    // Do nothing
  }

  // Permissions should be granted before calling this one

  /*
  Create an intent to prompt the user to attach a file OR take a picture. Start the activity with a
  result by using: activity.startActivityForResult()
   */
  public static void pickFile(Activity activity) {
    pickFile(activity, "Attach file");
  }

  // Permissions should be granted before calling this one

  /*
  Create an intent to prompt the user to attach a file OR take a picture. Start the activity with a
  result by using: activity.startActivityForResult()
   */
  public static void pickFile(Activity activity, String title) {
    final Intent chooseImageIntent = getPickFileIntent(activity, title);

    activity.startActivityForResult(
        chooseImageIntent, PICK_FILE_REQUEST_CODE
    );
  }

  // Permissions should be granted before calling this one
  public static Intent getPickFileIntent(Context context, String title) {
    Intent chooserIntent = null;

    List<Intent> intentList = new ArrayList<>();

    intentList = getExternalAppIntents(context, intentList);

    Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    takePhotoIntent.putExtra("return-data", true);
    takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getTemporalFile(context)));

    intentList = addIntentsToList(context, intentList, takePhotoIntent);

    if (intentList.size() > 0) {
      chooserIntent = Intent.createChooser(intentList.remove(intentList.size() - 1), title);
      chooserIntent
          .putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[intentList.size()]));
    }

    return chooserIntent;
  }

  private static List<Intent> getExternalAppIntents(Context context, List<Intent> intentList) {

    List<Intent> intentsToAdd = new ArrayList<>();
    Intent target = new Intent(Intent.ACTION_GET_CONTENT);
    target.setType("*/*");
    target.addCategory(Intent.CATEGORY_OPENABLE);
    target.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

    PackageManager packageManager = context.getPackageManager();
    // Filter incompatible actions
    List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(target, 0);

    // TODO: Discover how the share action affect on file compression before upload
    // TODO: Create a method to show a static list of apps that do not compress the file
    for (ResolveInfo resInfo : resolveInfos) {
      String packageName = resInfo.activityInfo.packageName;

      // Skip these document source apps
      if (packageName.equals("com.google.android.apps.docs") ||
          packageName.equals("com.google.android.apps.plus") ||
          packageName.equals("com.android.documentsui")) {
        continue;
      }

      Intent intent = new Intent();
      intent.setType("*/*");
      intent.setAction(Intent.ACTION_GET_CONTENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
      intent.setPackage(packageName);
      intentsToAdd.add(intent);
    }

    return intentsToAdd;
  }

  private static List<Intent> addIntentsToList(Context context, List<Intent> list, Intent intent) {
    Log.i(TAG, "Adding intents of type: " + intent.getAction());
    List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(intent, 0);

    for (ResolveInfo resolveInfo : resInfo) {
      String packageName = resolveInfo.activityInfo.packageName;
      Intent targetedIntent = new Intent(intent);
      targetedIntent.setPackage(packageName);
      Log.i(TAG, "App package: " + packageName);
      list.add(targetedIntent);
    }
    return list;
  }

  public static File getFileFromResult(Context context, int requestCode, int resultCode,
                                       Intent returnedIntent) {
    Log.i(TAG, "getFileFromResult() called with: resultCode = [" + resultCode + "]");

    File file = null;
    if (resultCode == Activity.RESULT_OK && requestCode == PICK_FILE_REQUEST_CODE) {
      boolean isCamera;
      File selectedFile = getTemporalFile(context);
      if (returnedIntent == null
          || returnedIntent.getData() == null
          || returnedIntent.getData().toString().contains(selectedFile.toString())) {
        // Camera
        isCamera = true;
      } else {
        // Result from file picker
        isCamera = false;
      }

      Uri selectedFileUri;

      if (isCamera) {
        // Camera
        selectedFileUri = Uri.fromFile(selectedFile);
      } else {
        // This is external app
        selectedFileUri = returnedIntent.getData();
      }

      Log.i(TAG, "selectedFile: " + selectedFileUri);

      String fullPath = Commons.getPath(selectedFileUri, context);

      file = new File(fullPath);
    }

    return file;
  }

  public static String getFileName(Context context, File file) {
    String fileName;
    File tempFile = FilePickerUtil.getTemporalFile(context);
    if (file.getName().equals(tempFile.getName())) {
      // If camera is triggered, we must generate a file name
      Long tsLong = System.currentTimeMillis() / 1000;
      fileName = String.format("Screenshot_%s.png", tsLong);
    } else {
      // If a file gallery is triggered
      fileName = file.getName();
    }

    return fileName;
  }

  public static String getMimeType(File file) {
    String type = FileUtils.getMimeType(file.getPath());

    // FallBack
    if (type == null) {
      type = "image/png";
    }

    return type;
  }

  private static File getTemporalFile(Context context) {
    return new File(context.getExternalCacheDir(), TEMP_FILE_NAME);
  }
}
