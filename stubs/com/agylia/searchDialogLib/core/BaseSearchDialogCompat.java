// Small working replacement of the maker's search dialog library (com.agylia.searchDialogLib),
// written from the app's callers: not the original library. A dialog with a search box over a
// list: each change of the text filters the items (title contains the text, ignoring case; an
// empty text keeps them all) and hands the result to the subclass, which shows it in its adapter.
// The subclass supplies the layout (holding an EditText and a RecyclerView), their ids and the
// adapter; the adapter's rows call getSearchResultListener() when picked.
package com.agylia.searchDialogLib.core;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class BaseSearchDialogCompat<T extends Searchable> extends AppCompatDialog {

    /** The search box, found in onCreate (the first show()). */
    public EditText searchBox;

    private final String title;
    private final String searchHint;
    private final ArrayList<T> items;
    private final SearchResultListener<T> searchResultListener;

    /**
     * @param title      the dialog's title
     * @param searchHint the search box's hint, or null to keep the layout's
     * @param items      all the items searched
     */
    protected BaseSearchDialogCompat(Context context, String title, String searchHint, ArrayList<T> items,
                                     SearchResultListener<T> searchResultListener) {
        super(context);
        this.title = title;
        this.searchHint = searchHint;
        this.items = items;
        this.searchResultListener = searchResultListener;
    }

    /** The dialog's layout. */
    @LayoutRes
    protected abstract int getLayoutResId();

    /** The id of the layout's EditText. */
    @IdRes
    protected abstract int getSearchBoxId();

    /** The id of the layout's RecyclerView. */
    @IdRes
    protected abstract int getRecyclerViewId();

    /** Called once, in onCreate, for the adapter that the RecyclerView shows. */
    protected abstract RecyclerView.Adapter createAdapter();

    /** Called after each filtering: the trimmed search text and the matching items, in order. */
    protected abstract void onFilterResult(String query, ArrayList<T> results);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
        setTitle(title);
        searchBox = (EditText) findViewById(getSearchBoxId());
        if (searchHint != null) {
            searchBox.setHint(searchHint);
        }
        RecyclerView recyclerView = (RecyclerView) findViewById(getRecyclerViewId());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(createAdapter());
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                performFilter(getItems());
            }
        });
        performFilter(getItems());
    }

    public ArrayList<T> getItems() {
        return items;
    }

    protected SearchResultListener<T> getSearchResultListener() {
        return searchResultListener;
    }

    /** Filters the items with the search box's text and hands the result to onFilterResult. */
    public void performFilter(List<T> items) {
        String query = searchBox.getText().toString().trim();
        String lowerQuery = query.toLowerCase(Locale.getDefault());
        ArrayList<T> results = new ArrayList<>();
        for (T item : items) {
            String itemTitle = item.getTitle();
            if (lowerQuery.isEmpty() || (itemTitle != null && itemTitle.toLowerCase(Locale.getDefault()).contains(lowerQuery))) {
                results.add(item);
            }
        }
        onFilterResult(query, results);
    }
}
