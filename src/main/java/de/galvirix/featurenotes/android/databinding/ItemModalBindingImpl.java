/*
 * Writes a Note's title, subtitle and content, plus a text color string, into the three text views
 * of the item layout. Setters mark bits in mDirtyFlags (0x1 note, 0x2 color, 0x4 full rebind) and
 * request a rebind. executeBindings snapshots and clears those bits under the lock, recomputes
 * only the values whose inputs changed and writes them to the views. Each text view is hidden when
 * its text is empty, the title's extra line spacing depends on whether anything shows beneath it,
 * and all three texts share the parsed color.
 */
package de.galvirix.featurenotes.android.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.galvirix.featurenotes.android.BR;
import de.galvirix.featurenotes.android.R;

public class ItemModalBindingImpl extends ItemModalBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // The two id-only views take slots 4 and 5. Slots 0 to 3 are the root and the three text
        // views with expressions, matching the casts in the private constructor.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.iv_feature_icon, 4);
        sViewsWithIds.put(R.id.layout_text, 5);
    }
    /**
     * Starts with every bit set, and invalidateAll in the constructor narrows it to 0x4.
     */
    private long mDirtyFlags = 0xffffffffffffffffL;

    public ItemModalBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private ItemModalBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[4]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            , (android.widget.LinearLayout) bindings[5]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[2]
            );
        this.layoutRootItem.setTag(null);
        this.tvContent.setTag(null);
        this.tvItemTitle.setTag(null);
        this.tvSubtitle.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    /**
     * Sets only 0x4, which belongs to both masks 0x5 and 0x6, so a full rebind refreshes note
     * values and color together.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x4L;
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
        if (BR.note == variableId) {
            setNote((de.galvirix.featurenotes.android.note.data.Note) variable);
        }
        else if (BR.textColor == variableId) {
            setTextColor((java.lang.String) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setNote(@Nullable de.galvirix.featurenotes.android.note.data.Note Note) {
        this.mNote = Note;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.note);
        super.requestRebind();
    }
    @Override
    public void setTextColor(@Nullable java.lang.String TextColor) {
        this.mTextColor = TextColor;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.textColor);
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
        // marks work for the next pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        int tvSubtitleAndroidVisibilityGoneNoteSubtitleEmpty = 0;
        de.galvirix.featurenotes.android.note.data.Note note = mNote;
        int tvItemTitleAndroidVisibilityGoneNoteTitleEmpty = 0;
        int tvContentAndroidVisibilityGoneNoteContentEmpty = 0;
        int colorInt = 0;
        float tvItemTitleAndroidDimenNoteContentEmptyNoteTitleLineSpacingNoteTitleNoLineSpacin = 0;
        boolean noteContentEmpty = false;
        java.lang.String noteSubtitle = null;
        java.lang.String textColor = mTextColor;
        java.lang.String noteContent = null;
        boolean noteSubtitleEmpty = false;
        java.lang.String noteTitle = null;
        boolean noteTitleEmpty = false;

        // With a null note all three strings stay null, count as empty, and every text view is set
        // GONE.
        if ((dirtyFlags & 0x5L) != 0) {

                if (note != null) {
                    // read note.content
                    noteContent = note.getContent();
                    // read note.subtitle
                    noteSubtitle = note.getSubtitle();
                    // read note.title
                    noteTitle = note.getTitle();
                }


                // read TextUtils.isEmpty(note.content)
                noteContentEmpty = android.text.TextUtils.isEmpty(noteContent);
                // read TextUtils.isEmpty(note.subtitle)
                noteSubtitleEmpty = android.text.TextUtils.isEmpty(noteSubtitle);
                // read TextUtils.isEmpty(note.title)
                noteTitleEmpty = android.text.TextUtils.isEmpty(noteTitle);
            if((dirtyFlags & 0x5L) != 0) {
                if(noteContentEmpty) {
                        dirtyFlags |= 0x1000L;
                }
                else {
                        dirtyFlags |= 0x800L;
                }
            }
            if((dirtyFlags & 0x5L) != 0) {
                if(noteSubtitleEmpty) {
                        dirtyFlags |= 0x40L;
                        dirtyFlags |= 0x100L;
                }
                else {
                        dirtyFlags |= 0x20L;
                        dirtyFlags |= 0x80L;
                }
            }
            if((dirtyFlags & 0x5L) != 0) {
                if(noteTitleEmpty) {
                        dirtyFlags |= 0x400L;
                }
                else {
                        dirtyFlags |= 0x200L;
                }
            }


                // read TextUtils.isEmpty(note.content) ? View.GONE : View.VISIBLE
                tvContentAndroidVisibilityGoneNoteContentEmpty = noteContentEmpty ? android.view.View.GONE : android.view.View.VISIBLE;
                // read TextUtils.isEmpty(note.subtitle) ? View.GONE : View.VISIBLE
                tvSubtitleAndroidVisibilityGoneNoteSubtitleEmpty = noteSubtitleEmpty ? android.view.View.GONE : android.view.View.VISIBLE;
                // read TextUtils.isEmpty(note.title) ? View.GONE : View.VISIBLE
                tvItemTitleAndroidVisibilityGoneNoteTitleEmpty = noteTitleEmpty ? android.view.View.GONE : android.view.View.VISIBLE;
        }
        // Parsed on a color change and on every full rebind, including the first. Color.parseColor
        // throws IllegalArgumentException for a string it does not recognise, so a parseable value
        // must be set before the first pending bind runs.
        if ((dirtyFlags & 0x6L) != 0) {

                // read Color.parseColor(textColor)
                colorInt = android.graphics.Color.parseColor(textColor);
        }
        // Reuses noteSubtitleEmpty to mean that subtitle and content are both empty. For example,
        // an empty subtitle and empty content give true and note_title_line_spacing; an empty
        // subtitle with content "Details" gives false and note_title_no_line_spacing.
        if((dirtyFlags & 0x5L) != 0) {


                // read TextUtils.isEmpty(note.subtitle) ? TextUtils.isEmpty(note.content) : false
                noteSubtitleEmpty = noteSubtitleEmpty ? noteContentEmpty : noteSubtitleEmpty;
            if((dirtyFlags & 0x5L) != 0) {
                if(noteSubtitleEmpty) {
                        dirtyFlags |= 0x10L;
                }
                else {
                        dirtyFlags |= 0x8L;
                }
            }


                // read (TextUtils.isEmpty(note.subtitle) && TextUtils.isEmpty(note.content)) ? @dimen/note_title_line_spacing : @dimen/note_title_no_line_spacing
                tvItemTitleAndroidDimenNoteContentEmptyNoteTitleLineSpacingNoteTitleNoLineSpacin = noteSubtitleEmpty ? tvItemTitle.getResources().getDimension(R.dimen.note_title_line_spacing) : tvItemTitle.getResources().getDimension(R.dimen.note_title_no_line_spacing);
        }
        // Only values derived from the note are written here.
        if ((dirtyFlags & 0x5L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.tvContent, noteContent);
            this.tvContent.setVisibility(tvContentAndroidVisibilityGoneNoteContentEmpty);
            androidx.databinding.adapters.TextViewBindingAdapter.setLineSpacingExtra(this.tvItemTitle, tvItemTitleAndroidDimenNoteContentEmptyNoteTitleLineSpacingNoteTitleNoLineSpacin);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.tvItemTitle, noteTitle);
            this.tvItemTitle.setVisibility(tvItemTitleAndroidVisibilityGoneNoteTitleEmpty);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.tvSubtitle, noteSubtitle);
            this.tvSubtitle.setVisibility(tvSubtitleAndroidVisibilityGoneNoteSubtitleEmpty);
        }
        // All three text views get the same parsed color.
        if ((dirtyFlags & 0x6L) != 0) {

            this.tvContent.setTextColor(colorInt);
            this.tvItemTitle.setTextColor(colorInt);
            this.tvSubtitle.setTextColor(colorInt);
        }
    }
}
