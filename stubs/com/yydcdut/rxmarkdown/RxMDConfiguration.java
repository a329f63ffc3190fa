// Small working replacement of RxMarkdown's RxMDConfiguration (com.yydcdut.rxmarkdown), written
// from the app's callers: not the original library. The look of rendered Markdown: colours,
// header sizes, image size, image loader and link click callback.
package com.yydcdut.rxmarkdown;

import android.content.Context;
import android.graphics.Color;

import com.yydcdut.rxmarkdown.callback.OnLinkClickCallback;
import com.yydcdut.rxmarkdown.loader.DefaultLoader;

public class RxMDConfiguration {

    final Context context;
    int imageWidth = 100;
    int imageHeight = 100;
    int blockQuotesColor = Color.LTGRAY;
    /** Sizes of headers 1 to 6, relative to the text size. */
    final float[] headerRelativeSizes = {1.6f, 1.5f, 1.4f, 1.3f, 1.2f, 1.1f};
    int horizontalRulesColor = Color.LTGRAY;
    int inlineCodeBgColor = Color.LTGRAY;
    int codeBgColor = Color.LTGRAY;
    int todoColor = Color.DKGRAY;
    int todoDoneColor = Color.DKGRAY;
    int unOrderListColor = Color.BLACK;
    int linkColor = Color.BLUE;
    boolean linkUnderline = true;
    DefaultLoader imageLoader;
    boolean debug;
    OnLinkClickCallback onLinkClickCallback;

    RxMDConfiguration(Context context) {
        this.context = context;
    }

    public static class Builder {

        private final RxMDConfiguration configuration;

        public Builder(Context context) {
            configuration = new RxMDConfiguration(context);
        }

        /** Size in pixels of a Markdown image. */
        public Builder setDefaultImageSize(int width, int height) {
            configuration.imageWidth = width;
            configuration.imageHeight = height;
            return this;
        }

        public Builder setBlockQuotesColor(int color) {
            configuration.blockQuotesColor = color;
            return this;
        }

        public Builder setHeader1RelativeSize(float size) {
            return setHeaderRelativeSize(1, size);
        }

        public Builder setHeader2RelativeSize(float size) {
            return setHeaderRelativeSize(2, size);
        }

        public Builder setHeader3RelativeSize(float size) {
            return setHeaderRelativeSize(3, size);
        }

        public Builder setHeader4RelativeSize(float size) {
            return setHeaderRelativeSize(4, size);
        }

        public Builder setHeader5RelativeSize(float size) {
            return setHeaderRelativeSize(5, size);
        }

        public Builder setHeader6RelativeSize(float size) {
            return setHeaderRelativeSize(6, size);
        }

        private Builder setHeaderRelativeSize(int level, float size) {
            configuration.headerRelativeSizes[level - 1] = size;
            return this;
        }

        public Builder setHorizontalRulesColor(int color) {
            configuration.horizontalRulesColor = color;
            return this;
        }

        public Builder setInlineCodeBgColor(int color) {
            configuration.inlineCodeBgColor = color;
            return this;
        }

        public Builder setCodeBgColor(int color) {
            configuration.codeBgColor = color;
            return this;
        }

        public Builder setTodoColor(int color) {
            configuration.todoColor = color;
            return this;
        }

        public Builder setTodoDoneColor(int color) {
            configuration.todoDoneColor = color;
            return this;
        }

        public Builder setUnOrderListColor(int color) {
            configuration.unOrderListColor = color;
            return this;
        }

        public Builder setLinkColor(int color) {
            configuration.linkColor = color;
            return this;
        }

        public Builder setLinkUnderline(boolean underline) {
            configuration.linkUnderline = underline;
            return this;
        }

        public Builder setRxMDImageLoader(DefaultLoader loader) {
            configuration.imageLoader = loader;
            return this;
        }

        /** Logs how long each rendering took. */
        public Builder setDebug(boolean debug) {
            configuration.debug = debug;
            return this;
        }

        public Builder setOnLinkClickCallback(OnLinkClickCallback callback) {
            configuration.onLinkClickCallback = callback;
            return this;
        }

        public RxMDConfiguration build() {
            return configuration;
        }
    }
}
