// Part of the small working replacement of RxMarkdown (com.yydcdut.rxmarkdown): not the original
// library. Turns Markdown, parsed by org.commonmark, into a Spannable styled as the
// RxMDConfiguration says: headers, bold, italic, code, block quotes, lists with to-do items
// ("[ ]" / "[x]"), horizontal rules, images (through the loader, else their alt text) and links
// that call the OnLinkClickCallback. Soft line breaks stay line breaks.
package com.yydcdut.rxmarkdown;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.LineBackgroundSpan;
import android.text.style.QuoteSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.View;

import org.commonmark.node.AbstractVisitor;
import org.commonmark.node.BlockQuote;
import org.commonmark.node.BulletList;
import org.commonmark.node.Code;
import org.commonmark.node.Emphasis;
import org.commonmark.node.FencedCodeBlock;
import org.commonmark.node.HardLineBreak;
import org.commonmark.node.Heading;
import org.commonmark.node.HtmlBlock;
import org.commonmark.node.HtmlInline;
import org.commonmark.node.Image;
import org.commonmark.node.IndentedCodeBlock;
import org.commonmark.node.Link;
import org.commonmark.node.ListBlock;
import org.commonmark.node.ListItem;
import org.commonmark.node.Node;
import org.commonmark.node.OrderedList;
import org.commonmark.node.Paragraph;
import org.commonmark.node.SoftLineBreak;
import org.commonmark.node.StrongEmphasis;
import org.commonmark.node.Text;
import org.commonmark.node.ThematicBreak;
import org.commonmark.parser.Parser;

class MarkdownRenderer extends AbstractVisitor {

    private final RxMDConfiguration config;
    private final SpannableStringBuilder out = new SpannableStringBuilder();
    /** Set after a list item's marker, so that the item's first block starts on the marker's line. */
    private boolean inlineNextBlock;
    private int listDepth;

    MarkdownRenderer(RxMDConfiguration config) {
        this.config = config;
    }

    CharSequence render(String markdown) {
        Parser.builder().build().parse(markdown).accept(this);
        int end = out.length();
        while (end > 0 && out.charAt(end - 1) == '\n') {
            end--;
        }
        return out.delete(end, out.length());
    }

    /** Starts a block on a new line, after a blank line unless it is in a tight list. */
    private void startBlock(Node node) {
        if (inlineNextBlock) {
            inlineNextBlock = false;
            return;
        }
        if (out.length() == 0) {
            return;
        }
        if (out.charAt(out.length() - 1) != '\n') {
            out.append('\n');
        }
        boolean tight = node instanceof ListItem ? ((ListBlock) node.getParent()).isTight()
                : node.getParent() instanceof ListItem && ((ListBlock) node.getParent().getParent()).isTight();
        if (!tight && !(out.length() > 1 && out.charAt(out.length() - 2) == '\n')) {
            out.append('\n');
        }
    }

    private void span(Object span, int start) {
        if (out.length() > start) {
            out.setSpan(span, start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    @Override
    public void visit(Paragraph paragraph) {
        startBlock(paragraph);
        visitChildren(paragraph);
    }

    @Override
    public void visit(Heading heading) {
        startBlock(heading);
        int start = out.length();
        visitChildren(heading);
        span(new RelativeSizeSpan(config.headerRelativeSizes[Math.min(6, heading.getLevel()) - 1]), start);
        span(new StyleSpan(Typeface.BOLD), start);
    }

    @Override
    public void visit(Text text) {
        out.append(text.getLiteral());
    }

    @Override
    public void visit(SoftLineBreak softLineBreak) {
        out.append('\n');
    }

    @Override
    public void visit(HardLineBreak hardLineBreak) {
        out.append('\n');
    }

    @Override
    public void visit(StrongEmphasis strongEmphasis) {
        int start = out.length();
        visitChildren(strongEmphasis);
        span(new StyleSpan(Typeface.BOLD), start);
    }

    @Override
    public void visit(Emphasis emphasis) {
        int start = out.length();
        visitChildren(emphasis);
        span(new StyleSpan(Typeface.ITALIC), start);
    }

    @Override
    public void visit(Code code) {
        int start = out.length();
        out.append(code.getLiteral());
        span(new BackgroundColorSpan(config.inlineCodeBgColor), start);
        span(new TypefaceSpan("monospace"), start);
    }

    private void codeBlock(Node node, String literal) {
        startBlock(node);
        int start = out.length();
        out.append(literal.endsWith("\n") ? literal.substring(0, literal.length() - 1) : literal);
        span(new BackgroundColorSpan(config.codeBgColor), start);
        span(new TypefaceSpan("monospace"), start);
    }

    @Override
    public void visit(FencedCodeBlock fencedCodeBlock) {
        codeBlock(fencedCodeBlock, fencedCodeBlock.getLiteral());
    }

    @Override
    public void visit(IndentedCodeBlock indentedCodeBlock) {
        codeBlock(indentedCodeBlock, indentedCodeBlock.getLiteral());
    }

    @Override
    public void visit(HtmlBlock htmlBlock) {
        codeBlock(htmlBlock, htmlBlock.getLiteral());
    }

    @Override
    public void visit(HtmlInline htmlInline) {
        out.append(htmlInline.getLiteral());
    }

    @Override
    public void visit(BlockQuote blockQuote) {
        startBlock(blockQuote);
        int start = out.length();
        visitChildren(blockQuote);
        span(new QuoteSpan(config.blockQuotesColor), start);
    }

    @Override
    public void visit(BulletList bulletList) {
        list(bulletList);
    }

    @Override
    public void visit(OrderedList orderedList) {
        list(orderedList);
    }

    private void list(ListBlock list) {
        startBlock(list);
        inlineNextBlock = false;
        listDepth++;
        visitChildren(list);
        listDepth--;
    }

    @Override
    public void visit(ListItem listItem) {
        startBlock(listItem);
        for (int i = 1; i < listDepth; i++) {
            out.append("\u2003");
        }
        // A to-do item is a bullet item whose text starts with "[ ] " or "[x] ".
        Text first = listItem.getFirstChild() instanceof Paragraph && listItem.getFirstChild().getFirstChild() instanceof Text
                ? (Text) listItem.getFirstChild().getFirstChild() : null;
        String literal = first != null ? first.getLiteral() : "";
        boolean todo = listItem.getParent() instanceof BulletList && literal.length() >= 4 && literal.charAt(0) == '['
                && " xX".indexOf(literal.charAt(1)) >= 0 && literal.startsWith("] ", 2);
        boolean done = todo && literal.charAt(1) != ' ';
        int start = out.length();
        if (todo) {
            first.setLiteral(literal.substring(4));
            out.append(done ? "\u2611 " : "\u2610 ");
        } else if (listItem.getParent() instanceof OrderedList) {
            int number = ((OrderedList) listItem.getParent()).getStartNumber();
            for (Node n = listItem.getPrevious(); n != null; n = n.getPrevious()) {
                number++;
            }
            out.append(number + ". ");
        } else {
            out.append("\u2022 ");
            span(new ForegroundColorSpan(config.unOrderListColor), start);
        }
        inlineNextBlock = true;
        visitChildren(listItem);
        inlineNextBlock = false;
        if (todo) {
            span(new ForegroundColorSpan(done ? config.todoDoneColor : config.todoColor), start);
            if (done) {
                span(new StrikethroughSpan(), start + 2);
            }
        }
    }

    @Override
    public void visit(ThematicBreak thematicBreak) {
        startBlock(thematicBreak);
        int start = out.length();
        out.append(' ');
        span(new RuleSpan(config.horizontalRulesColor), start);
    }

    @Override
    public void visit(Link link) {
        int start = out.length();
        visitChildren(link);
        if (out.length() == start) {
            out.append(link.getDestination());
        }
        span(new LinkSpan(link.getDestination()), start);
    }

    @Override
    public void visit(Image image) {
        Bitmap bitmap = config.imageLoader != null ? config.imageLoader.loadSync(image.getDestination()) : null;
        if (bitmap != null) {
            BitmapDrawable drawable = new BitmapDrawable(config.context.getResources(), bitmap);
            drawable.setBounds(0, 0, config.imageWidth, config.imageHeight);
            int start = out.length();
            out.append('\uFFFC');
            span(new ImageSpan(drawable), start);
        } else {
            // The alt text stands in for a picture that cannot be loaded.
            visitChildren(image);
        }
    }

    /** A link shown in the configured colour that calls the configured callback when clicked. */
    private class LinkSpan extends ClickableSpan {

        private final String link;

        LinkSpan(String link) {
            this.link = link;
        }

        @Override
        public void onClick(View view) {
            if (config.onLinkClickCallback != null) {
                config.onLinkClickCallback.onLinkClicked(view, link);
            }
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            paint.setColor(config.linkColor);
            paint.setUnderlineText(config.linkUnderline);
        }
    }

    /** Draws a horizontal rule across the line. */
    private static class RuleSpan implements LineBackgroundSpan {

        private final int color;

        RuleSpan(int color) {
            this.color = color;
        }

        @Override
        public void drawBackground(Canvas canvas, Paint paint, int left, int right, int top, int baseline, int bottom,
                                   CharSequence text, int start, int end, int lineNumber) {
            int oldColor = paint.getColor();
            paint.setColor(color);
            int middle = (top + bottom) / 2;
            canvas.drawRect(left, middle - 1, right, middle + 1, paint);
            paint.setColor(oldColor);
        }
    }
}
