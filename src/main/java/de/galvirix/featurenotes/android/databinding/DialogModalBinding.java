/*
 * Abstract binding type for the dialog_modal layout. It holds final references to the layout's
 * views and the three bindable variables appIcon, modalNote and featureNoteModel, and offers
 * static factories. The inflate overloads inflate R.layout.dialog_modal through
 * ViewDataBinding.inflateInternal, and bind attaches to a view that is already inflated. The
 * object returned is a concrete subclass such as DialogModalBindingImpl, chosen per resource
 * variant from the root view tag. In that subclass, each setter stores its value and schedules a
 * rebind, while the getters here only return the stored field.
 */
package de.galvirix.featurenotes.android.databinding;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import de.galvirix.featurenotes.android.R;
import de.galvirix.featurenotes.android.note.data.FeatureNoteModel;
import de.galvirix.featurenotes.android.note.views.dialog.ModalNote;

public abstract class DialogModalBinding extends ViewDataBinding {
  @NonNull
  public final Button btnUpdate;

  @NonNull
  public final ImageView ivAppIcon;

  @NonNull
  public final FrameLayout layoutBase;

  @NonNull
  public final ConstraintLayout layoutButtons;

  @NonNull
  public final LinearLayout layoutFeatures;

  @NonNull
  public final ConstraintLayout layoutHeader;

  @NonNull
  public final ConstraintLayout layoutRoot;

  @NonNull
  public final FrameLayout layoutRootDialog;

  @NonNull
  public final LinearLayout layoutText;

  @NonNull
  public final ScrollView svBase;

  @NonNull
  public final TextView tvAppVersion;

  @NonNull
  public final TextView tvDialogTitle;

  @NonNull
  public final TextView tvDismiss;

  /**
   * Written by the subclass setters; reading them through the getters below never triggers a
   * rebind.
   */
  @Bindable
  protected Drawable mAppIcon;

  @Bindable
  protected ModalNote mModalNote;

  @Bindable
  protected FeatureNoteModel mFeatureNoteModel;

  /**
   * _localFieldCount is the number of observable fields the binding listens to;
   * DialogModalBindingImpl passes 0 because it observes none.
   */
  protected DialogModalBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button btnUpdate, ImageView ivAppIcon, FrameLayout layoutBase, ConstraintLayout layoutButtons,
      LinearLayout layoutFeatures, ConstraintLayout layoutHeader, ConstraintLayout layoutRoot,
      FrameLayout layoutRootDialog, LinearLayout layoutText, ScrollView svBase, TextView tvAppVersion,
      TextView tvDialogTitle, TextView tvDismiss) {
    super(_bindingComponent, _root, _localFieldCount);
    this.btnUpdate = btnUpdate;
    this.ivAppIcon = ivAppIcon;
    this.layoutBase = layoutBase;
    this.layoutButtons = layoutButtons;
    this.layoutFeatures = layoutFeatures;
    this.layoutHeader = layoutHeader;
    this.layoutRoot = layoutRoot;
    this.layoutRootDialog = layoutRootDialog;
    this.layoutText = layoutText;
    this.svBase = svBase;
    this.tvAppVersion = tvAppVersion;
    this.tvDialogTitle = tvDialogTitle;
    this.tvDismiss = tvDismiss;
  }

  /**
   * The implementation must mark the variable dirty and request a rebind, or the icon will not
   * reach ivAppIcon.
   */
  public abstract void setAppIcon(@Nullable Drawable appIcon);

  @Nullable
  public Drawable getAppIcon() {
    return mAppIcon;
  }

  public abstract void setModalNote(@Nullable ModalNote modalNote);

  @Nullable
  public ModalNote getModalNote() {
    return mModalNote;
  }

  public abstract void setFeatureNoteModel(@Nullable FeatureNoteModel featureNoteModel);

  @Nullable
  public FeatureNoteModel getFeatureNoteModel() {
    return mFeatureNoteModel;
  }

  @NonNull
  public static DialogModalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the DataBindingUtil default component; the overload below takes an explicit one.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static DialogModalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // attachToRoot has LayoutInflater meaning: when true the inflated view is added to root, and
    // root also supplies the layout params.
    return ViewDataBinding.<DialogModalBinding>inflateInternal(inflater, R.layout.dialog_modal, root, attachToRoot, component);
  }

  @NonNull
  public static DialogModalBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static DialogModalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null root and false inflate a detached view without parent layout params.
    return ViewDataBinding.<DialogModalBinding>inflateInternal(inflater, R.layout.dialog_modal, null, false, component);
  }

  public static DialogModalBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static DialogModalBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast assumes view is a dialog_modal root; the lookup uses R.layout.dialog_modal, and the
    // mapper throws when the view has no tag.
    return (DialogModalBinding)bind(component, view, R.layout.dialog_modal);
  }
}
