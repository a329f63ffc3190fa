// Small working replacement of RxMarkdown (com.yydcdut.rxmarkdown), written from the app's
// callers (utils/MarkdownUtil): not the original library.
// RxMarkdown.with(text, context).config(configuration).factory(TextFactory.create()).intoObservable()
// gives an Observable that renders the Markdown, when subscribed, into styled text with clickable
// links (MarkdownRenderer; the parsing is done by org.commonmark).
package com.yydcdut.rxmarkdown;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.yydcdut.rxmarkdown.syntax.text.TextFactory;

import java.util.concurrent.Callable;

import rx.Observable;

public class RxMarkdown {

    private final String text;
    private RxMDConfiguration configuration;

    private RxMarkdown(String text) {
        this.text = text;
    }

    public static RxMarkdown with(String text, Context context) {
        return new RxMarkdown(text);
    }

    public RxMarkdown config(RxMDConfiguration configuration) {
        this.configuration = configuration;
        return this;
    }

    /** Styled text for a TextView is the only output, so the factory chooses nothing more. */
    public RxMarkdown factory(TextFactory factory) {
        return this;
    }

    public Observable<CharSequence> intoObservable() {
        return Observable.fromCallable(new Callable<CharSequence>() {
            @Override
            public CharSequence call() {
                long start = SystemClock.uptimeMillis();
                CharSequence result = new MarkdownRenderer(configuration).render(text != null ? text : "");
                if (configuration.debug) {
                    Log.d("RxMarkdown", "rendered " + result.length() + " chars in " + (SystemClock.uptimeMillis() - start) + " ms");
                }
                return result;
            }
        });
    }
}
