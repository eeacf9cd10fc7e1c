/*
 * Drawer page that lists the leaves of one category from the shared MainActivity.categories data.
 * subCategoryId is an index into that category list and is kept through saved state. The title and
 * LeavesAdapter both read the entry at that index. Tapping a leaf writes the index and the leaf's
 * id into MainActivity's static fields, clears showFavorites, opens the issues screen and closes
 * the drawer. The back view returns the drawer to its first items.
 */
package ir.elnonor.pishkhan.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ir.elnonor.pishkhan.R;
import ir.elnonor.pishkhan.activity.MainActivity;
import ir.elnonor.pishkhan.service.model.Category;
import ir.elnonor.pishkhan.service.model.Leaves;

import java.util.List;

public class CategoryListFragment extends NavFragment {
    public static final String SUB_CATEGORY_ID = "SUB_CATEGORY_ID";

    private ListView listView;
    private TextView categoryTitle;
    private LeavesAdapter adapter;
    /**
     * Index into MainActivity.categories.categories, not a category id; the default 0 selects the
     * first entry.
     */
    private int subCategoryId = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null on first creation, so the index keeps its default of 0.
        if (savedInstanceState != null) {
            subCategoryId = savedInstanceState.getInt(SUB_CATEGORY_ID);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SUB_CATEGORY_ID, subCategoryId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.navigation_category_list_fragment, container, false);
        initViews(rootView);
        setOnclickListeners(rootView);
        return rootView;
    }

    private void initViews(View rootView) {
        listView = (ListView) rootView.findViewById(R.id.navigationCategoryFragment_list);
        categoryTitle = (TextView) rootView.findViewById(R.id.navigationCategoryFragment_title);

        // With no categories loaded, the title and adapter stay unset and the list shows nothing.
        if (MainActivity.categories != null && MainActivity.categories.categories.size() > 0) {
            categoryTitle.setText(MainActivity.categories.categories.get(subCategoryId).title);
            adapter = new LeavesAdapter(MainActivity.categories.categories, subCategoryId);
            listView.setAdapter(adapter);
        }
    }

    private void setOnclickListeners(View rootView) {
        rootView.findViewById(R.id.navigationCategoryFragment_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).showFirstDrawerItems();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Position indexes the leaves of the current entry, and the leaf's id, not its
                // position, becomes categoryId.
                if (MainActivity.categories.categories.size() > 0) {
                    showIssuesFragment(subCategoryId, MainActivity.categories.categories.get(subCategoryId).leaves.get(position).id);
                    ((MainActivity) getActivity()).closeDrawer();
                }
            }
        });
    }

    private void showIssuesFragment(int subCategoryId, int categoryId) {
        // The selection reaches the activity only through these static fields, so they are set
        // before showIssuesFragment is called.
        MainActivity.subCategoryId = subCategoryId;
        MainActivity.categoryId = categoryId;
        MainActivity.showFavorites = false;
        ((MainActivity) getActivity()).showIssuesFragment();
    }

    /**
     * Switches to another category index without rebuilding the view. It uses categoryTitle and
     * the adapter from initViews, so it needs onCreateView to have run with categories loaded and
     * an index inside the shared list.
     */
    public void setSubCategoryId(int subCategoryId) {
        this.subCategoryId = subCategoryId;
        categoryTitle.setText(MainActivity.categories.categories.get(subCategoryId).title);
        adapter.setSubCategoryId(subCategoryId);
        adapter.notifyDataSetChanged();
    }

    /**
     * Reads leaves directly from the list it was given, which is MainActivity's own list, so
     * changes there appear after notifyDataSetChanged.
     */
    private class LeavesAdapter extends BaseAdapter {

        private List<Category> categories;
        private int subCategoryId;

        private LeavesAdapter(List<Category> categories, int subCategoryId) {
            this.categories = categories;
            this.subCategoryId = subCategoryId;
        }

        @Override
        public int getCount() {
            return categories.get(subCategoryId).leaves.size();
        }

        @Override
        public Leaves getItem(int position) {
            return categories.get(subCategoryId).leaves.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are the leaves' own id values rather than positions.
            return getItem(position).id;
        }

        public void setSubCategoryId(int subCategoryId) {
            this.subCategoryId = subCategoryId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;
            // Rows are recycled: a new row is inflated only when convertView is null, and its
            // TextView is cached in a ViewHolder tag for reuse.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.navigation_category_list_item, null);
                holder = new ViewHolder();
                holder.categoryName = (TextView) convertView.findViewById(R.id.categoryListItem_title);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.categoryName.setText(getItem(position).title);
            return convertView;
        }

        class ViewHolder {
            TextView categoryName;
        }

    }

}
