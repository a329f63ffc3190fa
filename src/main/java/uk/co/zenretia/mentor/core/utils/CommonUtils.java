/*
 * Static helpers with no shared state. parseRssFeed downloads a feed, parses it with a
 * namespace-aware DOM parser and turns each item element into an RssContent through childText and
 * thumbnail. Both helpers look only at direct children and match them by local name, so prefixed
 * media elements are found. getMimeType maps a file name's extension to a MIME type through the
 * platform table.
 */
package uk.co.zenretia.mentor.core.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.entities.RssContent;

/**
 * Small helpers shared by the screens: connectivity, the no-connection message, RSS reading and
 * MIME types.
 */
public class CommonUtils {
    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // When there is no active network the result is null, which counts as offline.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void showNoInternet(Context context) {
        Toast.makeText(context, R.string.no_internet_connection, Toast.LENGTH_LONG).show();
    }

    /**
     * Reads an RSS 2.0 feed: each item's title, link, description and thumbnail (media:thumbnail,
     * media:content or an image enclosure). Returns an empty list when the feed cannot be read.
     */
    public static ArrayList<RssContent> parseRssFeed(Context context, String url) {
        ArrayList<RssContent> items = new ArrayList<>();
        // Opens a network connection on the calling thread, so the call blocks; try-with-resources
        // closes the stream whether parsing succeeds or fails.
        try (InputStream in = new URL(url).openStream()) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Without namespace awareness getLocalName would return null for every element, and
            // the name checks below would not work.
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().parse(in);
            String iconLink = null;
            // The first image element in the document gives one icon link shared by all items.
            NodeList images = document.getElementsByTagName("image");
            if (images.getLength() > 0) {
                iconLink = childText((Element) images.item(0), "url");
            }
            NodeList nodes = document.getElementsByTagName("item");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element item = (Element) nodes.item(i);
                RssContent content = new RssContent();
                content.Title = nonNull(childText(item, "title"));
                content.Link = nonNull(childText(item, "link"));
                content.Description = nonNull(childText(item, "description"));
                content.ThumbnailUrl = thumbnail(item);
                content.IconLink = iconLink;
                items.add(content);
            }
        } catch (Exception e) {
            // Any failure (network, parsing or a cast) is printed, and items added before it are
            // kept.
            e.printStackTrace();
        }
        return items;
    }

    private static String nonNull(String value) {
        // Besides replacing null, this trims the surrounding whitespace often found in feed text.
        return value == null ? "" : value.trim();
    }

    private static String childText(Element parent, String name) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            // The first matching direct child wins; deeper descendants are never searched.
            if (child instanceof Element && name.equals(child.getLocalName())) {
                return child.getTextContent();
            }
        }
        return null;
    }

    private static String thumbnail(Element item) {
        for (Node child = item.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (!(child instanceof Element)) {
                continue;
            }
            Element element = (Element) child;
            String name = element.getLocalName();
            // getAttribute gives "" when the attribute is absent, so startsWith and isEmpty never
            // see null.
            String type = element.getAttribute("type");
            // The first child in document order with a non-empty url wins; thumbnail and content
            // match under any prefix, and enclosure matches only when its type starts with
            // "image", e.g. "image/jpeg".
            if (name.equals("thumbnail") || name.equals("content")
                    || (name.equals("enclosure") && type.startsWith("image"))) {
                String url = element.getAttribute("url");
                if (!url.isEmpty()) {
                    return url;
                }
            }
        }
        return null;
    }

    public static String getMimeType(String filename) {
        // The platform helper can return empty, for example for names with characters it does not
        // accept, so the text after the last dot is used instead: "My Song.MP3" gives "MP3", which
        // becomes "mp3" below.
        String extension = MimeTypeMap.getFileExtensionFromUrl(filename);
        if (extension == null || extension.isEmpty()) {
            int dot = filename.lastIndexOf('.');
            // A name with no dot gives "", and the lookup then returns null.
            extension = dot < 0 ? "" : filename.substring(dot + 1);
        }
        // The extension is lower-cased before the lookup; an unknown extension returns null.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ENGLISH));
    }
}
