// Small working replacement of RxMarkdown's DefaultLoader (com.yydcdut.rxmarkdown), written from
// the app's callers: not the original library. Loads the picture of a Markdown image from its URL
// (http, https or file), on the thread that renders the Markdown.
package com.yydcdut.rxmarkdown.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;

public class DefaultLoader {

    public DefaultLoader(Context context) {
    }

    /** The picture at the URL, or null when it cannot be read or decoded. */
    public Bitmap loadSync(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }
}
