// Small working replacement of the maker's search dialog library (com.agylia.searchDialogLib),
// written from the app's callers: not the original library. An item that the search dialog can
// find by its title.
package com.agylia.searchDialogLib.core;

public interface Searchable {

    String getTitle();
}
