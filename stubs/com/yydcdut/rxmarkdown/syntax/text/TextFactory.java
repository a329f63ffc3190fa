// Small working replacement of RxMarkdown's TextFactory (com.yydcdut.rxmarkdown), written from the
// app's callers: not the original library. It selects styled text for a TextView as the output of
// RxMarkdown, the only output this replacement has; the rendering is in RxMarkdown's package.
package com.yydcdut.rxmarkdown.syntax.text;

public final class TextFactory {

    private TextFactory() {
    }

    public static TextFactory create() {
        return new TextFactory();
    }
}
