/*
 * Shows a list-picker dialog built from a title, a list of strings and an optional checked
 * position, passed through Bundle arguments that onCreate reads back. Once the view exists it is
 * sized relative to the screen and filled by an adapter that draws strings carrying the section
 * prefix as headers and the rest as selectable rows. A tap builds an ItemSelection with the dialog
 * tag, position and raw string, delivers it to the item listener if one is set or else posts it on
 * the EventBus, then dismisses the dialog. showWithActions instead pairs each label with a
 * runnable run on selection.
 */
package com.naver.glink.android.sdk.ui.parent.plugfragment;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.SdkUtils2;
import com.naver.glink.android.sdk.util.EventBus;
import com.naver.glink.android.sdk.model.BaseModel;

import java.util.ArrayList;
import java.util.List;

public class ItemsDialogFragmentView extends DialogFragmentView {
    public static final String TITLE_ARG_KEY = "com.naver.glink.ARG_TITLE";
    public static final String ITEMS_ARG_KEY = "com.naver.glink.ARG_ITEMS";
    public static final String CHECKED_INDEX_ARG_KEY = "com.naver.glink.ARG_CHECKED_INDEX";
    /**
     * Positions start at 0, so -1 leaves every row unactivated.
     */
    public static final int NO_INDEX = -1;
    public static final String CHANNELS_DIALOG_TAG_VALUE = "CHANNELS_DIALOG_TAG";
    public static final String ARTICLE_MORE_DIALOG_TAG_VALUE = "ARTICLE_MORE_DIALOG_TAG";
    public static final String PROFILE_DIALOG_TAG_VALUE = "PROFILE_DIALOG_TAG";
    // Items starting with this prefix are shown as section headers.
    private static final String SECTION_PREFIX = "section:";
    private String title;
    private List<String> items;
    private int checkedIndex;
    private OnItemSelectedListener itemClickListener;

    public ItemsDialogFragmentView(Context context) {
        super(context);
    }

    public static void show(Context context, String tag, String title, List<String> items) {
        showWithIndex(context, tag, title, items, NO_INDEX);
    }

    public static void showWithIndex(Context context, String tag, String title, List<String> items, int checkedIndex) {
        createInstance(context, title, items, checkedIndex).show(tag);
    }

    /**
     * Labels keep the order of actions, so a tapped position indexes straight back into actions; a
     * section label counts as a position too. A null runnable makes the tap only dismiss.
     */
    public static void showWithActions(Context context, String title, final List<Pair<String, Runnable>> actions, int checkedIndex) {
        List<String> labels = new ArrayList<>();
        for (Pair<String, Runnable> pair : actions) {
            labels.add(pair.first);
        }
        ItemsDialogFragmentView view = new ItemsDialogFragmentView(context);
        Bundle bundle = new Bundle();
        bundle.putString(TITLE_ARG_KEY, title);
        bundle.putStringArrayList(ITEMS_ARG_KEY, new ArrayList<>(labels));
        bundle.putInt(CHECKED_INDEX_ARG_KEY, checkedIndex);
        view.setArguments(bundle);
        view.setOnItemClickListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(ItemSelection selection) {
                Pair<String, Runnable> pair = actions.get(selection.position);
                if (pair.second != null) {
                    pair.second.run();
                }
            }
        });
        // The cast picks the String-tag overload of show, passing no tag.
        view.show((String) null);
    }

    /**
     * Items are copied into a new ArrayList since the bundle stores an ArrayList; a null items
     * list throws NullPointerException here.
     */
    private static ItemsDialogFragmentView createInstance(Context context, String title, List<String> items, int checkedIndex) {
        ItemsDialogFragmentView view = new ItemsDialogFragmentView(context);
        Bundle bundle = new Bundle();
        bundle.putString(TITLE_ARG_KEY, title);
        bundle.putStringArrayList(ITEMS_ARG_KEY, new ArrayList<>(items));
        bundle.putInt(CHECKED_INDEX_ARG_KEY, checkedIndex);
        view.setArguments(bundle);
        return view;
    }

    public static String toSectionKey(String sectionName) {
        return SECTION_PREFIX + sectionName;
    }

    /**
     * Strips the first occurrence of the prefix, for example section:Games becomes Games;
     * replaceFirst treats the prefix as a regular expression, which holds no special characters.
     */
    public static String fromSectionKey(String keyWithPrefix) {
        return keyWithPrefix.replaceFirst(SECTION_PREFIX, "");
    }

    /**
     * A null key throws NullPointerException.
     */
    public static boolean isSectionKey(String key) {
        return key.startsWith(SECTION_PREFIX);
    }

    @Override
    public View createView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.fragment_items_dialog, null, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, title, items and checkedIndex keep their defaults of null, null and
        // 0.
        if (getArguments() != null) {
            this.title = getArguments().getString(TITLE_ARG_KEY);
            this.items = getArguments().getStringArrayList(ITEMS_ARG_KEY);
            this.checkedIndex = getArguments().getInt(CHECKED_INDEX_ARG_KEY);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setCanceledOnTouchOutside(true, view);
        // Width is half the screen width on wide screens and 80 percent otherwise, so 1080 pixels
        // gives 540 or 864; height wraps content, and top and bottom margins are each 15 percent
        // of screen height, 288 for 1920. The cast expects the view to sit in a FrameLayout.
        Point point = SdkUtils2.getDisplayConfig().getScreenSize();
        FrameLayout.LayoutParams layoutParams = (android.widget.FrameLayout.LayoutParams) view.getLayoutParams();
        layoutParams.width = (int) (SdkUtils2.isWideScreen() ? ((double) point.x) * 0.5d : ((double) point.x) * 0.8d);
        layoutParams.height = -2;
        layoutParams.topMargin = (int) (((double) point.y) * 0.15d);
        layoutParams.bottomMargin = (int) (((double) point.y) * 0.15d);
        view.requestLayout();
        setupViews(view);
    }

    private void setupViews(View rootView) {
        // A null or empty title hides the whole title area (8 is View.GONE).
        if (TextUtils.isEmpty(this.title)) {
            rootView.findViewById(R.id.title_layout).setVisibility(8);
        } else {
            ((TextView) rootView.findViewById(R.id.title)).setText(this.title);
        }
        rootView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ItemsDialogFragmentView.this.dismiss();
            }
        });
        final ItemsAdapter adapter = new ItemsAdapter(getContext());
        // Section keys go into the adapter unchanged; the adapter decides per row how to draw
        // them.
        adapter.addAll(this.items);
        ListView listView = (ListView) rootView.findViewById(R.id.item_dialog_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The selection carries the raw string, so a tapped section still has its prefix.
                // With a listener set, nothing is posted to the EventBus; the dialog dismisses
                // either way.
                ItemSelection selection = new ItemSelection(ItemsDialogFragmentView.this.getTag(), i, adapter.getItem(i));
                if (ItemsDialogFragmentView.this.itemClickListener == null) {
                    EventBus.post(selection);
                } else {
                    ItemsDialogFragmentView.this.itemClickListener.onItemSelected(selection);
                }
                ItemsDialogFragmentView.this.dismiss();
            }
        });
    }

    public void setOnItemClickListener(OnItemSelectedListener listener) {
        this.itemClickListener = listener;
    }

    public static class ItemSelection extends BaseModel {
        public final String item;
        public final int position;
        public final String tag;

        ItemSelection(String tag, int position, String item) {
            this.tag = tag;
            this.position = position;
            this.item = item;
        }
    }

    interface OnItemSelectedListener {
        void onItemSelected(ItemSelection itemSelection);
    }

    /**
     * Type 0 is a section header and type 1 a normal row; reporting two view types lets the
     * ListView hand each row a recycled view of its own type.
     */
    private class ItemsAdapter extends ArrayAdapter<String> {
        private static final int TYPE_ITEM = 1;
        private static final int TYPE_SECTION = 0;

        ItemsAdapter(Context context) {
            // The 0 resource id is not used for drawing, because getView inflates its own layouts.
            super(context, 0);
        }

        public int getViewTypeCount() {
            return 2;
        }

        public int getItemViewType(int position) {
            return ItemsDialogFragmentView.isSectionKey(getItem(position)) ? 0 : 1;
        }

        @NonNull
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            return bindView(position, convertView, parent);
        }

        private View bindView(int position, View convertView, ViewGroup parent) {
            switch (getItemViewType(position)) {
                case 0:
                    if (convertView == null) {
                        convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_items_dialog_section, parent, false);
                    }
                    ((TextView) convertView.findViewById(R.id.title)).setText(ItemsDialogFragmentView.fromSectionKey(getItem(position)));
                    break;
                case 1:
                    if (convertView == null) {
                        convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_items_dialog_item, parent, false);
                        // The theme is applied only when a row is inflated; recycled rows keep
                        // what they already have.
                        SdkUtils2.theme().applyTo(convertView);
                    }
                    ((TextView) convertView.findViewById(R.id.name)).setText(getItem(position));
                    // checkedIndex counts section rows too, because it is compared with the
                    // adapter position.
                    convertView.setActivated(ItemsDialogFragmentView.this.checkedIndex == position);
                    // The divider is hidden above a section header.
                    boolean nextIsSection = position + 1 < getCount() && getItemViewType(position + 1) == 0;
                    // For items A, section:B, C, row A hides its divider, and C, being last, shows
                    // it.
                    convertView.findViewById(R.id.divider).setVisibility(nextIsSection ? 8 : 0);
                    break;
                default:
                    // Not reached for rows typed by getItemViewType, which yields only 0 or 1.
                    throw new IllegalStateException("지원하지 않는 view type 입니다.");
            }
            return convertView;
        }
    }
}
