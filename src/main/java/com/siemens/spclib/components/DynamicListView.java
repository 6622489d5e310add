/*
 * A ListView whose rows can be reordered by dragging after a long press. setMovable installs a
 * long-press listener that snapshots the pressed row into a floating drawable, hides the row and
 * records the adapter ids of its neighbours. onTouchEvent then moves that drawable with the
 * finger. swapWithNeighbor swaps adapter elements once the drawable passes a neighbour, and
 * updateAutoScroll scrolls the list when the drawable reaches an edge. On release, finishDrag
 * animates the drawable back onto its row, or defers that to the scroll listener while the list is
 * still moving; cancelDrag restores the row at once. Rows are tracked by adapter item id, and the
 * adapter is cast to BaseAdapter throughout.
 */
package com.siemens.spclib.components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

/**
 * Implements draggable and "sortable" ListView.
 */
public class DynamicListView extends ListView {
    /**
     * Interpolates each edge linearly. For example, a top moving from 100 to 200 at fraction 0.25
     * gives 125. finishDrag uses it to slide the hover bounds.
     */
    public static final TypeEvaluator<Rect> rectEvaluator = new TypeEvaluator<Rect>() {
        @Override
        public Rect evaluate(float fraction, Rect startValue, Rect endValue) {
            return new Rect(interpolate(startValue.left, endValue.left, fraction),
                    interpolate(startValue.top, endValue.top, fraction),
                    interpolate(startValue.right, endValue.right, fraction),
                    interpolate(startValue.bottom, endValue.bottom, fraction));
        }

        public int interpolate(int start, int end, float fraction) {
            // The cast truncates toward zero: from 0 to 3 at fraction 0.5 gives 1.5, which becomes
            // 1.
            return (int) (start + fraction * (end - start));
        }
    };
    /**
     * downX and downY hold the touch start, reset to the current y after each swap; lastY holds
     * the latest y. dragOffset accumulates movement already consumed by swaps. pointerId is the
     * tracked finger, or -1 when none; scrollState mirrors the scroll listener.
     */
    public int lastY = -1, downY = -1, downX = -1, dragOffset = 0, scrollAmount = 0, pointerId = -1, scrollState = OnScrollListener.SCROLL_STATE_IDLE;
    /**
     * finishPending marks a release that arrived while the list was still scrolling; the scroll
     * listener completes it once scrolling goes idle.
     */
    public boolean dragging = false, autoScrolling = false, finishPending = false;
    /**
     * Adapter ids of the dragged row and its neighbours; -1 means no drag is active.
     */
    public long aboveItemId = -1, mobileItemId = -1, belowItemId = -1;
    public Context context;
    public BitmapDrawable hoverDrawable;
    /**
     * cellBounds is the row's rectangle when the drag began; hoverBounds is where the floating
     * copy is currently drawn.
     */
    public Rect hoverBounds, cellBounds;

    /**
     * The position argument is ignored. The row is located from the coordinates saved by the last
     * ACTION_DOWN, so onTouchEvent must have recorded them first.
     */
    public AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> arg0, View view, int position, long id) {
            dragOffset = 0;

            int xPos = downX, yPos = downY;
            int mItemNumber = pointToPosition(xPos, yPos);
            // Converts an adapter position into a child index. For example, position 12 with first
            // visible position 9 gives child 3.
            int positionInArray = mItemNumber - getFirstVisiblePosition();
            View selectedView = getChildAt(positionInArray);

            mobileItemId = getAdapter().getItemId(mItemNumber);
            hoverDrawable = createHoverDrawable(selectedView);
            // The real row is hidden so only the floating copy shows while it moves.
            selectedView.setVisibility(INVISIBLE);
            dragging = true;
            updateNeighborIds(mobileItemId);
            // Returning true consumes the long press so no click follows it.
            return true;
        }
    };

    /**
     * Compares each scroll callback with the previous one. When the first visible item or the end
     * of the visible range changes during a drag, the rows under the floating copy have moved, so
     * neighbours are refreshed and a swap is retried.
     */
    public OnScrollListener scrollListener = new OnScrollListener() {
        public int lastFirstVisibleItem = -1, lastVisibleItemCount = -1;
        public int firstVisibleItem, visibleItemCount;

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            this.firstVisibleItem = firstVisibleItem;
            this.visibleItemCount = visibleItemCount;

            // On the first callback the previous values are seeded with the current ones, so no
            // change is detected.
            lastFirstVisibleItem = (lastFirstVisibleItem == -1) ? firstVisibleItem : lastFirstVisibleItem;
            lastVisibleItemCount = (lastVisibleItemCount == -1) ? visibleItemCount : lastVisibleItemCount;

            handleFirstItemChange();
            handleVisibleRangeChange();

            // Saved only after the handlers run, so they compare against the previous callback.
            lastFirstVisibleItem = this.firstVisibleItem;
            lastVisibleItemCount = this.visibleItemCount;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int newState) {
            scrollState = newState;
            handleScrollIdle();
        }

        public void handleFirstItemChange() {
            if (firstVisibleItem != lastFirstVisibleItem) {
                if (DynamicListView.this.dragging) {
                    if (DynamicListView.this.mobileItemId != -1) {
                        DynamicListView.this.updateNeighborIds(DynamicListView.this.mobileItemId);
                        DynamicListView.this.swapWithNeighbor();
                    }
                }
            }
        }

        public void handleVisibleRangeChange() {
            // The sum is one past the last visible position. For example, 3 + 8 = 11 against 3 + 7
            // = 10 means a row appeared at the bottom.
            if (firstVisibleItem + visibleItemCount != lastFirstVisibleItem + lastVisibleItemCount) {
                if (DynamicListView.this.dragging) {
                    if (DynamicListView.this.mobileItemId != -1) {
                        DynamicListView.this.updateNeighborIds(DynamicListView.this.mobileItemId);
                        DynamicListView.this.swapWithNeighbor();
                    }
                }
            }
        }

        // Runs when scrolling stops. During an auto-scrolling drag it asks for the next scroll
        // step, so scrolling continues in steps while the copy stays at an edge; otherwise it
        // completes a release deferred by finishDrag.
        public final void handleScrollIdle() {
            if (visibleItemCount < 1) return;

            if (scrollState == SCROLL_STATE_IDLE) {
                if (DynamicListView.this.dragging && DynamicListView.this.autoScrolling) {
                    DynamicListView.this.updateAutoScroll();
                } else if (DynamicListView.this.finishPending) {
                    DynamicListView.this.finishDrag();
                }
            }
        }
    };

    public DynamicListView(Context context) {
        super(context);
        init(context);
    }

    public DynamicListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Overriding method from ViewGroup to draw MobileView
     */
    @Override
    public void dispatchDraw(Canvas canvas) {
        // The floating copy is drawn after the children so it appears on top of them.
        super.dispatchDraw(canvas);
        if (hoverDrawable != null) hoverDrawable.draw(canvas);
    }

    /**
     * Method used to get position of ID
     *
     * @param itemId id of item to be found
     * @return position of view
     */
    public int getPositionForID(long itemId) {
        // Only rows that are currently visible can be found; an id that is off screen yields
        // INVALID_POSITION.
        View v = getViewForID(itemId);
        if (v == null) {
            return INVALID_POSITION;
        } else {
            return getPositionForView(v);
        }
    }

    /**
     * Getting View from ID
     *
     * @param itemId id of item to be found
     * @return view of item
     */
    public View getViewForID(long itemId) {
        // Scans the visible children, mapping child i to adapter position first + i, and returns
        // the first whose adapter id matches, or null.
        int firstVisiblePosition = getFirstVisiblePosition();
        BaseAdapter adapter = (BaseAdapter) getAdapter();
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            int position = firstVisiblePosition + i;
            long id = adapter.getItemId(position);
            if (id == itemId) {
                return v;
            }
        }
        return null;
    }

    /**
     * Scrolls by scrollAmount when the rectangle touches the top while content lies above, or
     * reaches the bottom while content remains below (offset + extent < range). Returns whether a
     * scroll was started.
     */
    public boolean handleMobileCellScroll(Rect r) {
        int offset = computeVerticalScrollOffset();
        int height = getHeight();
        int extent = computeVerticalScrollExtent();
        int range = computeVerticalScrollRange();
        int hoverViewTop = r.top;
        int hoverHeight = r.height();
        if (hoverViewTop <= 0 && offset > 0) {
            smoothScrollBy(-scrollAmount, 0);
            return true;
        }
        if (hoverViewTop + hoverHeight >= height && (offset + extent) < range) {
            smoothScrollBy(scrollAmount, 0);
            return true;
        }
        return false;
    }

    public void init(Context context) {
        this.context = context;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // An IllegalArgumentException from the superclass is printed and the event is then not
        // intercepted.
        try {
            return super.onInterceptTouchEvent(e);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) event.getX();
                downY = (int) event.getY();
                pointerId = event.getPointerId(0);
                break;
            case MotionEvent.ACTION_MOVE:
                if (pointerId != -1) {
                    // The finger is looked up by id because its index can change when other
                    // fingers go down or up.
                    int index = event.findPointerIndex(pointerId);
                    lastY = (int) event.getY(index);
                    int deltaY = lastY - downY;
                    if (dragging) {
                        // The copy's top is cellBounds.top + deltaY + dragOffset. For example, 200
                        // + (340 − 300) + 0 gives 240.
                        hoverBounds.offsetTo(cellBounds.left, cellBounds.top + deltaY + dragOffset);
                        hoverDrawable.setBounds(hoverBounds);
                        invalidate();
                        swapWithNeighbor();
                        autoScrolling = false;
                        updateAutoScroll();
                        // Returning false during a drag keeps ListView from treating the move as
                        // its own scroll.
                        return false;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                finishDrag();
                break;
            case MotionEvent.ACTION_CANCEL:
                cancelDrag();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Only the finger that started the gesture ends the drag; the local pointerId
                // shadows the field.
                final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointerId = event.getPointerId(pointerIndex);
                if (pointerId == this.pointerId) {
                    finishDrag();
                }
                break;
        }
        // Every other event, including a move outside a drag, also reaches ListView.
        return super.onTouchEvent(event);
    }

    /**
     * Method used to set ListView movable
     *
     * @param movable set to true if ListView needs to have movable items
     */
    public void setMovable(boolean movable) {
        if (movable) {
            this.setOnItemLongClickListener(itemLongClickListener);
            this.setOnScrollListener(scrollListener);
            float density = context.getResources().getDisplayMetrics().density;
            // Truncated after division, so denser screens scroll fewer pixels: density 2.0 gives 7
            // and density 0.75 gives 20.
            scrollAmount = (int) (15 / density);
        } else {
            this.setOnItemLongClickListener(null);
            this.setOnScrollListener(null);
        }
    }

    /**
     * Gets a hover cell from a view.
     *
     * @param v the view to build a cell from
     * @return A BitmapDrawable with the cells image
     */
    public final BitmapDrawable createHoverDrawable(View v) {
        // Geometry is read in the list's coordinates before the bitmap is built.
        final int width = v.getWidth();
        final int height = v.getHeight();
        final int top = v.getTop();
        final int left = v.getLeft();

        Bitmap b = createCellBitmap(v);

        final BitmapDrawable drawable = new BitmapDrawable(getResources(), b);

        cellBounds = new Rect(left, top, left + width, top + height);
        // A copy, so moving hoverBounds leaves cellBounds at the start position.
        hoverBounds = new Rect(cellBounds);
        drawable.setBounds(hoverBounds);
        return drawable;
    }

    /**
     * Creates a bitmap from a view
     *
     * @param view view to be used to create a bitmap
     * @return view in bitmap
     */
    public final Bitmap createViewBitmap(View view) {
        // Bitmap.createBitmap throws for a zero width or height, so the view must already be laid
        // out.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Gets a cell bitmap from a view with border
     *
     * @param view view to be used to create a bitmap
     * @return view in bitmap
     */
    public final Bitmap createCellBitmap(View view) {
        Bitmap b = createViewBitmap(view);

        Canvas canvas = new Canvas(b);
        Rect rect = new Rect(0, 0, b.getWidth(), b.getHeight());

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is centred on the bitmap edge, so about half of its 15 pixels falls outside
        // and stays invisible.
        paint.setStrokeWidth(15);
        paint.setColor(Color.BLACK);

        canvas.drawBitmap(b, 0, 0, null);
        canvas.drawRect(rect, paint);
        return b;
    }

    /**
     * Determine if the drag cell is close enough to an adjacent cell to warrant a swap
     */
    public final void swapWithNeighbor() {
        // downY is reset after each swap and dragOffset holds earlier movement, so mobileViewTop
        // equals the copy's current top.
        final int deltaY = lastY - downY;

        int mobileViewTop = cellBounds.top + dragOffset + deltaY;

        View belowView = getViewForID(belowItemId);
        View mobileView = getViewForID(mobileItemId);
        View aboveView = getViewForID(aboveItemId);

        // A swap happens once the copy's top passes a neighbour's top. For example, a below row at
        // 260 and a copy top of 261 swap downward.
        boolean isDownScroll = belowView != null && (mobileViewTop > belowView.getTop());
        boolean isUpScroll = aboveView != null && (mobileViewTop < aboveView.getTop());

        if (isDownScroll || isUpScroll) {
            final long switchItemId = isDownScroll ? belowItemId : aboveItemId;
            View nextView = isDownScroll ? belowView : aboveView;

            int position = getPositionForView(mobileView);
            View v = nextView;
            if (v == null) {
                updateNeighborIds(mobileItemId);
                return;
            }
            // Data is exchanged only when the adapter implements Swappable, but the refresh below
            // runs either way.
            if (getAdapter() instanceof Swappable) {
                ((Swappable) getAdapter()).swapElements(position, getPositionForView(v));
            }
            ((BaseAdapter) getAdapter()).notifyDataSetChanged();
            // Later deltas count from here; the movement just consumed is added to dragOffset in
            // the pre-draw callback.
            downY = lastY;

            final int switchViewStartTop = nextView.getTop();

            // After the data swap, the dragged item binds into the neighbour's slot, so that slot
            // is hidden and the old slot is shown.
            mobileView.setVisibility(View.VISIBLE);
            nextView.setVisibility(View.INVISIBLE);

            updateNeighborIds(mobileItemId);

            final ViewTreeObserver observer = getViewTreeObserver();
            // The listener runs once, after relayout and before drawing. It places the displaced
            // row back at its old top with a translation and then animates that to 0 over 150 ms.
            // For example, old top 300 and new top 200 give a translationY of 100.
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                @Override
                public boolean onPreDraw() {
                    observer.removeOnPreDrawListener(this);

                    View switchView = getViewForID(switchItemId);

                    dragOffset += deltaY;
                    int switchViewNewTop = switchView.getTop();
                    int delta = switchViewStartTop - switchViewNewTop;

                    switchView.setTranslationY(delta);

                    ObjectAnimator animator = ObjectAnimator.ofFloat(switchView, View.TRANSLATION_Y, 0);
                    animator.setDuration(150);
                    animator.start();

                    return true;
                }
            });
        }
    }

    public final void updateNeighborIds(long id) {
        // Ids are stored rather than positions so the neighbours can still be found after
        // scrolling reuses the child views.
        int mobilePosition = getPositionForID(id);
        BaseAdapter adapter = (BaseAdapter) getAdapter();
        aboveItemId = adapter.getItemId(mobilePosition - 1);
        belowItemId = adapter.getItemId(mobilePosition + 1);
    }

    public final void updateAutoScroll() {
        // The stored result tells the scroll listener whether to ask for another step once the
        // list is idle.
        autoScrolling = handleMobileCellScroll(hoverBounds);
    }

    /**
     * Restores the row immediately, without animation. Clearing pointerId makes later move events
     * be ignored until the next ACTION_DOWN.
     */
    public final void cancelDrag() {
        View v = getViewForID(mobileItemId);
        if (dragging) {
            aboveItemId = -1;
            mobileItemId = -1;
            belowItemId = -1;
            v.setVisibility(View.VISIBLE);
            hoverDrawable = null;
            invalidate();
        }
        dragging = false;
        autoScrolling = false;
        pointerId = -1;
    }

    public final void finishDrag() {
        final View v = getViewForID(mobileItemId);
        // If the list is still scrolling, the flags are cleared but finishPending is set, and the
        // scroll listener calls this method again once the list is idle.
        if (dragging || finishPending) {
            dragging = false;
            finishPending = false;
            autoScrolling = false;
            pointerId = -1;
            if (scrollState != OnScrollListener.SCROLL_STATE_IDLE) {
                finishPending = true;
                return;
            }
            // The target is the dragged item's current slot: the original left edge and the row's
            // present top.
            hoverBounds.offsetTo(cellBounds.left, v.getTop());

            // With a single value given, the animation starts from the drawable's current bounds
            // and calls setBounds on each frame.
            ObjectAnimator hoverViewAnimator = ObjectAnimator.ofObject(hoverDrawable, "bounds", rectEvaluator, hoverBounds);
            hoverViewAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    invalidate();
                }
            });
            hoverViewAnimator.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    aboveItemId = -1;
                    mobileItemId = -1;
                    belowItemId = -1;
                    v.setVisibility(View.VISIBLE);
                    hoverDrawable = null;
                    setEnabled(true);
                    invalidate();
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    // The list is disabled while the copy settles and re-enabled when the
                    // animation ends.
                    setEnabled(false);
                }
            });
            hoverViewAnimator.start();
        } else {
            // Neither dragging nor pending: only the flags and the pointer are reset.
            cancelDrag();
        }
    }

    /**
     * Any list that supports dragging will likely need to swap positions in the underlying ListAdapter. This interface defines a contract for such.
     */
    public interface Swappable {

        /**
         * Implementations exchange the items at the two adapter positions; the list calls this
         * before notifyDataSetChanged.
         */
        public void swapElements(int index1, int index2);
    }
}
