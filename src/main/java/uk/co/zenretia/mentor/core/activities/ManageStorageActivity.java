/*
 * Lists the installed catalogue items with their total size and lets the user delete a selection
 * or, after a confirmation dialog, everything. The action-bar Delete and Cancel buttons follow the
 * adapter's selection, while Delete all follows whether any item is installed, and disabled
 * buttons are drawn dimmed. onPrepareOptionsMenu stores the menu items in fields, and every later
 * button update goes through those fields, so it must have run before a cancel or delete updates
 * the bar. Each delete removes the entries and then rebuilds the adapter from the catalogue
 * service.
 */
package uk.co.zenretia.mentor.core.activities;

import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.adapters.ManageStorageAdapter;
import uk.co.zenretia.mentor.core.entities.catalogue.AppCatalogueItem;

public class ManageStorageActivity extends BaseActivity {

    private ListView listView;

    private TextView spaceUsedTextView;

    private TextView noInstalledContentTextView;
    private ArrayList<AppCatalogueItem> installedCatalogueItems = null;

    private TextView totalUsedSpaceTextView;

    private ManageStorageAdapter adapter;

    /**
     * Set in onPrepareOptionsMenu and null until then; setActionBarButtonState uses them without a
     * check.
     */
    private MenuItem deleteItem;
    private MenuItem cancelItem;
    private MenuItem deleteAllItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_manage_storage, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        deleteItem = menu.findItem(R.id.action_delete);
        cancelItem = menu.findItem(R.id.action_cancel);
        deleteAllItem = menu.findItem(R.id.action_delete_all);

        // These icons are read before the null check below, so a menu missing any of these
        // items fails here.
        Drawable deleteIcon = deleteItem.getIcon();
        Drawable cancelIcon = cancelItem.getIcon();
        Drawable deleteAllIcon = deleteAllItem.getIcon();

        // All three icons get the same action-bar colour; SRC_IN keeps each icon's shape and
        // replaces its colour.
        deleteIcon.setColorFilter(getResources().getColor(R.color.action_bar_icon_color), PorterDuff.Mode.SRC_IN);
        cancelIcon.setColorFilter(getResources().getColor(R.color.action_bar_icon_color), PorterDuff.Mode.SRC_IN);
        deleteAllIcon.setColorFilter(getResources().getColor(R.color.action_bar_icon_color), PorterDuff.Mode.SRC_IN);

        if(deleteItem != null && cancelItem != null) {
            setActionBarButtons();
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Deletes whatever the adapter currently has selected.
        if(id == R.id.action_delete){
            performDelete(adapter.selectedItems);
        }
        else if(id == R.id.action_delete_all){
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            };

            new MaterialDialog.Builder(this)
                    .title(R.string.warning)
                    .content(R.string.confirm_delete_all)
                    .positiveText(R.string.yes)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick (@NonNull MaterialDialog dialog,@NonNull DialogAction which){
                            // A copy is needed because performDelete removes each entry from
                            // adapter.items while looping, and iterating adapter.items directly
                            // would throw ConcurrentModificationException.
                            ArrayList<AppCatalogueItem> allItems = new ArrayList<AppCatalogueItem>(adapter.items);
                            performDelete(allItems);
                        }
                    })
                    .negativeText(R.string.no)
                    .show();
        }
        else if(id == R.id.action_cancel){
            // Clears the selection and redraws the rows, which disables and dims Delete and Cancel
            // again.
            adapter.selectedItems.clear();
            adapter.notifyDataSetChanged();
            setActionBarButtons();
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so the exit uses the slide animations rather than the default
        // transition.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private void loadView() {
        setContentView(R.layout.activity_manage_storage);

        listView = (ListView) findViewById(R.id.content_listview);
        spaceUsedTextView = (TextView) findViewById(R.id.total_used_space);
        noInstalledContentTextView = (TextView) findViewById(R.id.no_installed_content);
        totalUsedSpaceTextView = (TextView) findViewById(R.id.total_used_space_textview);

        buildAdapter();

        TextView[] textViews = {spaceUsedTextView, noInstalledContentTextView, totalUsedSpaceTextView};
        setTextViewsTypeFace(textViews);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.manage_storage);
    }

    private void buildAdapter(){
        // Re-queries the service on every call, so each rebuild replaces the adapter, and the
        // previous adapter's selection goes with it.
        installedCatalogueItems = catalogueService.getAllInstalledItems();
        if (installedCatalogueItems.size() > 0) {
            adapter = new ManageStorageAdapter(installedCatalogueItems, this);
            listView.setAdapter(adapter);
        }
        else{
            adapter = new ManageStorageAdapter(installedCatalogueItems, this);
            listView.setAdapter(adapter);
            noInstalledContentTextView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.INVISIBLE);
        }
        setTotalUsedSpaceTextView();
    }

    /**
     * With no adapter or an empty selection, Delete and Cancel are disabled at alpha 130 of 255;
     * any selection enables them at full opacity.
     */
    public void setActionBarButtons(){
        if(adapter != null) {
            if (adapter.selectedItems.size() == 0) {
                enableMenuButtons(false, 130);
            } else {
                enableMenuButtons(true, 255);
            }
        }
        else{
            enableMenuButtons(false, 130);
        }
    }

    private void enableMenuButtons(boolean isEnabled, int alphaValue){
        setActionBarButtonState(deleteItem, isEnabled, alphaValue);
        setActionBarButtonState(cancelItem, isEnabled, alphaValue);
        // Delete all needs no selection, only installed content.
        boolean hasItems = adapter != null && adapter.items.size() > 0;
        setActionBarButtonState(deleteAllItem, hasItems, hasItems ? 255 : 130);
    }

    private void setTotalUsedSpaceTextView(){
        spaceUsedTextView.setText(catalogueService().getTotalFileSize());
    }

    /**
     * Each entry leaves adapter.items first and is deleted only if canDelete allows it. The
     * rebuild afterwards reloads from the service, so the list ends up showing what the service
     * still reports as installed.
     */
    private void performDelete(ArrayList<AppCatalogueItem> itemsToDelete){
        for (AppCatalogueItem entry : itemsToDelete) {
            adapter.items.remove(entry);
            deleteItem(entry);
        }

        setTotalUsedSpaceTextView();
        buildAdapter();
        setActionBarButtons();
    }

    /**
     * Sets the enabled/disabled state of the relevant buttons in the action bar.
     * @param item The button to change the state of.
     * @param isEnabled The new state of the button.
     * @param alphaValue The transparency.
     */
    private void setActionBarButtonState(MenuItem item, Boolean isEnabled, int alphaValue){
        // The icon's alpha, on the 0 to 255 scale, is set alongside the enabled flag; callers pass
        // 255 when enabling and 130 when disabling.
        item.setEnabled(isEnabled);
        item.getIcon().setAlpha(alphaValue);
    }

    public void deleteItem(AppCatalogueItem item) {
        if (item.canDelete()) {
            item.delete();
        }
    }
}
