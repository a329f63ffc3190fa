/*
 * Renders markdown text as styled text in a TextView. The constructor builds one RxMDConfiguration
 * that holds the header sizes, colours, image loader and link handling, and every later parse on
 * this instance reuses it. parseMarkdownText parses on a background scheduler and sets the result
 * on the main thread.
 */
package uk.co.zenretia.mentor.core.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.yydcdut.rxmarkdown.RxMDConfiguration;
import com.yydcdut.rxmarkdown.RxMarkdown;
import com.yydcdut.rxmarkdown.callback.OnLinkClickCallback;
import com.yydcdut.rxmarkdown.loader.DefaultLoader;
import com.yydcdut.rxmarkdown.syntax.text.TextFactory;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MarkdownUtil {

    private RxMDConfiguration configuration;
    private Context context;

    public MarkdownUtil(Context context) {
        this.context = context;
        // Header sizes run from 1.6 for level 1 down to 1.1 for level 6, so each deeper level is
        // drawn smaller. Images load through DefaultLoader, which uses the same context.
        configuration = new RxMDConfiguration.Builder(this.context)
                .setDefaultImageSize(100, 100)
                .setBlockQuotesColor(Color.LTGRAY)
                .setHeader1RelativeSize(1.6f)
                .setHeader2RelativeSize(1.5f)
                .setHeader3RelativeSize(1.4f)
                .setHeader4RelativeSize(1.3f)
                .setHeader5RelativeSize(1.2f)
                .setHeader6RelativeSize(1.1f)
                .setHorizontalRulesColor(Color.LTGRAY)
                .setInlineCodeBgColor(Color.LTGRAY)
                .setCodeBgColor(Color.LTGRAY)
                .setTodoColor(Color.DKGRAY)
                .setTodoDoneColor(Color.DKGRAY)
                .setUnOrderListColor(Color.BLACK)
                .setLinkColor(Color.RED)
                .setLinkUnderline(true)
                .setRxMDImageLoader(new DefaultLoader(context))
                .setDebug(true)
                .setOnLinkClickCallback(new OnLinkClickCallback() {
                    // Taking a link tap runs this callback, which has an empty body.
                    @Override
                    public void onLinkClicked(View view, String link) {
                    }

                })
                .build();
    }

    public void parseMarkdownText(final TextView textView, String unformattedText){
        // Parsing runs on Schedulers.computation(), but the result must reach the TextView on the
        // main thread. That is why observeOn switches to AndroidSchedulers.mainThread() before
        // subscribing.
        RxMarkdown.with(unformattedText, context)
                .config(configuration)
                .factory(TextFactory.create())
                .intoObservable()
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<CharSequence>() {
                    @Override
                    public void onCompleted() {

                    }

                    // On a parse error the stream ends here and the TextView keeps whatever text
                    // it had before.
                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(CharSequence charSequence) {
                        // BufferType.SPANNABLE keeps the spans that the markdown parser produced,
                        // such as headers and links, in the view's text.
                        textView.setText(charSequence, TextView.BufferType.SPANNABLE);
                    }
                });
    }
}
