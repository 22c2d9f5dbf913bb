// Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh): a spinner and a line of text, the body of the classic header and footer.
package com.scwang.smartrefresh.layout.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.api.RefreshInternal;

public abstract class InternalClassics<T extends InternalClassics<T>> extends LinearLayout implements RefreshInternal {

    protected final ProgressBar progressView;
    protected final TextView titleText;

    protected InternalClassics(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setMinimumHeight(dp(60));
        progressView = new ProgressBar(context);
        progressView.setVisibility(GONE);
        addView(progressView, new LayoutParams(dp(20), dp(20)));
        titleText = new TextView(context);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textParams.leftMargin = dp(10);
        addView(titleText, textParams);
    }

    private int dp(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /** Size of the spinner beside the text, in dp. */
    @SuppressWarnings("unchecked")
    public T setDrawableSize(float dp) {
        // Resizes only the spinner, since there is no arrow here. The library's classic header and
        // footer size their arrow and spinner alike.
        LayoutParams params = (LayoutParams) progressView.getLayoutParams();
        params.width = dp(dp);
        params.height = dp(dp);
        progressView.setLayoutParams(params);
        return (T) this;
    }

    /** Shows the text for a state; the spinner turns while busy. */
    protected void show(String title, boolean busy) {
        titleText.setText(title);
        progressView.setVisibility(busy ? VISIBLE : GONE);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void setPrimaryColors(int... colors) {
        if (colors.length > 0) {
            setBackgroundColor(colors[0]);
        }
        if (colors.length > 1) {
            titleText.setTextColor(colors[1]);
        }
    }
}
