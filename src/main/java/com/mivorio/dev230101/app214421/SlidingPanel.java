/*
 * A LinearLayout that, on construction, reads a duration attribute and loads a fade animation, and
 * that holds a listener which sets the panel to GONE when an animation it is attached to ends. Its
 * nested SavedState carries the panel's visibility as one int written after the base view state,
 * so the value can be written to a Parcel and rebuilt from one.
 */
package com.mivorio.dev230101.app214421;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int duration = 300;
    private boolean animating = false;
    private Animation fadeAnimation = null;

    // Hides the panel once its animation has finished.
    Animation.AnimationListener hideListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationEnd(Animation animation) {
            // Gone, so the hidden panel also gives up its layout space.
            SlidingPanel.this.setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }

        @Override
        public final void onAnimationStart(Animation animation) {
        }
    };

    public SlidingPanel(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Default style attribute and resource are both 0, so only the XML attributes and the
        // theme supply values.
        TypedArray attributes = context.obtainStyledAttributes(attributeSet, R.styleable.SlidingPanel, 0, 0);
        // Without the duration attribute the field keeps 300.
        this.duration = attributes.getInt(R.styleable.SlidingPanel_duration, 300);
        // The TypedArray must be recycled once read, so it goes back after the one value is taken.
        attributes.recycle();
        // Loaded once per panel, so the same Animation instance is reused each time it runs.
        this.fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    static class SavedState extends View.BaseSavedState {
        /**
         * Parcel unmarshalling finds this static CREATOR to build SavedState instances and arrays
         * of them.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public final SavedState createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }

            @Override
            public final SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        int visibility;

        /**
         * Fields must be read in the same order writeToParcel writes them: base state first, then
         * the visibility int.
         */
        private SavedState(Parcel parcel) {
            super(parcel);
            this.visibility = parcel.readInt();
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            super.writeToParcel(parcel, flags);
            parcel.writeInt(this.visibility);
        }
    }
}
