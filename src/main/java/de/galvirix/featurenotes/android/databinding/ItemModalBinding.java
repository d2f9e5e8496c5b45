/*
 * Declares the view fields and the bindable note and text color for the item_modal layout, plus
 * static inflate and bind entry points that return a binding for that layout. Subclasses implement
 * the abstract setters; they store into mNote and mTextColor and schedule a rebind, while the
 * getters only read those fields. The non-deprecated inflate and bind overloads forward to the
 * deprecated ones with DataBindingUtil's default component.
 */
package de.galvirix.featurenotes.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import de.galvirix.featurenotes.android.R;
import de.galvirix.featurenotes.android.note.data.Note;

public abstract class ItemModalBinding extends ViewDataBinding {
  @NonNull
  public final ImageView ivFeatureIcon;

  @NonNull
  public final ConstraintLayout layoutRootItem;

  @NonNull
  public final LinearLayout layoutText;

  @NonNull
  public final TextView tvContent;

  @NonNull
  public final TextView tvItemTitle;

  @NonNull
  public final TextView tvSubtitle;

  @Bindable
  protected Note mNote;

  @Bindable
  protected String mTextColor;

  /**
   * The view references are final and fixed for the life of the binding. _localFieldCount is
   * handed to the base class as the number of observed local fields.
   */
  protected ItemModalBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView ivFeatureIcon, ConstraintLayout layoutRootItem, LinearLayout layoutText,
      TextView tvContent, TextView tvItemTitle, TextView tvSubtitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.ivFeatureIcon = ivFeatureIcon;
    this.layoutRootItem = layoutRootItem;
    this.layoutText = layoutText;
    this.tvContent = tvContent;
    this.tvItemTitle = tvItemTitle;
    this.tvSubtitle = tvSubtitle;
  }

  public abstract void setNote(@Nullable Note note);

  @Nullable
  public Note getNote() {
    return mNote;
  }

  public abstract void setTextColor(@Nullable String textColor);

  @Nullable
  public String getTextColor() {
    return mTextColor;
  }

  /**
   * attachToRoot decides whether the inflated view is added to root; even with false, root
   * supplies layout parameters.
   */
  @NonNull
  public static ItemModalBinding inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup root,
      boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemModalBinding inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ItemModalBinding>inflateInternal(inflater, R.layout.item_modal, root, attachToRoot, component);
  }

  /**
   * Inflates with no parent and no attachment, so the caller must add the view to a hierarchy
   * itself.
   */
  @NonNull
  public static ItemModalBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemModalBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    return ViewDataBinding.<ItemModalBinding>inflateInternal(inflater, R.layout.item_modal, null, false, component);
  }

  public static ItemModalBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Binds an already inflated item_modal view hierarchy instead of inflating a new one.
   */
  @Deprecated
  public static ItemModalBinding bind(@NonNull View view, @Nullable Object component) {
    return (ItemModalBinding)bind(component, view, R.layout.item_modal);
  }
}
