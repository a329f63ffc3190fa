// Small working replacement of RxMarkdown's OnLinkClickCallback (com.yydcdut.rxmarkdown), written
// from the app's callers: not the original library. Called when a rendered link is clicked.
package com.yydcdut.rxmarkdown.callback;

import android.view.View;

public interface OnLinkClickCallback {

    void onLinkClicked(View view, String link);
}
