/*
 * Static helpers for showing text: they apply app typefaces from FontUtils to arrays of TextViews,
 * capitalise a string's first letter, and turn timestamps into long readable dates. No state is
 * shared, so the methods can be called in any order.
 */
package uk.co.zenretia.mentor.core.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FontEditor {

    /*Normal font for TextViews*/
    public static void setTextViewsTypeFace(Context context, TextView[] textViews){
        for (TextView textView: textViews) {
        textView.setTypeface(FontUtils.getAppTypeface(context.getApplicationContext(), "Regular"));
         }
    }

    /*Bold font for TextViews*/
    public static void setTextViewsBoldTypeFace(Context context,
                                                TextView[] textViews){
        for (TextView textView: textViews) {
        // The typeface is looked up once per view, and a null result leaves that view's typeface
        // unchanged.
        Typeface typeface = FontUtils.getAppTypeface(context.getApplicationContext(), "Bold");
        if(typeface != null){
        textView.setTypeface(typeface);
        }
        }
    }

    /*Make first letter in string uppercase*/
    public static String capitalizeFirstLetter(String text){
        // An empty string throws StringIndexOutOfBoundsException here, because there is no first
        // character to take.
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    /*Convert string date format to readable date format*/
    public static String formateDateString(String dateStringIn, boolean showTime){
        String DATE_FORMAT_I = "yyyy-MM-dd'T'HH:mm:ss";
        String DATE_FORMAT_O = "EEEE, d MMMM yyyy";

        if (showTime) {
            DATE_FORMAT_O += " HH:mm";
        }

        SimpleDateFormat formatInput = new SimpleDateFormat(DATE_FORMAT_I);
        SimpleDateFormat formatOutput = new SimpleDateFormat(DATE_FORMAT_O);

        String dateString = "";

        try {
            // If parsing fails, the stack trace is printed and the method returns the empty
            // string.
            Date date = formatInput.parse(dateStringIn);
            dateString = formatOutput.format(date);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        // For example, "2017-03-05T14:30:00" formats as "Sunday, 5 March 2017 14:30", and
        // inserting before the last space gives "Sunday, 5 March 2017 at 14:30"; the length check
        // skips this when parsing failed.
        if (showTime && dateString.length()>1) {
            int index = dateString.lastIndexOf(" ");
            dateString = new StringBuilder(dateString).insert(index, " at").toString();
        }
        return dateString;
    }

}
