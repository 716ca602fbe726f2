/*
 * Shows the ROM list held in one RomInfo through a single adapter, attached to either a ListView
 * or a GridView depending on the view type. Callers load a content type, set the view type and
 * storage permission, and pass item lookups, removal, search and sorting through to RomInfo.
 * switchView rebuilds whichever view should be visible, restores the scroll position, and shows a
 * message text instead when storage is not permitted or the list is empty. Each row is filled at
 * once from data already known, while sub-info and thumbnails that need disk reads come from
 * background tasks. Those task handles are kept in view tags so a recycled row can cancel them.
 * The grid column count is recomputed from the measured width on each layout pass.
 */
package com.dormevex.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dormevex.emu.R;
import com.dormevex.engine.EmuEngine;
import com.dormevex.fileutils.FileEx;
import com.dormevex.utils.BitmapCache;
import com.dormevex.utils.BitmapUtils;
import com.dormevex.utils.FileNameMan;
import com.dormevex.utils.RomInfo;
import com.dormevex.utils.RomListPreferences;
import com.dormevex.utils.TextFormatter;

public class RomListFragment extends Fragment {

    private RomInfo mRomInfo = new RomInfo();
    private RomListAdapter mAdapter = null;
    private BitmapCache mBitmapCache = null;
    private float mDensity = 1.0f;
    private TextFormatter mFormatter;

    private TextView mTextView;
    private ListView mListView;
    private GridView mGridView;
    /**
     * Negative values select the favorites and history lists, 0 selects every supported console,
     * and positive values select a single console.
     */
    public static final int CONTENT_TYPE_FAVORITES = -1;
    public static final int CONTENT_TYPE_HISTORY   = -2;
    public static final int CONTENT_TYPE_ALL = 0;
    public static final int CONTENT_TYPE_NES = 1;
    public static final int CONTENT_TYPE_SFC = 2;
    public static final int CONTENT_TYPE_GBC = 3;
    public static final int CONTENT_TYPE_GBA = 4;

    /**
     * The two list styles differ in row layout and divider height. The two grid styles differ in
     * row layout and in the item width used to count columns.
     */
    public static final int VIEW_TYPE_LIST1 = 0;
    public static final int VIEW_TYPE_LIST2 = 1;
    public static final int VIEW_TYPE_GRID_SMALL = 2;
    public static final int VIEW_TYPE_GRID_LARGE = 3;
    private int mViewType = VIEW_TYPE_LIST1;

    private boolean mStoragePermitted = false;
    /**
     * No list can have -1 items, so the first setViewType call always rebuilds the view.
     */
    private int mLastItemCount = -1;
    private boolean mSearchMode = false;
    /**
     * These widths are in dp and are multiplied by mDensity in setGridColumnNum to get pixels.
     */
    private static final float GRID_ITEM_WIDTH_SMALL = 128.0f;	// 128 dp
    private static final float GRID_ITEM_WIDTH_LARGE = 192.0f;	// 192 dp
    /**
     * Stays -1 until the grid has been measured while visible. GridView treats -1 as AUTO_FIT when
     * it is passed to setNumColumns.
     */
    private int mGridColumns = -1;
    /**
     * Saved at creation so that LIST2 can restore the default divider after LIST1 has set it to 0.
     */
    private int mListDefDividerHeight = 0;
    /**
     * One circle per console, drawn in init and shown as the row's type marker.
     */
    private Bitmap mCircleBitmapNES = null;
    private Bitmap mCircleBitmapSFC = null;
    private Bitmap mCircleBitmapGBC = null;
    private Bitmap mCircleBitmapGBA = null;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.romlist_view, parent, false);
        mTextView = v.findViewById(R.id.romlist_textview);
        mListView = v.findViewById(R.id.romlist_listview);
        mListView.setFocusableInTouchMode(true);
        mListDefDividerHeight = mListView.getDividerHeight();
        mGridView = v.findViewById(R.id.romlist_gridview);
        mGridView.setFocusableInTouchMode(true);
        // Runs on every layout pass, including size changes. setGridColumnNum only acts when the
        // count changes, so the layout it triggers does not redo the work.
        mGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                setGridColumnNum();
            }
        });

        // The adapter, bitmap cache and formatter are created here. Every other public method uses
        // these or the views, so none of them may run before onCreateView.
        mAdapter = new RomListAdapter(this.getContext());
        mBitmapCache = new BitmapCache(this.getContext());
        mFormatter = new TextFormatter(this.getContext());
        return v;
    }

    public void setOnCreateContextMenuListener(View.OnCreateContextMenuListener l) {
        mListView.setOnCreateContextMenuListener(l);
        mGridView.setOnCreateContextMenuListener(l);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
        mListView.setOnItemClickListener(l);
        mGridView.setOnItemClickListener(l);
    }

    /**
     * Needs an attached context. Must be called before rows are drawn, because the type circles
     * stay null until then.
     */
    public void init(float density) {
        mDensity = density;
        createTypedCircleBitmap();
    }

    public void loadContentList(int type) {
        // Because the list is cleared first, an unmatched type leaves it empty, and switchView
        // then shows the no-game message when storage is permitted.
        mRomInfo.clear();

        // content types map to rom type flags: NES=1, SFC=2, GBC=4, GBA=8
        switch (type) {
            case CONTENT_TYPE_ALL:
                // The all-games list uses the engine's combined supported-type value rather than a
                // single console flag.
                mRomInfo.createItemList(getContext(), EmuEngine.getSupportedRomType());
                break;
            case CONTENT_TYPE_NES:
                mRomInfo.createItemList(getContext(), EmuEngine.ROM_TYPE_NES);
                break;
            case CONTENT_TYPE_SFC:
                mRomInfo.createItemList(getContext(), EmuEngine.ROM_TYPE_SFC);
                break;
            case CONTENT_TYPE_GBC:
                mRomInfo.createItemList(getContext(), EmuEngine.ROM_TYPE_GBC);
                break;
            case CONTENT_TYPE_GBA:
                mRomInfo.createItemList(getContext(), EmuEngine.ROM_TYPE_GBA);
                break;
            case CONTENT_TYPE_FAVORITES:
                mRomInfo.createFavoritesList(getContext());
                break;
            case CONTENT_TYPE_HISTORY:
                mRomInfo.createHistoryList(getContext());
                break;

        }
        switchView();
    }

    public void uninit() {
        mBitmapCache.evictAll();
    }

    public void clearBitmapCache() {
        mBitmapCache.evictAll();
    }

    public void setViewType(int viewType, boolean permitted) {
        // Rebuilds only when something changed. The item count check also catches a list that grew
        // or shrank since the last call, for example after a rescan.
        if (mViewType != viewType ||
            mStoragePermitted != permitted ||
            mLastItemCount != mRomInfo.getItemCount()) {
            mViewType = viewType;
            mStoragePermitted = permitted;
            mLastItemCount = mRomInfo.getItemCount();
            switchView();
        }
    }

    public void notifyDataSetChanged() {
        mAdapter.notifyDataSetChanged();
    }

    public void setSelection(int pos) {
        switch (mViewType) {
        case VIEW_TYPE_LIST1:
        case VIEW_TYPE_LIST2:
            mListView.setSelection(pos);
            break;
        case VIEW_TYPE_GRID_SMALL:
        case VIEW_TYPE_GRID_LARGE:
            // Grid selection snaps to the first cell of the row. With 3 columns, pos 7 becomes 7 -
            // 1 = 6.
            mGridView.setSelection(pos - (pos % mGridColumns));
            break;
        }
    }

    public void updateCachedBitmap(FileEx f) {
        mBitmapCache.update(f);
    }

    public void deleteCachedBitmap(FileEx f) {
        mBitmapCache.remove(f);
    }

    //-----------------------------------------------------------------------
    // for delegate
    //-----------------------------------------------------------------------
    public RomInfo.Item getItem(int position) {
        return mRomInfo.getItem(position);
    }

    public int findItem(RomInfo.Item item) {
        return mRomInfo.findItem(item);
    }

    public int findItem(String path) {
        return mRomInfo.findItem(path);
    }

    public int getItemCount() {
        return mRomInfo.getItemCount();
    }

    public RomInfo.Item updateItemFromPath(String path) {
        return mRomInfo.updateItemFromPath(this.getContext(), path);
    }

    public void removeItem(RomInfo.Item item) {
        mRomInfo.removeItem(item);
        // The view is rebuilt only when the last item goes, so the empty-list message appears.
        // Other removals need notifyDataSetChanged from the caller.
        if (mRomInfo.getItemCount() == 0) switchView();
    }

    public void setSearchWord(String word) {
        // Only stores the word in RomInfo. Nothing here refreshes the view.
        mRomInfo.setSearchWord(word);
    }

    public void buildSectionIndex() {
        mRomInfo.buildSectionIndex();
    }

    public void sortItems(int sortType, boolean reverse) {
        mRomInfo.sortItems(sortType, reverse);
        // Sorting reorders RomInfo in place, so the adapter must be told to redraw.
        notifyDataSetChanged();
    }
    //-----------------------------------------------------------------------

    public int getFirstVisiblePosition() {
        // The grid is visible only in a grid view type with items and permission. In every other
        // case the list's position is used.
        if (mGridView.getVisibility() == View.VISIBLE) return mGridView.getFirstVisiblePosition();
        return mListView.getFirstVisiblePosition();
    }

    public RomInfo.Item getFirstVisibleItem() {
        return getItem(getFirstVisiblePosition());
    }

    private void switchView() {
        // Read before the adapters are detached, so the rebuilt view can scroll back to the same
        // item.
        int pos = this.getFirstVisiblePosition();

        // to prevent error
        mListView.setAdapter(null);
        // Detaching from both means the shared adapter ends up on just the one view chosen below.
        mGridView.setAdapter(null);

        switch (mViewType) {
        case VIEW_TYPE_LIST1:
        case VIEW_TYPE_LIST2:
            // Lists use normal thumbnails and grids use square ones. Bitmaps already cached in the
            // other shape are not evicted here.
            mBitmapCache.setType(BitmapCache.TYPE_NORMAL);
            mGridView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            mListView.setAdapter(mAdapter);
            // LIST1 has no divider. LIST2 uses the height saved in onCreateView.
            mListView.setDividerHeight(mViewType == VIEW_TYPE_LIST1 ? 0 : mListDefDividerHeight);
            break;
        default:
            mBitmapCache.setType(BitmapCache.TYPE_SQUARE);
            mListView.setVisibility(View.GONE);
            mGridView.setVisibility(View.VISIBLE);
            // Runs before setAdapter, but does nothing until the grid has a size and is visible.
            // On the first switch, mGridColumns may therefore still be -1.
            setGridColumnNum();
            mGridView.setAdapter(mAdapter);
            mGridView.setNumColumns(mGridColumns);
            break;
        }
        // Restores the position read above. In the grid it is snapped to the start of its row.
        this.setSelection(pos);

        // The permission check comes first, so the no-permission message wins over the empty-list
        // message. Either message hides both views.
        if (! mStoragePermitted) {
            mListView.setVisibility(View.GONE);
            mGridView.setVisibility(View.GONE);
            mTextView.setText(this.isRequiredReinstall() ?
                R.string.msg_romlist_no_permission2 : R.string.msg_romlist_no_permission);
            mTextView.setVisibility(View.VISIBLE);
        } else if (mRomInfo.getItemCount() == 0) {
            mListView.setVisibility(View.GONE);
            mGridView.setVisibility(View.GONE);
            mTextView.setText(R.string.msg_romlist_no_game_file);
            mTextView.setVisibility(View.VISIBLE);
        } else {
            mTextView.setVisibility(View.GONE);
        }

        notifyDataSetChanged();
    }

    /**
     * Reads every value from the enclosing fragment's mRomInfo, mViewType and mBitmapCache, so
     * those changes show after notifyDataSetChanged.
     */
    public class RomListAdapter extends BaseAdapter implements SectionIndexer {

        private LayoutInflater mInflater;

        public RomListAdapter(Context context) {
            super();
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return mRomInfo.getItemCount();
        }

        public Object getItem(int position) {
            return mRomInfo.getItem(position);
        }

        public long getItemId(int position) {
            // The position doubles as the id, so ids are not stable across sorting or removal.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // The layout is picked from the view type only when inflating. A recycled view keeps
            // the layout it was made with.
            if (convertView == null) {
                int layoutId;
                switch (mViewType) {
                case VIEW_TYPE_LIST2:
                    layoutId = R.layout.romlist_list_item2; break;
                case VIEW_TYPE_GRID_SMALL:
                    layoutId = R.layout.romlist_grid_item1; break;
                case VIEW_TYPE_GRID_LARGE:
                    layoutId = R.layout.romlist_grid_item2; break;
                default:
                    layoutId = R.layout.romlist_list_item1;
                }
                convertView = mInflater.inflate(layoutId, null);
            }

            // cancel pending tasks left on a recycled view
            if (convertView.getTag() != null) {
                RomInfoUpdateTask oldTask = (RomInfoUpdateTask)convertView.getTag();
                oldTask.cancel(true);
                convertView.setTag(null);
            }
            ImageView image = convertView.findViewById(R.id.romlist_item_image);
            // The same applies to a pending thumbnail load stored on the image's tag by
            // updateSubInfo.
            if (image.getTag() != null) {
                BitmapCache.BitmapLoadTask oldTask = (BitmapCache.BitmapLoadTask)image.getTag();
                oldTask.cancel(true);
                image.setTag(null);
            }

            RomInfo.Item item = mRomInfo.getItem(position);
            TextView text = convertView.findViewById(R.id.romlist_item_text_name);
            text.setText(item.name);

            ImageView img = convertView.findViewById(R.id.romlist_item_image_type);
            // The type circle, favorites star, sub-info and not-played views exist only in some
            // layouts, so each is null-checked.
            if (img != null) img.setImageBitmap(getTypedCircleBitmap(item.romType));

            ImageView imgFav = convertView.findViewById(R.id.romlist_item_favorites);
            if (imgFav != null) {
                boolean isFav = RomListPreferences.isFavorites(getContext(), item.file);
                // INVISIBLE keeps the star's space, so names line up whether or not a row is a
                // favorite.
                imgFav.setVisibility(isFav ? View.VISIBLE : View.INVISIBLE);
            }

            FileEx imageFile = FileNameMan.getAutoSaveBitmapFile(getContext(), item.file, item.romType);
            // Items whose sub-info is already filled are drawn at once. Otherwise the row shows
            // placeholders and a background task fills it in.
            if (item.isSubInfoFilled()) {
                updateSubInfo(convertView, item, imageFile);
            } else {
                setEmptySubInfo(convertView, imageFile);
                RomInfoUpdateTask task = new RomInfoUpdateTask(
                    RomListFragment.this.getContext(), this, convertView, item, imageFile);
                task.execute();
                // The task is stored on the row, so the next getView for this recycled view can
                // cancel it.
                convertView.setTag(task);
            }
            return convertView;
        }

        public Object[] getSections() {
            return mRomInfo.getIndexer().getSections();
        }

        public int getPositionForSection(int section) {
            return mRomInfo.getIndexer().getPositionForSection(section);
        }

        public int getSectionForPosition(int position) {
            return mRomInfo.getIndexer().getSectionForPosition(position);
        }

        /**
         * Draws the placeholder state. It shows a cached thumbnail if one exists but never starts
         * a load, because RomInfoUpdateTask reads the bitmap itself.
         */
        public void setEmptySubInfo(View convertView, FileEx imageFile) {

            TextView text = convertView.findViewById(R.id.romlist_item_text_subinfo);
            if (text != null) {
                // A lone line break makes the placeholder span two lines of text.
                text.setText("\n");
            }

            TextView recently = convertView.findViewById(R.id.romlist_item_text_not_played);
            if (recently != null) {
                recently.setText("");
            }

            ImageView image = convertView.findViewById(R.id.romlist_item_image);
            Bitmap b = mBitmapCache.getCachedBitmap(imageFile);
            if (b == null) {
                image.setImageBitmap(mBitmapCache.getBlankBitmap());
            } else {
                image.setImageBitmap(b);
            }
        }

        /**
         * Called both from getView and from RomInfoUpdateTask.onPostExecute, which can run after
         * the fragment has lost its context.
         */
        public void updateSubInfo(View convertView, RomInfo.Item item, FileEx imageFile) {
            if (item == null) return;
            Context context = RomListFragment.this.getContext();
            if (context == null) return;

            TextView text = convertView.findViewById(R.id.romlist_item_text_subinfo);
            if (text != null) {
                text.setVisibility(View.VISIBLE);
                // The format string takes the last-played text, the console name and the formatted
                // file size, in that order.
                String s = String.format(context.getString(R.string.format_romlist_sub_info),
                    mFormatter.formatLastPlayed(item.lastPlayedDay, item.lastPlayed),
                    mFormatter.getRomTypeString(context, item.romType),
                    mFormatter.formatFileSize(item.size));
                text.setText(s);
            }

            TextView recently = convertView.findViewById(R.id.romlist_item_text_not_played);
            if (recently != null) {
                // The not-played label shows only when lastPlayed is 0, using the formatter's text
                // for that case.
                if (item.lastPlayed == 0) {
                    recently.setText(mFormatter.formatLastPlayed(item.lastPlayedDay, item.lastPlayed));
                    recently.setVisibility(View.VISIBLE);
                } else {
                    recently.setVisibility(View.INVISIBLE);
                }
            }

            ImageView image = convertView.findViewById(R.id.romlist_item_image);
            Bitmap b = mBitmapCache.getCachedBitmap(imageFile);
            // With no image file the row keeps the blank bitmap. On a cache miss the blank bitmap
            // shows while a BitmapLoadTask loads the real one.
            if (imageFile == null) {
                image.setImageBitmap(mBitmapCache.getBlankBitmap());
            } else if (b == null) {
                BitmapCache.BitmapLoadTask subTask = new BitmapCache.BitmapLoadTask(imageFile, image, mBitmapCache);
                subTask.execute();
                image.setImageBitmap(mBitmapCache.getBlankBitmap());
                // Tagging the image lets getView cancel this load if the row is recycled first.
                image.setTag(subTask);
            } else {
                image.setImageBitmap(b);
            }
        }
    }

    /**
     * Fills an item's sub-info and warms the thumbnail cache off the main thread. It then redraws
     * the row on the main thread through the adapter.
     */
    public class RomInfoUpdateTask extends AsyncTask<Void, Void, RomInfo.Item> {
        Context mContext;
        RomListFragment.RomListAdapter mAdapter;
        View mView;
        RomInfo.Item mItem;
        FileEx mImageFile;

        RomInfoUpdateTask(Context context, RomListFragment.RomListAdapter adapter, View view, RomInfo.Item item, FileEx imageFile) {
            super();
            mContext = context;
            mAdapter = adapter;
            mView = view;
            mItem = item;
            mImageFile = imageFile;
        }

        @Override
        protected RomInfo.Item doInBackground(Void... params) {
            // Fills the item passed in from getView, so isSubInfoFilled on that item reports the
            // result afterwards.
            mItem.fillSubInfo(mContext);
            // bitmap also requires disk read, so also cache it here.
            mBitmapCache.getBitmap(mImageFile);
            return mItem;
        }

        @Override
        protected void onPostExecute(RomInfo.Item item) {
            // Because doInBackground already called getBitmap, updateSubInfo can find the
            // thumbnail through getCachedBitmap instead of starting a second load.
            mAdapter.updateSubInfo(mView, item, mImageFile);
        }
    }

    /**
     * Picks the variant of the no-permission message. It is true only when storage is not
     * permitted, the SDK is TIRAMISU or later, and external storage is still in legacy mode.
     */
    private boolean isRequiredReinstall() {
        if (mStoragePermitted) return false;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return false;
        } else if (! Environment.isExternalStorageLegacy()) {
            return false;
        }
        return true;
    }
    private void setGridColumnNum() {
        int w = mGridView.getWidth();
        int h = mGridView.getHeight();
        // Before the first measure or while hidden the width is unknown, so mGridColumns is left
        // as it was.
        if (w == 0 || h == 0) return;
        if (mGridView.getVisibility() != View.VISIBLE) return;

        float item_width = (mViewType == VIEW_TYPE_GRID_SMALL) ?
            GRID_ITEM_WIDTH_SMALL : GRID_ITEM_WIDTH_LARGE;
        // Example: a 1000 px wide grid at density 2 with small items gives 1000 / 256 = 3.906
        // columns.
        float columns = w / (item_width * mDensity);
        int intCol = (int)columns;
        // Rounds to the nearest whole column, and a fraction of exactly .5 rounds down. In the
        // example, 3.906 becomes 4, while 3.214 would stay 3.
        intCol += ((columns % 1) > .5) ? 1 : 0;
        // Only a changed count resets the grid, keeping the first visible item in view once the
        // column count changes.
        if (mGridColumns != intCol) {
            int pos = mGridView.getFirstVisiblePosition();
            mGridColumns = intCol;
            mGridView.setNumColumns(mGridColumns);
            mAdapter.notifyDataSetChanged();
            this.setSelection(pos);
        }
    }

    /**
     * Each console's color resource becomes a circle scaled by mDensity. getContext must not be
     * null here.
     */
    private void createTypedCircleBitmap() {
        mCircleBitmapNES = BitmapUtils.createCircleBitmap(
            getContext().getResources().getColor(R.color.nes_normal, null), mDensity);

        mCircleBitmapSFC = BitmapUtils.createCircleBitmap(
            getContext().getResources().getColor(R.color.sfc_normal, null), mDensity);

        mCircleBitmapGBC = BitmapUtils.createCircleBitmap(
            getContext().getResources().getColor(R.color.gbc_normal, null), mDensity);

        mCircleBitmapGBA = BitmapUtils.createCircleBitmap(
            getContext().getResources().getColor(R.color.gba_normal, null), mDensity);
    }
    private Bitmap getTypedCircleBitmap(int romType) {
        switch (romType) {
            case EmuEngine.ROM_TYPE_NES: return mCircleBitmapNES;
            case EmuEngine.ROM_TYPE_SFC: return mCircleBitmapSFC;
            case EmuEngine.ROM_TYPE_GBC: return mCircleBitmapGBC;
            case EmuEngine.ROM_TYPE_GBA: return mCircleBitmapGBA;
            // Any unknown rom type shows the NES circle.
            default: return mCircleBitmapNES;
        }
    }
}
