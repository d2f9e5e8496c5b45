/*
 * Concrete binding for the layout/dialog_modal_0 variant. It takes the views out of the inflated
 * tree, keeps a bitmask of which variables changed, and on each rebind pushes lockdown texts,
 * visibilities, the version line and the app icon into those views. Setters store a variable, set
 * its bit in mDirtyFlags and request a rebind; executeBindings then takes and clears the mask
 * under the object lock and derives further bits that decide which values to compute. The two
 * click listeners lead into _internalCallbackOnClick, which reads modalNote and featureNoteModel
 * at click time.
 */
package de.galvirix.featurenotes.android.databinding;

import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import de.galvirix.featurenotes.android.BR;
import de.galvirix.featurenotes.android.R;
import de.galvirix.featurenotes.android.note.data.FeatureNoteModel;
import de.galvirix.featurenotes.android.note.views.dialog.ModalNote;

public class DialogModalBindingImpl extends DialogModalBinding implements de.galvirix.featurenotes.android.generated.callback.OnClickListener.Listener {

    /**
     * There are no included layouts, so sIncludes stays null.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // These views have ids but no binding expressions, so they get slots 6 to 8; slots 0 to 5
        // are the tagged views (root, ivAppIcon, tvAppVersion, tvDialogTitle, btnUpdate,
        // tvDismiss), which gives the 9 passed to mapBindings.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.sv_base, 6);
        sViewsWithIds.put(R.id.layout_root, 7);
        sViewsWithIds.put(R.id.layout_features, 8);
    }
    /**
     * The number passed to each listener below is the sourceId that _internalCallbackOnClick
     * switches on: 1 for btnUpdate and 2 for tvDismiss.
     */
    private final android.view.View.OnClickListener mCallback2;
    private final android.view.View.OnClickListener mCallback1;

    public DialogModalBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the view tree once and fills a 9-slot array by the tag or id indices
        // described above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }
    private DialogModalBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Views absent from this variant (layoutBase, layoutButtons, layoutHeader, layoutText) are
        // passed as null, and the 0 means no observable fields.
        super(bindingComponent, root, 0
            , (android.widget.Button) bindings[4]
            , (android.widget.ImageView) bindings[1]
            , null
            , null
            , (android.widget.LinearLayout) bindings[8]
            , null
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[7]
            , (android.widget.FrameLayout) bindings[0]
            , null
            , (android.widget.ScrollView) bindings[6]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[5]
            );
        // The binding tags are cleared once the views have been mapped, so they stay out of the
        // way of other code that uses view tags.
        this.btnUpdate.setTag(null);
        this.ivAppIcon.setTag(null);
        this.layoutRootDialog.setTag(null);
        this.tvAppVersion.setTag(null);
        this.tvDialogTitle.setTag(null);
        this.tvDismiss.setTag(null);
        // Stores this binding on the root view, so it can be looked up from the view later.
        setRootTag(root);
        mCallback2 = new de.galvirix.featurenotes.android.generated.callback.OnClickListener(this, 2);
        mCallback1 = new de.galvirix.featurenotes.android.generated.callback.OnClickListener(this, 1);
        // Must come after the callbacks are created, because the 0x8 pass installs mCallback1 and
        // mCallback2.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs: 0x8 covers every field-driven block, since each tests a
                // mask that includes 0x8 (0xc or 0x9), so existing bits are not needed.
                mDirtyFlags = 0x8L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // The flags are non-zero from any setter or invalidateAll until executeBindings clears
            // them.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Returns false for ids this layout does not declare, such as BR.note or BR.textColor,
        // with no side effect.
        if (BR.appIcon == variableId) {
            setAppIcon((Drawable) variable);
        }
        else if (BR.modalNote == variableId) {
            setModalNote((ModalNote) variable);
        }
        else if (BR.featureNoteModel == variableId) {
            setFeatureNoteModel((FeatureNoteModel) variable);
        }
        else {
            // Tells the caller that this layout has no such variable.
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Bit 0x1 marks the icon; together with 0x8 it forms the 0x9 mask that alone drives ivAppIcon.
     */
    public void setAppIcon(@Nullable Drawable AppIcon) {
        this.mAppIcon = AppIcon;
        synchronized(this) {
            // The bit is set before requestRebind, so the scheduled executeBindings sees it.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.appIcon);
        super.requestRebind();
    }
    /**
     * Bit 0x2 is set, but executeBindings reads no mask that contains it; modalNote is used only
     * when a click is handled.
     */
    public void setModalNote(@Nullable ModalNote ModalNote) {
        this.mModalNote = ModalNote;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.modalNote);
        super.requestRebind();
    }
    /**
     * Bit 0x4 triggers all lockdown and version work, through the 0xc mask (0x4 | 0x8).
     */
    public void setFeatureNoteModel(@Nullable FeatureNoteModel FeatureNoteModel) {
        this.mFeatureNoteModel = FeatureNoteModel;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.featureNoteModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // With no observable fields there is nothing to react to, so the answer is always false.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // The mask is copied and reset under the lock, so a setter called during this pass
            // sets a fresh bit and schedules another pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        android.graphics.drawable.Drawable appIcon = mAppIcon;
        de.galvirix.featurenotes.android.note.data.FeatureNoteModel featureNoteModel = mFeatureNoteModel;
        java.lang.String featureNoteModelVersion = null;
        de.galvirix.featurenotes.android.note.data.Lockdown featureNoteModelLockdown = null;
        boolean featureNoteModelLockdownActive = false;
        boolean featureNoteModelLockdownInactive = false;
        java.lang.String featureNoteModelLockdownType = null;
        java.lang.String featureNoteModelLockdownActionTitle = null;
        java.lang.String featureNoteModelLockdownLatestVersion = null;
        java.lang.String featureNoteModelLockdownDismissTitle = null;
        java.lang.String featureNoteModelLockdownTitle = null;
        boolean actionTitleEmpty = false;
        boolean titleEmpty = false;
        boolean dismissTitleEmpty = false;
        boolean typeEqualsHard = false;
        boolean dismissHidden = false;
        int actionTitleVisibility = 0;
        int titleVisibility = 0;
        int dismissVisibility = 0;
        java.lang.String latestVersionText = null;
        java.lang.String versionText = null;
        java.lang.String stringValueOfTvAppVersi = null;

        // A null featureNoteModel or lockdown leaves active false and all lockdown strings null,
        // which is handled later as an inactive lockdown.
        if ((dirtyFlags & 0xcL) != 0) {
                if (featureNoteModel != null) {
                    // read featureNoteModel.lockdown
                    featureNoteModelLockdown = featureNoteModel.getLockdown();
                }


                if (featureNoteModelLockdown != null) {
                    // read featureNoteModel.lockdown.dismissTitle
                    featureNoteModelLockdownDismissTitle = featureNoteModelLockdown.getDismissTitle();
                    // read featureNoteModel.lockdown.title
                    featureNoteModelLockdownTitle = featureNoteModelLockdown.getTitle();
                    // read featureNoteModel.lockdown.active
                    featureNoteModelLockdownActive = featureNoteModelLockdown.getActive();
                    // read featureNoteModel.lockdown.actionTitle
                    featureNoteModelLockdownActionTitle = featureNoteModelLockdown.getActionTitle();
                }
            // 0x200 selects the latestVersion text and 0x100 selects the plain version text; only
            // one of the two string blocks below runs.
            if((dirtyFlags & 0xcL) != 0) {
                if(featureNoteModelLockdownActive) {
                        dirtyFlags |= 0x200L;
                }
                else {
                        dirtyFlags |= 0x100L;
                }
            }


                // read !featureNoteModel.lockdown.active
                featureNoteModelLockdownInactive = !featureNoteModelLockdownActive;
            // When the lockdown is inactive the empty checks are skipped, since the 0x10, 0x400
            // and 0x4000 bits are not set and the flags are forced to true further down.
            if((dirtyFlags & 0xcL) != 0) {
                if(featureNoteModelLockdownInactive) {
                        dirtyFlags |= 0x20L;
                        dirtyFlags |= 0x800L;
                        dirtyFlags |= 0x8000L;
                }
                else {
                        dirtyFlags |= 0x10L;
                        dirtyFlags |= 0x400L;
                        dirtyFlags |= 0x4000L;
                }
            }
        }
        // TextUtils.isEmpty treats null and "" alike, so a missing actionTitle hides the button.
        if ((dirtyFlags & 0x4000L) != 0) {
                // read TextUtils.isEmpty(featureNoteModel.lockdown.actionTitle)
                actionTitleEmpty = android.text.TextUtils.isEmpty(featureNoteModelLockdownActionTitle);
        }
        // With an active lockdown, the version line is the dialog_version string followed by
        // lockdown.latestVersion.
        if ((dirtyFlags & 0x200L) != 0) {
                if (featureNoteModelLockdown != null) {
                    // read featureNoteModel.lockdown.latestVersion
                    featureNoteModelLockdownLatestVersion = featureNoteModelLockdown.getLatestVersion();
                }


                // read @string/dialog_version + featureNoteModel.lockdown.latestVersion
                latestVersionText = tvAppVersion.getResources().getString(R.string.dialog_version) + featureNoteModelLockdownLatestVersion;
        }
        // With an inactive or missing lockdown, the version line uses featureNoteModel.version
        // instead.
        if ((dirtyFlags & 0x100L) != 0) {
                if (featureNoteModel != null) {
                    // read featureNoteModel.version
                    featureNoteModelVersion = featureNoteModel.getVersion();
                }

                // read @string/dialog_version + featureNoteModel.version
                versionText = tvAppVersion.getResources().getString(R.string.dialog_version) + featureNoteModelVersion;
        }
        if ((dirtyFlags & 0x10L) != 0) {
                // read TextUtils.isEmpty(featureNoteModel.lockdown.title)
                titleEmpty = android.text.TextUtils.isEmpty(featureNoteModelLockdownTitle);
        }
        if ((dirtyFlags & 0x400L) != 0) {
                // read TextUtils.isEmpty(featureNoteModel.lockdown.dismissTitle)
                dismissTitleEmpty = android.text.TextUtils.isEmpty(featureNoteModelLockdownDismissTitle);
        }
        // For example, with active false all three flags become true, so btnUpdate, tvDialogTitle
        // and tvDismiss all end up GONE.
        if ((dirtyFlags & 0xcL) != 0) {
            // an inactive lockdown hides title, dismiss and action
            if (featureNoteModelLockdownInactive) {
                titleEmpty = true;
            }
            if (featureNoteModelLockdownInactive) {
                dismissTitleEmpty = true;
            }
            if (featureNoteModelLockdownInactive) {
                actionTitleEmpty = true;
            }
            // Picks the string built by whichever of the 0x200 or 0x100 blocks ran.
            stringValueOfTvAppVersi = ((featureNoteModelLockdownActive) ? (latestVersionText) : (versionText));
            if((dirtyFlags & 0xcL) != 0) {
                if(titleEmpty) {
                        dirtyFlags |= 0x80L;
                }
                else {
                        dirtyFlags |= 0x40L;
                }
            }
            if((dirtyFlags & 0xcL) != 0) {
                if(dismissTitleEmpty) {
                        dirtyFlags |= 0x80000L;
                }
                else {
                        dirtyFlags |= 0x40000L;
                }
            }
            if((dirtyFlags & 0xcL) != 0) {
                if(actionTitleEmpty) {
                        dirtyFlags |= 0x20000L;
                }
                else {
                        dirtyFlags |= 0x10000L;
                }
            }

            // GONE is used rather than INVISIBLE, so hidden views take no space in the layout.
            titleVisibility = ((titleEmpty) ? (View.GONE) : (View.VISIBLE));
            actionTitleVisibility = ((actionTitleEmpty) ? (View.GONE) : (View.VISIBLE));
        }
        // The type is read only when dismissTitle is non-empty (bit 0x40000); otherwise the
        // dismiss view is hidden whatever the type.
        if ((dirtyFlags & 0x40000L) != 0) {
                if (featureNoteModelLockdown != null) {
                    // read featureNoteModel.lockdown.type
                    featureNoteModelLockdownType = featureNoteModelLockdown.getType();
                }


                if (featureNoteModelLockdownType != null) {
                    // read featureNoteModel.lockdown.type.equals("hard")
                    typeEqualsHard = featureNoteModelLockdownType.equals("hard");
                }
        }
        // Example: an active lockdown with dismissTitle "Later" and type "hard" gives
        // typeEqualsHard true, so dismissHidden is true and tvDismiss is GONE; with any other type
        // it stays VISIBLE.
        if ((dirtyFlags & 0xcL) != 0) {
            // a hard lockdown cannot be dismissed
            dismissHidden = ((dismissTitleEmpty) ? (true) : (typeEqualsHard));
            if((dirtyFlags & 0xcL) != 0) {
                if(dismissHidden) {
                        dirtyFlags |= 0x2000L;
                }
                else {
                        dirtyFlags |= 0x1000L;
                }
            }

            dismissVisibility = ((dismissHidden) ? (View.GONE) : (View.VISIBLE));
        }

        // Only a full invalidation (0x8) installs the listeners, since they do not depend on any
        // variable.
        if ((dirtyFlags & 0x8L) != 0) {

            this.btnUpdate.setOnClickListener(mCallback1);
            this.tvDismiss.setOnClickListener(mCallback2);
        }
        // The texts are set even on views that are about to be hidden, so their content stays
        // current if they become visible again.
        if ((dirtyFlags & 0xcL) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.btnUpdate, featureNoteModelLockdownActionTitle);
            this.btnUpdate.setVisibility(actionTitleVisibility);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.tvAppVersion, stringValueOfTvAppVersi);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.tvDialogTitle, featureNoteModelLockdownTitle);
            this.tvDialogTitle.setVisibility(titleVisibility);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.tvDismiss, featureNoteModelLockdownDismissTitle);
            this.tvDismiss.setVisibility(dismissVisibility);
        }
        // Runs when appIcon changes (0x1) or on a full invalidation (0x8); the other variables do
        // not touch the icon.
        if ((dirtyFlags & 0x9L) != 0) {

            androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.ivAppIcon, appIcon);
        }
    }

    /**
     * The fields are copied to locals first, so a setter running at the same time cannot switch a
     * value between its null check and its use.
     */
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        // modalNote
        de.galvirix.featurenotes.android.note.views.dialog.ModalNote modalNote = mModalNote;
        // featureNoteModel
        de.galvirix.featurenotes.android.note.data.FeatureNoteModel featureNoteModel = mFeatureNoteModel;
        // modalNote != null
        boolean modalNoteJavaLangObjectNull = false;
        // modalNote != null
        boolean modalNoteJavaLangObjectNull1 = false;
        // featureNoteModel.lockdown != null
        boolean featureNoteModelLockdownJavaLangObjectNull = false;
        // featureNoteModel.lockdown
        de.galvirix.featurenotes.android.note.data.Lockdown featureNoteModelLockdown = null;



        // Any sourceId other than 1 or 2 does nothing.
        switch(sourceId) {
            // Dismiss needs only modalNote; a null modalNote makes the click do nothing.
            case 2: {
                // modalNote != null
                modalNoteJavaLangObjectNull = (modalNote) != (null);
                if (modalNoteJavaLangObjectNull) {
                    // modalNote.onDismissClick();
                    modalNote.onDismissClick();
                }
                break;
            }
            // The action click needs modalNote, featureNoteModel and its lockdown all non-null; if
            // any is null the click is ignored.
            case 1: {
                // modalNote != null
                modalNoteJavaLangObjectNull1 = (modalNote) != (null);
                // (modalNote != null) && (featureNoteModel != null)
                modalNoteJavaLangObjectNull1 = modalNoteJavaLangObjectNull1 && (featureNoteModel != null);
                if (modalNoteJavaLangObjectNull1) {
                    // featureNoteModel.lockdown
                    featureNoteModelLockdown = featureNoteModel.getLockdown();
                    // featureNoteModel.lockdown != null
                    featureNoteModelLockdownJavaLangObjectNull = (featureNoteModelLockdown) != (null);
                    // actionUrl is passed as returned by the lockdown, which may be null; it is
                    // read at click time, not at bind time.
                    if (featureNoteModelLockdownJavaLangObjectNull) {
                        // modalNote.onActionClick(featureNoteModel.lockdown.actionUrl)
                        modalNote.onActionClick(featureNoteModelLockdown.getActionUrl());
                    }
                }
                break;
            }
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
