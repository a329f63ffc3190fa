// Small working replacement of the maker's search dialog library (com.agylia.searchDialogLib),
// written from the app's callers: not the original library. Told which item the user picked in a
// search dialog.
package com.agylia.searchDialogLib.core;

public interface SearchResultListener<T extends Searchable> {

    void onSelected(BaseSearchDialogCompat dialog, T item, int position);
}
