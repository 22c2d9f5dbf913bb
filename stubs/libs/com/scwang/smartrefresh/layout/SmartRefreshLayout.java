// Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh): a layout that refreshes its content on pull-down and loads more on pull-up.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ScrollingView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ScrollView;

import com.scwang.smartrefresh.layout.api.DefaultRefreshFooterCreator;
import com.scwang.smartrefresh.layout.api.DefaultRefreshHeaderCreator;
import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;

/**
 * Holds one content view (from XML) with a header above it and a footer below it. Dragging the
 * content down when it cannot scroll further up pulls the header in; letting go once the whole
 * header shows starts a refresh. Dragging up at the end of the content does the same with the
 * footer and load-more. Each stays open until finishRefresh()/finishLoadMore().
 */
public class SmartRefreshLayout extends ViewGroup implements RefreshLayout {

    /** Pulled distance per finger distance. */
    private static final float DRAG_RATE = 0.5f;

    private static DefaultRefreshHeaderCreator headerCreator;
    private static DefaultRefreshFooterCreator footerCreator;

    private RefreshHeader refreshHeader;
    private RefreshFooter refreshFooter;
    private View content;

    private boolean enableRefresh = true;
    private boolean enableLoadMore = false;
    /** Set once setEnableLoadMore is called; a load-more listener then no longer turns load-more on. */
    private boolean manualLoadMore = false;
    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private int[] primaryColors;

    private RefreshState state = RefreshState.None;
    /** The pulled distance in px: positive pulls the header down, negative the footer up. */
    private float dragOffset;
    private float downY;
    private boolean dragging;
    private final int touchSlop;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public static void setDefaultRefreshHeaderCreator(DefaultRefreshHeaderCreator creator) {
        headerCreator = creator;
    }

    public static void setDefaultRefreshFooterCreator(DefaultRefreshFooterCreator creator) {
        footerCreator = creator;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setupChildren();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setupChildren();
    }

    /** Sorts the XML children into header, footer and content, and builds what is missing. */
    private void setupChildren() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof RefreshHeader) {
                if (refreshHeader == null) setHeader((RefreshHeader) child, false);
            } else if (child instanceof RefreshFooter) {
                if (refreshFooter == null) setFooter((RefreshFooter) child, false);
            } else if (content == null) {
                content = child;
            }
        }
        if (refreshHeader == null) {
            // Without a creator, the layout falls back to ClassicsHeader and ClassicsFooter here.
            // The library instead defaults to BezierRadarHeader and BallPulseFooter.
            setHeader(headerCreator != null ? headerCreator.createRefreshHeader(getContext(), this)
                    : new ClassicsHeader(getContext()), true);
        }
        if (refreshFooter == null) {
            setFooter(footerCreator != null ? footerCreator.createRefreshFooter(getContext(), this)
                    : new ClassicsFooter(getContext()), true);
        }
    }

    private void setHeader(RefreshHeader header, boolean add) {
        refreshHeader = header;
        if (add) addView(header.getView(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        if (primaryColors != null) header.setPrimaryColors(primaryColors);
    }

    private void setFooter(RefreshFooter footer, boolean add) {
        refreshFooter = footer;
        if (add) addView(footer.getView(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        if (primaryColors != null) footer.setPrimaryColors(primaryColors);
    }

    // ---- measuring and layout ----

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int contentWidth = 0;
        int contentHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            if (!isEdge(child)) {
                contentWidth = Math.max(contentWidth, child.getMeasuredWidth());
                contentHeight = Math.max(contentHeight, child.getMeasuredHeight());
            }
        }
        setMeasuredDimension(
                resolveSize(contentWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(contentHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int bottom = getMeasuredHeight() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            if (refreshHeader != null && child == refreshHeader.getView()) {
                child.layout(left, top - height, left + width, top);
            } else if (refreshFooter != null && child == refreshFooter.getView()) {
                child.layout(left, bottom, left + width, bottom + height);
            } else {
                child.layout(left, top, left + width, top + height);
            }
        }
        applyOffset();
    }

    private boolean isEdge(View child) {
        return (refreshHeader != null && child == refreshHeader.getView())
                || (refreshFooter != null && child == refreshFooter.getView());
    }

    private int headerHeight() {
        return refreshHeader == null ? 0 : refreshHeader.getView().getMeasuredHeight();
    }

    private int footerHeight() {
        return refreshFooter == null ? 0 : refreshFooter.getView().getMeasuredHeight();
    }

    /** Moves every child by the pulled distance; an open header or footer shows whole. */
    private void applyOffset() {
        // Offsets change at once, with no animation, so a release, autoRefresh and the finish
        // calls snap the header or footer open or shut. The library scrolls them smoothly instead.
        float offset = dragOffset;
        if (state == RefreshState.Refreshing) offset = headerHeight();
        if (state == RefreshState.Loading) offset = -footerHeight();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setTranslationY(offset);
        }
    }

    // ---- touch ----

    /** The view whose scrolling decides whether a pull may start: the content or the first list in it. */
    private View scrollTarget() {
        View found = findScrollable(content);
        return found != null ? found : content;
    }

    private static View findScrollable(View view) {
        if (view == null) return null;
        if (view instanceof ScrollingView || view instanceof AbsListView || view instanceof ScrollView
                || view instanceof android.webkit.WebView) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findScrollable(group.getChildAt(i));
                if (found != null && found.getVisibility() == VISIBLE) return found;
            }
        }
        return null;
    }

    private boolean canPullDown() {
        View target = scrollTarget();
        return enableRefresh && target != null && !target.canScrollVertically(-1);
    }

    private boolean canPullUp() {
        View target = scrollTarget();
        // Load-more starts only from a pull-up in this stub. By default, the library also loads
        // more by itself when the list scrolls to its end.
        return enableLoadMore && target != null && !target.canScrollVertically(1);
    }

    /** Starts a drag once the finger has moved past the touch slop in a direction that can pull. */
    private boolean startDrag(float y) {
        if (state != RefreshState.None) return false;
        float dy = y - downY;
        if ((dy > touchSlop && canPullDown()) || (dy < -touchSlop && canPullUp())) {
            dragging = true;
            downY += dy > 0 ? touchSlop : -touchSlop;
        }
        return dragging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                dragging = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                return dragging || startDrag(event.getY());
            default:
                return dragging;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging || startDrag(event.getY())) {
                    // The pulled distance grows in a straight line with the finger and has no
                    // upper limit. The library damps the pull past the header or footer height, up
                    // to a maximum.
                    moveTo((event.getY() - downY) * DRAG_RATE);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    release();
                }
                return true;
            default:
                return true;
        }
    }

    private void moveTo(float offset) {
        if (offset > 0 && !enableRefresh) offset = 0;
        if (offset < 0 && !enableLoadMore) offset = 0;
        dragOffset = offset;
        if (offset > 0) {
            setState(offset >= headerHeight() ? RefreshState.ReleaseToRefresh : RefreshState.PullDownToRefresh);
        } else if (offset < 0) {
            setState(-offset >= footerHeight() ? RefreshState.ReleaseToLoad : RefreshState.PullUpToLoad);
        } else {
            setState(RefreshState.None);
        }
        applyOffset();
    }

    private void release() {
        if (state == RefreshState.ReleaseToRefresh) {
            startRefresh();
        } else if (state == RefreshState.ReleaseToLoad) {
            startLoadMore();
        } else {
            moveTo(0);
        }
    }

    private void setState(RefreshState newState) {
        RefreshState oldState = state;
        if (oldState == newState) return;
        state = newState;
        if (refreshHeader != null) refreshHeader.onStateChanged(this, oldState, newState);
        if (refreshFooter != null) refreshFooter.onStateChanged(this, oldState, newState);
    }

    private void startRefresh() {
        dragOffset = 0;
        setState(RefreshState.Refreshing);
        applyOffset();
        if (refreshListener != null) refreshListener.onRefresh(this);
    }

    private void startLoadMore() {
        dragOffset = 0;
        setState(RefreshState.Loading);
        applyOffset();
        if (loadMoreListener != null) loadMoreListener.onLoadMore(this);
    }

    // ---- RefreshLayout ----

    @Override
    public RefreshLayout setPrimaryColorsId(int... primaryColorId) {
        int[] colors = new int[primaryColorId.length];
        for (int i = 0; i < primaryColorId.length; i++) {
            colors[i] = ContextCompat.getColor(getContext(), primaryColorId[i]);
        }
        primaryColors = colors;
        if (refreshHeader != null) refreshHeader.setPrimaryColors(colors);
        if (refreshFooter != null) refreshFooter.setPrimaryColors(colors);
        return this;
    }

    @Override
    public RefreshLayout setEnableRefresh(boolean enabled) {
        enableRefresh = enabled;
        return this;
    }

    @Override
    public RefreshLayout setEnableLoadMore(boolean enabled) {
        manualLoadMore = true;
        enableLoadMore = enabled;
        return this;
    }

    @Override
    public RefreshLayout setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
        enableLoadMore = enableLoadMore || (!manualLoadMore && listener != null);
        return this;
    }

    @Override
    public RefreshLayout setOnRefreshLoadMoreListener(OnRefreshLoadMoreListener listener) {
        refreshListener = listener;
        return setOnLoadMoreListener(listener);
    }

    @Override
    public boolean autoRefresh() {
        if (state != RefreshState.None || !enableRefresh) return false;
        startRefresh();
        return true;
    }

    @Override
    public boolean autoLoadMore() {
        if (state != RefreshState.None || !enableLoadMore) return false;
        startLoadMore();
        return true;
    }

    @Override
    public RefreshLayout finishRefresh() {
        if (state == RefreshState.Refreshing) {
            setState(RefreshState.None);
            applyOffset();
        }
        return this;
    }

    @Override
    public RefreshLayout finishLoadMore() {
        if (state == RefreshState.Loading) {
            setState(RefreshState.None);
            applyOffset();
        }
        return this;
    }
}
