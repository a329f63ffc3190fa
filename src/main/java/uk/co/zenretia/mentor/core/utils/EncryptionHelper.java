/*
 * Stores downloaded catalogue content as AES-encrypted files and restores it on demand through one
 * shared instance. encryptCatalogueContent encrypts a file to the location getEncryptedFile picks
 * for the entry and then removes the plain file. decryptCatalogueContent first returns if a plain
 * copy already exists; otherwise it decrypts into the app's files directory and, for course
 * packages, unzips the result into the installation folder. Both directions derive the same key in
 * getCipher. Decryption posts progress through the Activity set by getInstance(Activity), so that
 * overload has to be called before decrypting.
 */
package uk.co.zenretia.mentor.core.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import uk.co.zenretia.mentor.core.entities.catalogue.AppCatalogueItem;
import uk.co.zenretia.reachlib.Catalogue.ContentType;
import uk.co.zenretia.reachlib.Catalogue.FileCatalogueItem;

public class EncryptionHelper {

    private final static String cryptPassword = "CRYPT_PASSWORD_PLACEHOLDER"; // Super secret key
    private final static String salt = "SALT_PLACEHOLDER"; // Super secret salt
    private Activity activity;

    /**
     * Encryption and decryption both copy in chunks of 32768 bytes.
     */
    private final int blockSize = 1024 * 32;

    /**
     * Fraction of the current decryption written so far; it is public and is read by the callback
     * posted to the UI thread for each chunk.
     */
    public double decryptionProgress = 0.0;

    private static EncryptionHelper _instance;

    // private constructor
    private EncryptionHelper() {
    }

    public static synchronized EncryptionHelper getInstance() {
        if (_instance == null) {
            _instance = new EncryptionHelper();
        }
        return _instance;
    }

    /**
     * Also records the Activity whose UI thread receives decryption progress; a later call
     * replaces it on the shared instance.
     */
    public static synchronized EncryptionHelper getInstance(Activity activity) {
        if (_instance == null) {
            _instance = new EncryptionHelper();
        }
        _instance.activity = activity;
        return _instance;
    }

    /**
     * Encrypts the file to getEncryptedFile's location and deletes the source only after
     * encryptFile has returned; any error is logged and rethrown to the caller.
     */
    public void encryptCatalogueContent(File file, AppCatalogueItem entry, Context context) throws IOException {

        try {
            // This is our file to be encrypted and its outputted encrypted file
            File encryptedFileLocation = getEncryptedFile(entry, context);

            encryptFile(encryptedFileLocation.getAbsolutePath(), file.getAbsolutePath(), cryptPassword);

            file.delete();

        } catch(Exception e) {
            Log.i("ZipHelper", "zip exception", e);
            // the original is kept, and the caller learns that the content was not stored
            throw e;
        }
    }

    /**
     * Returns at once if a plain copy is present: the installation folder for a course, or the
     * original filename in the files directory for anything else. Otherwise it decrypts, and for a
     * course it unzips the decrypted zip, named after the item id, into the installation folder.
     * Every failure is only logged.
     */
    public void decryptCatalogueContent(AppCatalogueItem entry, Context context) {
        try {
            String entryOuputFile = getEntryDecryptedOutputFile(entry);

            if (entry.item().type == ContentType.SCORM | entry.item().type == ContentType.TINCAN) {
                if ((new File(entry.installationFolder())).exists())
                    return;
            }
            else {
                String expectedFileLocation = context.getFilesDir() + File.separator + entryOuputFile;
                if ((new File(expectedFileLocation)).exists())
                    return;
            }

            File encryptedFileLocation = getEncryptedFile(entry, context);

            decryptFile(encryptedFileLocation.getAbsolutePath(), cryptPassword, entry, context);
            listContentsOfEncryptedDirectory();

            if (entry.item().type == ContentType.SCORM | entry.item().type == ContentType.TINCAN) {
                String installationPath = entry.installationFolder();

                File folder = new File(installationPath);
                folder.mkdir();

                try {
                    File zipFileLocation = new File(context.getFilesDir() + File.separator + entry.item().id.toString() + ".zip");

                    // Then proceed to unzip in it
                    ZipHelper.unzip(zipFileLocation.getAbsolutePath(), installationPath);

                } catch(Exception e) {
                    Log.i("ZipHelper", "zip exception", e);
                }
            }
        }
        catch(Exception e) {
            Log.i("ZipHelper", "zip exception", e);
        }
    }

    /**
     * A single file maps to its original filename plus _encrypted in the app's files directory; a
     * course maps to its installation folder path plus _encrypted.zip, so /x/abc gives
     * /x/abc_encrypted.zip.
     */
    public File getEncryptedFile(AppCatalogueItem entry, Context context){

        File fileLocation;

        if (entry.item().type != ContentType.SCORM & entry.item().type != ContentType.TINCAN) {
            FileCatalogueItem fileCatalogueItem = ((FileCatalogueItem) entry.item());
            String fileName = fileCatalogueItem.originalFilename + "_encrypted";
            fileLocation = context.getFileStreamPath(fileName);
        }
        else {
            fileLocation = new File(entry.installationFolder() + "_encrypted" + ".zip");
        }
        return fileLocation;
    }


    /**
     * Streams the original through an AES CipherOutputStream; closing that stream writes the final
     * padded block, so the encrypted file is complete only after close.
     */
    public void encryptFile(String encFilepath,String origFilepath,String password) throws IOException {
        try {
            FileInputStream fis = new FileInputStream(origFilepath);
            FileOutputStream fos = new FileOutputStream(encFilepath);
            Cipher cipher = getCipher(Cipher.ENCRYPT_MODE);
            CipherOutputStream cos = new CipherOutputStream(fos, cipher);

            int count=-1;
            byte[] buffer = new byte[blockSize];

            while((count=fis.read(buffer))!=-1) {
                cos.write(buffer, 0, count);
            }
            cos.flush();
            cos.close();
            fis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw e;}
        catch (IOException e) {
            e.printStackTrace();
            throw e;}
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();}
        catch (NoSuchPaddingException e) {
            e.printStackTrace();}
        catch (InvalidKeyException e) {
            e.printStackTrace();}
    }

    /**
     * Decrypts into the app's private files, under the name from getEntryDecryptedOutputFile, and
     * after each chunk posts the running fraction to the entry: for example, 16384 of 65536 bytes
     * gives 0.25. The total is the encrypted file's size, which includes the padding, so the last
     * value can fall just below 1.
     */
    public void decryptFile(String encFilepath,String password, final AppCatalogueItem entry, final Context context) throws IOException {
        try {
            String outputFilename = getEntryDecryptedOutputFile(entry);

            FileInputStream fis = new FileInputStream(encFilepath);
            FileOutputStream fos = context.openFileOutput(outputFilename, Context.MODE_PRIVATE);
            Cipher cipher = getCipher(Cipher.DECRYPT_MODE);
            CipherInputStream cis = new CipherInputStream(fis, cipher);

            int count = -1;
            double decryptedBytesSize = 0.0;
            double totalFileSize = new File(encFilepath).length();
            byte[] buffer = new byte[blockSize];

            while ((count = cis.read(buffer)) != -1) {
                fos.write(buffer, 0, count);

                decryptedBytesSize += count;

                decryptionProgress = decryptedBytesSize / totalFileSize;
                // Change progress value on item
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        entry.setDecryptingProgress(decryptionProgress);
                    }
                });
            }

            fos.flush();
            fos.close();
            cis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw e;}
        catch (IOException e) {
            e.printStackTrace();
            throw e;}
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();}
        catch (NoSuchPaddingException e) {
            e.printStackTrace();}
        catch (InvalidKeyException e) {
            e.printStackTrace();}
    }

    /**
     * A course decrypts to its item id plus .zip, which decryptCatalogueContent then unzips; any
     * other item keeps its original filename.
     */
    private String getEntryDecryptedOutputFile(AppCatalogueItem entry) {

        String fileOutput;
        if (entry.item().type == ContentType.TINCAN | entry.item().type == ContentType.SCORM)
            fileOutput = entry.item().id.toString() + ".zip";
        else {
            fileOutput = ((FileCatalogueItem)entry.item()).originalFilename;
        }

        return fileOutput;
    }


    /**
     * The key is the first 16 bytes of the SHA-1 digest of salt followed by password, which gives
     * a 128-bit AES key; deriving it the same way in both modes is what lets decryptFile read what
     * encryptFile wrote.
     */
    private Cipher getCipher(int mode) throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
        byte[] keyData = (salt + cryptPassword).getBytes("UTF-8");
        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        keyData = sha.digest(keyData);
        keyData = Arrays.copyOf(keyData, 16);
        SecretKeySpec sks = new SecretKeySpec(keyData, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(mode, sks);
        return cipher;
    }

    /**
     * A name shorter than 36 characters is never deleted; a longer one goes only if its first 36
     * characters plus _encrypted.zip name a file in the same directory.
     */
    public void clearAllDecryptedFile(Context context) {
        File[] entries= context.getFilesDir().listFiles();
        for(int i = 0; i < entries.length; i++)
        {
            File entry = entries[i];
            // a decrypted course (folder or zip) goes only where its encrypted original is kept
            if(entry.getName().length() >= 36 && !entry.getName().contains("_encrypted")
                    && new File(context.getFilesDir(), entry.getName().substring(0, 36) + "_encrypted.zip").exists())
                FileUtils.delete(entry);
        }

        listContentsOfEncryptedDirectory();
    }

    /**
     * Logs the name of each file found in a fixed app data path; if that directory cannot be
     * listed, only the path is logged.
     */
    public void listContentsOfEncryptedDirectory() {

        String path = "/data/data/cm.luminosity.mentor/files/";
        Log.d("EncryptedDirectory", "Path: " + path);
        Log.d("Files", "Path: " + path);
        File directory = new File(path);
        File[] files = directory.listFiles();
        if (files != null ) {

            Log.d("Files", "Size: " + files.length);
            for (int i = 0; i < files.length; i++) {
                Log.d("Files", "FileName:" + files[i].getName());
            }
        }
    }
}
