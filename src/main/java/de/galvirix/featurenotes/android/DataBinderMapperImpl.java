/*
 * Maps layout resource ids and root view tags to the generated binding classes for the
 * dialog_modal and item_modal layouts, and maps bindable variable ids back to their names.
 * getDataBinder turns the resource id into a local constant through INTERNAL_LAYOUT_ID_LOOKUP,
 * then picks the class by the exact tag string on the root view, so the two dialog_modal resources
 * get different classes. getLayoutId goes the other way, from tag to resource id, and
 * collectDependencies adds the base adapters mapper.
 */
package de.galvirix.featurenotes.android;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import de.galvirix.featurenotes.android.databinding.DialogModalBindingImpl;
import de.galvirix.featurenotes.android.databinding.DialogModalBindingLandImpl;
import de.galvirix.featurenotes.android.databinding.ItemModalBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
    /**
     * Local constants start at 1 because SparseIntArray.get returns 0 for a missing key, so 0 can
     * only mean the layout is not one of these.
     */
    private static final int LAYOUT_DIALOGMODAL = 1;

    private static final int LAYOUT_ITEMMODAL = 2;

    /**
     * Capacity 2 matches the two puts below; the key is the R.layout id and the value is the local
     * constant.
     */
    private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(2);

    static {
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_modal, LAYOUT_DIALOGMODAL);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_modal, LAYOUT_ITEMMODAL);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // An unknown layoutId yields 0, skips the switch and ends in the null return, meaning this
        // mapper has no binding for it.
        int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
        if (localizedLayoutId > 0) {
            // The tag names the resource variant, for example layout/dialog_modal_0 or
            // layout-land/dialog_modal_0; without it the variants cannot be told apart, so a
            // missing tag throws.
            final Object tag = view.getTag();
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            switch (localizedLayoutId) {
                case  LAYOUT_DIALOGMODAL: {
                    if ("layout/dialog_modal_0".equals(tag)) {
                        return new DialogModalBindingImpl(component, view);
                    }
                    // The landscape resource shares the dialog_modal id but is bound by its own
                    // class.
                    if ("layout-land/dialog_modal_0".equals(tag)) {
                        return new DialogModalBindingLandImpl(component, view);
                    }
                    // A known layout with an unexpected tag throws instead of returning null.
                    throw new IllegalArgumentException("The tag for dialog_modal is invalid. Received: " + tag);
                }
                case  LAYOUT_ITEMMODAL: {
                    if ("layout/item_modal_0".equals(tag)) {
                        return new ItemModalBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for item_modal is invalid. Received: " + tag);
                }
            }
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views,
            int layoutId) {
        // Null or empty arrays return null before any lookup.
        if (views == null || views.length == 0) {
            return null;
        }
        int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
        if (localizedLayoutId > 0) {
            // Only the first view's tag is checked; after this check the method returns null for
            // every layout id.
            final Object tag = views[0].getTag();
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
        }
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        if (tag == null) {
            return 0;
        }
        // Both dialog_modal tags map to the same resource id; an unknown tag gives 0, the same as
        // a null tag.
        Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
        return tmpVal == null ? 0 : tmpVal;
    }

    @Override
    public String convertBrIdToString(int localId) {
        // Returns null for ids outside 0 to 5, because SparseArray.get gives null for a missing
        // key.
        String tmpVal = InnerBrLookup.sKeys.get(localId);
        return tmpVal;
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }

    private static class InnerBrLookup {
        /**
         * Keys mirror the BR constants, so id 2 gives "featureNoteModel".
         */
        static final SparseArray<String> sKeys = new SparseArray<String>(6);

        static {
            sKeys.put(0, "_all");
            sKeys.put(1, "appIcon");
            sKeys.put(2, "featureNoteModel");
            sKeys.put(3, "modalNote");
            sKeys.put(4, "note");
            sKeys.put(5, "textColor");
        }
    }

    private static class InnerLayoutIdLookup {
        /**
         * Three entries for two layouts, because dialog_modal has a portrait tag and a landscape
         * tag.
         */
        static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(3);

        static {
            sKeys.put("layout/dialog_modal_0", R.layout.dialog_modal);
            sKeys.put("layout-land/dialog_modal_0", R.layout.dialog_modal);
            sKeys.put("layout/item_modal_0", R.layout.item_modal);
        }
    }
}
