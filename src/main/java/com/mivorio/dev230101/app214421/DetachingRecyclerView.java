/*
 * Keeps a RecyclerView from holding its adapter once the view leaves the window. It does this by
 * swapping in a null adapter on detach.
 */
package com.mivorio.dev230101.app214421;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

  public DetachingRecyclerView(Context context) {
    super(context);
  }

  public DetachingRecyclerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Runs after the superclass detach. Passing true also recycles the current child views while
    // the adapter is dropped.
    swapAdapter(null, true);
  }
}
