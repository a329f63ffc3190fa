// Small working replacement of RxMarkdown's RxMDTextView (com.yydcdut.rxmarkdown), written from
// the app's callers: not the original library. A TextView whose rendered Markdown links can be
// clicked.
package com.yydcdut.rxmarkdown;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.widget.TextView;

public class RxMDTextView extends TextView {

    public RxMDTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMovementMethod(LinkMovementMethod.getInstance());
    }
}
