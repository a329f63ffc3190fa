package uk.co.zenretia.mentor.core.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.agylia.searchDialogLib.StringsHelper;
import com.agylia.searchDialogLib.core.BaseSearchDialogCompat;
import com.agylia.searchDialogLib.core.SearchResultListener;
import com.agylia.searchDialogLib.core.Searchable;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import uk.co.zenretia.mentor.core.R;
import uk.co.zenretia.mentor.core.entities.catalogue.AppCatalogueItem;
import uk.co.zenretia.mentor.core.utils.FontUtils;

/**
 * <p>Extends the {@link RecyclerView.Adapter} </p>
 *
 */
public class CatalogueSearchAdapter<T extends Searchable> extends RecyclerView.Adapter<CatalogueSearchAdapter.ViewHolder> {

    /**
     * Replaced by the list given to the constructor or setItems; the adapter keeps that list, not
     * a copy.
     */
    private List<T> mItems = new ArrayList<>();

    private LayoutInflater mLayoutInflater;
    private int mLayout;
    private AdapterViewBinder mViewBinder;

    private boolean mHighlightPartsInCommon = true;
    /**
     * Colour string in ARGB form as read by Color.parseColor, used for the part of a title that
     * matches the search text.
     */
    private String mHighlightColor = "#FFED2E47";
    private String mSearchTag;
    private BaseSearchDialogCompat mSearchDialog;
    private SearchResultListener mSearchResultListener;

    protected Context mContext;

    /**
     * Simple constructor to use when creating a CatalogueSearchAdapter.
     *
     * @param context The context
     * @param layout The views that should be populated in the layout
     * @param viewBinder viewbinder that allows you to attatch a views and edit data
     * @param items the items that need to be populated into the views
     */
    public CatalogueSearchAdapter(
            Context context,
            @LayoutRes int layout,
            @Nullable AdapterViewBinder viewBinder,
            List<T> items) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        // Every item must be an AppCatalogueItem, because binding casts each one to that type.
        mItems = items;
        mLayout = layout;
        mViewBinder = viewBinder;
    }

    public CatalogueSearchAdapter(
            Context context,
            @LayoutRes int layout,
            List<T> items) {
        // Builds an adapter with no view binder.
        this(context, layout, null, items);
    }

    /**
     * Get all items referenced by this adapter
     *
     * @return the items as a list of items
     */
    public List<T> getItems() {
        return mItems;
    }

    /**
     * Set all the contents of the adapter
     *
     * @param objects given objects to be referenced
     */
    public void setItems(List<T> objects) {
        this.mItems = objects;
        notifyDataSetChanged();
    }

    /**
     * Get a specific item at a given index
     *
     * @param position given index
     * @return the base item
     */
    public T getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable if the items change order.
        return position;
    }

    /**
     * Set the listener for when a specific item view is bound to the data.
     * Useful to attatch OnClickListeners or other listeners to the views.
     *
     * @param viewBinder the {@link AdapterViewBinder} to use when initializing views
     * @return the adapter that was updated
     */
    public CatalogueSearchAdapter setViewBinder(AdapterViewBinder viewBinder) {
        this.mViewBinder = viewBinder;
        return this;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent without attaching, so the row gets the parent's layout
        // parameters.
        View convertView = mLayoutInflater.inflate(mLayout, parent, false);
        convertView.setTag(new ViewHolder(convertView));
        return (ViewHolder) convertView.getTag();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        initializeViews(getItem(position), holder, position);
    }

    private void initializeViews(final T object, ViewHolder holder, final int position) {
        if (mViewBinder != null) {
            // The binder runs before the fixed setup below, so any text or click listener it sets
            // on these views may be overwritten.
            mViewBinder.bind(holder, object, position);
        }
        // Throws a ClassCastException if the list holds any other Searchable type.
        AppCatalogueItem catalogueItem = (AppCatalogueItem)object;

        TextView titleTextView = holder.getViewById(R.id.title_textview);
        ImageView thumbnailImageView = holder.getViewById(R.id.thumbnail_imageview);
        TextView descriptionTextView = holder.getViewById(R.id.description_textview);
        View downloadedView = holder.getViewById(R.id.downloaded_view);
        View lockedView = holder.getViewById(R.id.locked_view);
        TextView isLockedTextView = holder.getViewById(R.id.locked_textview);
        CircularProgressBar downloadProgressView = holder.getViewById(R.id.progress_view);

        // Typefaces are set on every bind since rows are recycled.
        titleTextView.setTypeface(FontUtils.getAppTypeface(mContext, "Bold"));
        descriptionTextView.setTypeface(FontUtils.getAppTypeface(mContext, "Light"));

        // Highlighting applies only once a search tag has been set; otherwise the plain title is
        // shown.
        if (mSearchTag != null && mHighlightPartsInCommon) {
            titleTextView.setText(StringsHelper.highlightLCS(
                    object.getTitle(),
                    getSearchTag(),
                    Color.parseColor(mHighlightColor)
            ));
        } else {
            titleTextView.setText(object.getTitle());
        }

        descriptionTextView.setText(catalogueItem.item().description);
        Picasso.with(mContext).load(catalogueItem.item().thumbnailUrl).into(thumbnailImageView);
        downloadedView.setVisibility(catalogueItem.isInstalled() ? View.VISIBLE : View.GONE);

        // Set the locked state of the catalogue item
        isLockedTextView.setVisibility(View.INVISIBLE);

        // If we are downloading then set the progress
        if(catalogueItem.isDownloading()) {
            // Visibility is only changed when needed, so a bar already showing is not reset on
            // each bind.
            if (downloadProgressView.getVisibility() == View.GONE) {
                downloadProgressView.setVisibility(View.VISIBLE);
            }
            // The progress is scaled from a fraction to a percentage, for example 0.5 becomes 50.
            downloadProgressView.setProgress((float) (catalogueItem.downloadProgress() * 100.0));
        } else {
            downloadProgressView.setVisibility(View.GONE);
        }

        // Without a result listener the row keeps whatever click listener it had before, including
        // one from an earlier binding.
        if (mSearchResultListener != null) {
            holder.getBaseView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The item and position are those captured at bind time.
                    mSearchResultListener.onSelected(mSearchDialog, object, position);
                }
            });
        }
    }

    public SearchResultListener getSearchResultListener() {
        return mSearchResultListener;
    }

    /**
     * <p>The listener to add to the search dialog so that you can override the {@link SearchResultListener#onSelected(BaseSearchDialogCompat, Searchable, int)}</p>
     *
     * @param mSearchResultListener to be added to the base view of the item.
     *                              Note: if a listener was add via {@link #setViewBinder(AdapterViewBinder)}
     *                              it is overriden.
     */
    public void setSearchResultListener(SearchResultListener mSearchResultListener) {
        this.mSearchResultListener = mSearchResultListener;
    }

    /**
     * The tag is used for highlighting on the next bind; it does not redraw rows already shown.
     */
    public CatalogueSearchAdapter setSearchTag(String searchTag) {
        mSearchTag = searchTag;
        return this;
    }
    public String getSearchTag() {
        return mSearchTag;
    }

    public CatalogueSearchAdapter setSearchDialog(BaseSearchDialogCompat searchDialog) {
        mSearchDialog = searchDialog;
        return this;
    }

    public interface AdapterViewBinder<T> {
        void bind(ViewHolder holder, T item, int position);
    }

    /**
     * Holds the row's root view and finds child views by id on each call rather than caching them.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private View mBaseView;
        public AppCatalogueItem item;

        public ViewHolder(View view){
            super(view);
            mBaseView = view;
        }

        public View getBaseView() { return mBaseView; }

        @SuppressWarnings("unchecked")
        public  <T> T getViewById(@IdRes int id) {
            // The cast is unchecked, so asking for the wrong view type fails where the result is
            // used, not here.
            return  (T) mBaseView.findViewById(id);
        }
    }
}
