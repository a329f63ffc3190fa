package uk.co.zenretia.mentor.core.dialogs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.agylia.searchDialogLib.core.BaseSearchDialogCompat;
import com.agylia.searchDialogLib.core.SearchResultListener;

import java.util.ArrayList;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.adapters.CatalogueSearchAdapter;
import uk.co.zenretia.mentor.core.entities.catalogue.AppCatalogueItem;
import uk.co.zenretia.mentor.core.utils.FlurryHelper;

/**
 * Searches catalogue items by title, showing the matches as catalogue rows with the matched part
 * highlighted. Picking a row reports the search, closes the dialog and hands the item on.
 */
public class SearchDialog extends BaseSearchDialogCompat<AppCatalogueItem> {

    private final String initialText;
    private CatalogueSearchAdapter<AppCatalogueItem> adapter;

    /**
     * @param initialText the search text being restored, used to highlight the first rows (the
     *                    caller puts it into searchBox itself); may be null
     */
    public SearchDialog(Context context, String title, String searchHint, ArrayList<AppCatalogueItem> items,
                        String initialText, SearchResultListener<AppCatalogueItem> searchResultListener) {
        super(context, title, searchHint, items, searchResultListener);
        this.initialText = initialText;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.dialog_search;
    }

    @Override
    protected int getSearchBoxId() {
        return R.id.search_box;
    }

    @Override
    protected int getRecyclerViewId() {
        return R.id.search_results_recyclerview;
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        adapter = new CatalogueSearchAdapter<>(getContext(), R.layout.listview_search_result,
                new ArrayList<>(getItems()));
        adapter.setSearchTag(initialText);
        adapter.setSearchDialog(this);
        adapter.setSearchResultListener(new SearchResultListener<AppCatalogueItem>() {
            @Override
            public void onSelected(BaseSearchDialogCompat dialog, AppCatalogueItem item, int position) {
                FlurryHelper.trackSearch(searchBox.getText().toString().trim());
                dismiss();
                getSearchResultListener().onSelected(dialog, item, position);
            }
        });
        return adapter;
    }

    @Override
    protected void onFilterResult(String query, ArrayList<AppCatalogueItem> results) {
        adapter.setSearchTag(query.isEmpty() ? null : query);
        adapter.setItems(results);
        findViewById(R.id.search_no_results).setVisibility(results.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
