/*
 * Binds a FeatureNoteModel, an app icon and a ModalNote handler to a dialog layout. The model
 * supplies the lockdown title, the action button, the dismiss text and a version line, and clicks
 * are routed back to the handler. Each setter stores its value, sets a bit in mDirtyFlags and
 * requests a rebind. executeBindings later takes and clears those bits under the object's lock and
 * writes only the affected values into the views. Click listeners are attached on a full
 * invalidation and read the current model and handler when a click arrives, so replacing either
 * needs no new listeners.
 */
package de.galvirix.featurenotes.android.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.galvirix.featurenotes.android.BR;
import de.galvirix.featurenotes.android.R;

/**
 * Implements the callback Listener so that both click listeners funnel into
 * _internalCallbackOnClick, each tagged with the source id it was created with.
 */
public class DialogModalBindingLandImpl extends DialogModalBinding implements de.galvirix.featurenotes.android.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Views that have an id but no binding expression get fixed slots 6 to 11 of the bindings
        // array. Slots 0 to 5 hold the six views the constructor binds and clears tags on.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.sv_base, 6);
        sViewsWithIds.put(R.id.layout_root, 7);
        sViewsWithIds.put(R.id.layout_header, 8);
        sViewsWithIds.put(R.id.layout_text, 9);
        sViewsWithIds.put(R.id.layout_features, 10);
        sViewsWithIds.put(R.id.layout_buttons, 11);
    }
    /**
     * Starts with every bit set, and the constructor's invalidateAll narrows it to 0x8. The bits
     * are 0x1 app icon, 0x2 handler, 0x4 model and 0x8 full rebind; higher bits are only set on a
     * local copy in executeBindings to record which branch of a condition was taken.
     */
    private long mDirtyFlags = 0xffffffffffffffffL;
    /**
     * Created with source id 2 and attached to tvDismiss; it ends in ModalNote.onDismissClick.
     */
    @Nullable
    private final android.view.View.OnClickListener mCallback4;
    /**
     * Created with source id 1 and attached to btnUpdate; it ends in ModalNote.onActionClick with
     * the lockdown's action URL.
     */
    @Nullable
    private final android.view.View.OnClickListener mCallback3;

    public DialogModalBindingLandImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Resolves 12 view slots from the root: the six expression views plus the six id-only
        // views listed in sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds));
    }
    private DialogModalBindingLandImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The leading 0 is the count of observed local fields, which fits onFieldChange never
        // reporting a change.
        super(bindingComponent, root, 0
            , (android.widget.Button) bindings[4]
            , (android.widget.ImageView) bindings[1]
            , (android.widget.FrameLayout) bindings[0]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[11]
            , (android.widget.LinearLayout) bindings[10]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[8]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[7]
            , null
            , (android.widget.LinearLayout) bindings[9]
            , (android.widget.ScrollView) bindings[6]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[5]
            );
        this.btnUpdate.setTag(null);
        this.ivAppIcon.setTag(null);
        this.layoutBase.setTag(null);
        this.tvAppVersion.setTag(null);
        this.tvDialogTitle.setTag(null);
        this.tvDismiss.setTag(null);
        setRootTag(root);
        // listeners
        mCallback4 = new de.galvirix.featurenotes.android.generated.callback.OnClickListener(this, 2);
        mCallback3 = new de.galvirix.featurenotes.android.generated.callback.OnClickListener(this, 1);
        // Schedules the first full bind, which fills every view and attaches the two click
        // listeners.
        invalidateAll();
    }

    /**
     * Replaces the pending bits with 0x8 rather than adding to them. Every view-writing test in
     * executeBindings (masks 0xc, 0x8, 0x9) includes 0x8, so a full rebind still refreshes all
     * views.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x8L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.appIcon == variableId) {
            setAppIcon((android.graphics.drawable.Drawable) variable);
        }
        else if (BR.modalNote == variableId) {
            setModalNote((de.galvirix.featurenotes.android.note.views.dialog.ModalNote) variable);
        }
        else if (BR.featureNoteModel == variableId) {
            setFeatureNoteModel((de.galvirix.featurenotes.android.note.data.FeatureNoteModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setAppIcon(@Nullable android.graphics.drawable.Drawable AppIcon) {
        this.mAppIcon = AppIcon;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.appIcon);
        super.requestRebind();
    }
    @Override
    public void setModalNote(@Nullable de.galvirix.featurenotes.android.note.views.dialog.ModalNote ModalNote) {
        this.mModalNote = ModalNote;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.modalNote);
        super.requestRebind();
    }
    @Override
    public void setFeatureNoteModel(@Nullable de.galvirix.featurenotes.android.note.data.FeatureNoteModel FeatureNoteModel) {
        this.mFeatureNoteModel = FeatureNoteModel;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.featureNoteModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Snapshots and clears the pending bits under the lock, so a setter that runs meanwhile
        // marks work for the next pass instead of losing it.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String featureNoteModelVersionStringDialogVersionFeatureNoteModelLockdownLatestVersion = null;
        int featureNoteModelLockdownActionTitleEmptyBtnUpdateVisible = 0;
        android.graphics.drawable.Drawable appIcon = mAppIcon;
        java.lang.String featureNoteModelLockdownTitle = null;
        boolean featureNoteModelLockdownActiveBoolean = false;
        int tvDialogTitleAndroidVisibilityGone = 0;
        java.lang.String featureNoteModelLockdownActionTitle = null;
        boolean featureNoteModelLockdownType = false;
        java.lang.String featureNoteModelLockdownType1 = null;
        de.galvirix.featurenotes.android.note.data.Lockdown featureNoteModelLockdown = null;
        java.lang.String featureNoteModelLockdownDismissTitle = null;
        int tvDismissAndroidVisibilityGone = 0;
        java.lang.String featureNoteModelLockdownLatestVersion = null;
        java.lang.String stringDialogVersionFeatureNoteModelVersion = null;
        de.galvirix.featurenotes.android.note.data.FeatureNoteModel featureNoteModel = mFeatureNoteModel;
        de.galvirix.featurenotes.android.note.views.dialog.ModalNote modalNote = mModalNote;
        java.lang.String featureNoteModelVersion = null;
        boolean featureNoteModelLockdownDismissTitleEmpty = false;
        boolean featureNoteModelLockdownTitleEmpty = false;
        boolean featureNoteModelLockdownActionTitleEmpty = false;

        // Recomputed when the model changed or on a full rebind. With a null model or a null
        // lockdown, every title stays null, active stays false, and the title, action and dismiss
        // views end up GONE.
        if ((dirtyFlags & 0xcL) != 0) {


                if (featureNoteModel != null) {
                    // read featureNoteModel.lockdown
                    featureNoteModelLockdown = featureNoteModel.getLockdown();
                }


                if (featureNoteModelLockdown != null) {
                    // read featureNoteModel.lockdown.dismissTitle
                    featureNoteModelLockdownDismissTitle = featureNoteModelLockdown.getDismissTitle();
                    // read featureNoteModel.lockdown.active
                    featureNoteModelLockdownActiveBoolean = featureNoteModelLockdown.getActive();
                    // read featureNoteModel.lockdown.title
                    featureNoteModelLockdownTitle = featureNoteModelLockdown.getTitle();
                    // read featureNoteModel.lockdown.actionTitle
                    featureNoteModelLockdownActionTitle = featureNoteModelLockdown.getActionTitle();
                }
            // Records which version source is needed: 0x2000 for an active lockdown, 0x1000
            // otherwise. Only the matching branch below is evaluated.
            if((dirtyFlags & 0xcL) != 0) {
                if(featureNoteModelLockdownActiveBoolean) {
                        dirtyFlags |= 0x2000L;
                }
                else {
                        dirtyFlags |= 0x1000L;
                }
            }


                // read TextUtils.isEmpty(featureNoteModel.lockdown.dismissTitle)
                featureNoteModelLockdownDismissTitleEmpty = android.text.TextUtils.isEmpty(featureNoteModelLockdownDismissTitle);
                // read TextUtils.isEmpty(featureNoteModel.lockdown.title)
                featureNoteModelLockdownTitleEmpty = android.text.TextUtils.isEmpty(featureNoteModelLockdownTitle);
                // read TextUtils.isEmpty(featureNoteModel.lockdown.actionTitle)
                featureNoteModelLockdownActionTitleEmpty = android.text.TextUtils.isEmpty(featureNoteModelLockdownActionTitle);
            // 0x10 marks a non-empty dismiss title, and only then is the lockdown type read below;
            // an empty title hides the dismiss view regardless of type.
            if((dirtyFlags & 0xcL) != 0) {
                if(featureNoteModelLockdownDismissTitleEmpty) {
                        dirtyFlags |= 0x20L;
                }
                else {
                        dirtyFlags |= 0x10L;
                }
            }
            if((dirtyFlags & 0xcL) != 0) {
                if(featureNoteModelLockdownTitleEmpty) {
                        dirtyFlags |= 0x200L;
                }
                else {
                        dirtyFlags |= 0x100L;
                }
            }
            if((dirtyFlags & 0xcL) != 0) {
                if(featureNoteModelLockdownActionTitleEmpty) {
                        dirtyFlags |= 0x80L;
                }
                else {
                        dirtyFlags |= 0x40L;
                }
            }


                // read TextUtils.isEmpty(featureNoteModel.lockdown.title) ? View.GONE : View.VISIBLE
                tvDialogTitleAndroidVisibilityGone = featureNoteModelLockdownTitleEmpty ? android.view.View.GONE : android.view.View.VISIBLE;
                // read TextUtils.isEmpty(featureNoteModel.lockdown.actionTitle) ? View.GONE : View.VISIBLE
                featureNoteModelLockdownActionTitleEmptyBtnUpdateVisible = featureNoteModelLockdownActionTitleEmpty ? android.view.View.GONE : android.view.View.VISIBLE;

        }
        // Reads the type only for a non-empty dismiss title. A null type leaves the flag false, so
        // the dismiss view stays visible.
        if((dirtyFlags & 0x10L) != 0) {

                if (featureNoteModelLockdown != null) {
                    // read featureNoteModel.lockdown.type
                    featureNoteModelLockdownType1 = featureNoteModelLockdown.getType();
                }


                if (featureNoteModelLockdownType1 != null) {
                    // read featureNoteModel.lockdown.type.equals("hard")
                    featureNoteModelLockdownType = featureNoteModelLockdownType1.equals("hard");
                }
        }
        // Active lockdown: the version text is the dialog_version string followed by
        // latestVersion. For example, a resource text R and latestVersion "2.1" give R followed by
        // "2.1", and a null latestVersion is appended as the letters null by Java string
        // concatenation.
        if((dirtyFlags & 0x2000L) != 0) {


            if (featureNoteModelLockdown != null) {
                // read featureNoteModel.lockdown.latestVersion
                featureNoteModelLockdownLatestVersion = featureNoteModelLockdown.getLatestVersion();
            }


            // read @string/dialog_version
            stringDialogVersionFeatureNoteModelVersion = tvAppVersion.getResources().getString(R.string.dialog_version);


            // read @string/dialog_version + featureNoteModel.lockdown.latestVersion
            featureNoteModelLockdownLatestVersion = stringDialogVersionFeatureNoteModelVersion + featureNoteModelLockdownLatestVersion;
        }
        // Inactive or missing lockdown: the same prefix is followed by the model's own version,
        // and a null model makes that suffix the text null.
        if((dirtyFlags & 0x1000L) != 0) {


            if (featureNoteModel != null) {
                // read featureNoteModel.version
                featureNoteModelVersion = featureNoteModel.getVersion();
            }


            // read @string/dialog_version
            stringDialogVersionFeatureNoteModelVersion = tvAppVersion.getResources().getString(R.string.dialog_version);


            // read @string/dialog_version + featureNoteModel.version
            stringDialogVersionFeatureNoteModelVersion = stringDialogVersionFeatureNoteModelVersion + featureNoteModelVersion;
        }
        // Folds both dismiss conditions into one flag: an empty dismiss title forces true,
        // otherwise the "hard" test above decides. It then picks the version text prepared by
        // whichever of the two branches above ran.
        if((dirtyFlags & 0xcL) != 0) {

                // read TextUtils.isEmpty(featureNoteModel.lockdown.dismissTitle) ? true : featureNoteModel.lockdown.type.equals("hard")
                featureNoteModelLockdownType = featureNoteModelLockdownDismissTitleEmpty ? true : featureNoteModelLockdownType;
                // read featureNoteModel.lockdown.active ? (@string/dialog_version + featureNoteModel.lockdown.latestVersion) : (@string/dialog_version + featureNoteModel.version)
                featureNoteModelVersionStringDialogVersionFeatureNoteModelLockdownLatestVersion = featureNoteModelLockdownActiveBoolean ? featureNoteModelLockdownLatestVersion : stringDialogVersionFeatureNoteModelVersion;
            if((dirtyFlags & 0xcL) != 0) {
                if(featureNoteModelLockdownType) {
                        dirtyFlags |= 0x800L;
                }
                else {
                        dirtyFlags |= 0x400L;
                }
            }


                // dismiss is hidden when it has no title or the lockdown is "hard"
                tvDismissAndroidVisibilityGone = featureNoteModelLockdownType ? android.view.View.GONE : android.view.View.VISIBLE;
        }
        // Listeners are set only on a full rebind. Later model or handler changes keep them, since
        // they read the fields at click time.
        if ((dirtyFlags & 0x8L) != 0) {

            this.btnUpdate.setOnClickListener(mCallback3);
            this.tvDismiss.setOnClickListener(mCallback4);
        }
        // Texts and visibilities that come from the model are written together whenever the model
        // changed or a full rebind runs.
        if ((dirtyFlags & 0xcL) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.btnUpdate, featureNoteModelLockdownActionTitle);
            this.btnUpdate.setVisibility(featureNoteModelLockdownActionTitleEmptyBtnUpdateVisible);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.tvAppVersion, featureNoteModelVersionStringDialogVersionFeatureNoteModelLockdownLatestVersion);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.tvDialogTitle, featureNoteModelLockdownTitle);
            this.tvDialogTitle.setVisibility(tvDialogTitleAndroidVisibilityGone);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.tvDismiss, featureNoteModelLockdownDismissTitle);
            this.tvDismiss.setVisibility(tvDismissAndroidVisibilityGone);
        }
        // Mask 0x9 covers an icon change or a full rebind.
        if ((dirtyFlags & 0x9L) != 0) {

            androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.ivAppIcon, appIcon);
        }
    }
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        switch(sourceId) {
            case 1: {
                // ModalNote onActionClick(featureNoteModel.lockdown.actionUrl);
                de.galvirix.featurenotes.android.note.data.FeatureNoteModel featureNoteModel = mFeatureNoteModel;
                de.galvirix.featurenotes.android.note.views.dialog.ModalNote modalNote = mModalNote;
                if (modalNote != null && featureNoteModel != null) {
                    de.galvirix.featurenotes.android.note.data.Lockdown featureNoteModelLockdown = featureNoteModel.getLockdown();
                    if (featureNoteModelLockdown != null) {
                        modalNote.onActionClick(featureNoteModelLockdown.getActionUrl());
                    }
                }
                break;
            }
            case 2: {
                // ModalNote onDismissClick();
                de.galvirix.featurenotes.android.note.views.dialog.ModalNote modalNote = mModalNote;
                if (modalNote != null) {
                    modalNote.onDismissClick();
                }
                break;
            }
        }
    }
}
