package com.elvalio.app.view;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Bisects the text size between the min and max so the text fits the view height. When even the
 * minimum does not fit, the text is cut and given an ellipsis.
 */
public class SizeToFitTextView extends AppCompatTextView
{
    public static final float MAX_TEXT_SIZE = 128;
    public static final float MIN_TEXT_SIZE = 26;
    /**
     * This is only an upper bound. Halving the default range, 128 - 26 = 102, reaches 1 or less
     * after 7 steps, since 102 / 2^7 ≈ 0.8.
     */
    private static final int BISECTION_LOOP_WATCH_DOG = 30;
    private static final String  mEllipsis = "...";
    private boolean mNeedsResize = false;
    private float mTextSize;
    private float mMaxTextSize = MAX_TEXT_SIZE;
    private float mMinTextSize = MIN_TEXT_SIZE;
    private float mSpacingMult = 1.0f;
    private float mSpacingAdd = 0.0f;
    private boolean mAddEllipsis = true;
    private OnTextResizeListener mTextResizeListener;

    public interface OnTextResizeListener
    {
        void onTextResize( TextView textView, float oldSize, float newSize );
    }

    public SizeToFitTextView(Context context) {
        this(context, null);
    }

    public SizeToFitTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SizeToFitTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // mTextSize is the base size in pixels, the value that resetTextSize restores.
        mTextSize = getTextSize();
    }

    @Override
    protected void onTextChanged( final CharSequence text, final int start, final int before, final int after )
    {
        // Any text change marks the view for a resize, including the setText calls inside
        // resizeText.
        mNeedsResize = true;
        // Go back to the base text size before the next resize
        resetTextSize();
    }

    @Override
    protected void onSizeChanged( int w, int h, int oldw, int oldh )
    {
        if( w != oldw || h != oldh ){
            mNeedsResize = true;
        }
    }

    public void setOnResizeListener( OnTextResizeListener listener )
    {
        mTextResizeListener = listener;
    }

    @Override
    public void setTextSize( float size )
    {
        super.setTextSize(size);
        // Every size change, including the fitted size applied in resizeText, becomes the new base
        // size.
        mTextSize = getTextSize();
    }

    @Override
    public void setTextSize( int unit, float size )
    {
        super.setTextSize(unit, size);
        mTextSize = getTextSize();
    }

    @Override
    public void setLineSpacing( float add, float mult )
    {
        super.setLineSpacing(add, mult);
        // Kept so the StaticLayout measurements use the same spacing as the view.
        mSpacingMult = mult;
        mSpacingAdd = add;
    }

    /**
     * Sizes are in pixels, because the fitted size is applied with COMPLEX_UNIT_PX.
     */
    public void setMaxTextSize( float maxTextSize )
    {
        mMaxTextSize = maxTextSize;
        requestLayout();
        invalidate();
    }

    public float getMaxTextSize()
    {
        return mMaxTextSize;
    }

    public void setMinTextSize( float minTextSize )
    {
        mMinTextSize = minTextSize;
        requestLayout();
        invalidate();
    }

    public float getMinTextSize()
    {
        return mMinTextSize;
    }

    public void setAddEllipsis( boolean addEllipsis )
    {
        mAddEllipsis = addEllipsis;
    }

    public boolean getAddEllipsis()
    {
        return mAddEllipsis;
    }

    public void resetTextSize()
    {
        // A base size of zero or less is never applied.
        if( mTextSize > 0 ){
            super.setTextSize( TypedValue.COMPLEX_UNIT_PX, mTextSize );
        }
    }

    @Override
    protected void onLayout( boolean changed, int left, int top, int right, int bottom )
    {
        if( changed || mNeedsResize ){
            // Compound padding also covers drawables, while resizeText() uses plain padding.
            int widthLimit = ( right - left ) - getCompoundPaddingLeft() - getCompoundPaddingRight();
            int heightLimit = ( bottom - top ) - getCompoundPaddingBottom() - getCompoundPaddingTop();
            resizeText( widthLimit, heightLimit );
        }
        super.onLayout( changed, left, top, right, bottom );
    }

    public void resizeText()
    {
        int heightLimit = getHeight() - getPaddingBottom() - getPaddingTop();
        int widthLimit = getWidth() - getPaddingLeft() - getPaddingRight();
        resizeText( widthLimit, heightLimit );
    }

    /**
     * Returns without changing anything for null or empty text, a non-positive width or height, or
     * a zero base size.
     */
    public void resizeText( int width, int height )
    {
        CharSequence text = getText();
        // Do not resize if the view does not have dimensions or there is no text
        // or if mTextSize has not been initialized
        if( text == null || text.length() == 0 || height <= 0 || width <= 0 || mTextSize == 0 )
            return;

        // Get the text view's paint object
        TextPaint textPaint = getPaint();

        // Store the current text size
        float oldTextSize = textPaint.getTextSize();

        // Get the text height at the middle of the size range
        int textHeight = getTextHeight( text, textPaint, width, ( mMinTextSize + mMaxTextSize ) / 2.0f );

        // Bounds of the size range to search
        float lower = mMinTextSize;
        float upper = mMaxTextSize;

        // Bisect to find optimal font size
        for( int i = 1; i < BISECTION_LOOP_WATCH_DOG; i++ ){
            // Pushing i past the limit ends the loop once the bounds are within one pixel.
            if( (upper - lower) <= 1.0 ) {// within one point of optimal
                i += BISECTION_LOOP_WATCH_DOG;
            }
            else {
                float mid = (upper + lower) / 2.0f;
                textHeight = getTextHeight( text, textPaint, width, mid );
                // Upper only ever holds sizes that overflow, and lower holds sizes that fit or the
                // minimum.
                if( textHeight > height ) {// too big
                    upper = mid;
                }else {
                    lower = mid;
                }
            }
        }

        // should be final value, but also not smaller than min, and not larger than max
        float targetTextSize = Math.max( Math.min( lower, mMaxTextSize ), mMinTextSize );
        textHeight = getTextHeight( text, textPaint, width, targetTextSize );

        // The text is cut only when the minimum size still overflows the height.
        if( mAddEllipsis && targetTextSize == mMinTextSize && textHeight > height ){
            // Make sure the last line (maybe only) is displayable
            TextPaint paint = new TextPaint( textPaint );
            paint.setTextSize( targetTextSize );

            StaticLayout layout = new StaticLayout( text, paint, width, Layout.Alignment.ALIGN_NORMAL, mSpacingMult, mSpacingAdd, false );
            // Get the proper line of text to truncate and not throw an exception when negative
            if( layout.getLineCount() > 0 ){
                // Drops the line cut by the bottom edge. If no full line fits, the text is
                // cleared.
                int lastLine = layout.getLineForVertical( height ) - 1;
                if( lastLine < 0 ){
                    setText( "" );
                }
                else{
                    int start = layout.getLineStart( lastLine );
                    int end = layout.getLineEnd( lastLine );
                    float lineWidth = layout.getLineWidth( lastLine );
                    float ellipseWidth = paint.measureText( mEllipsis );

                    // Trim characters off until we have enough room to draw the ellipsis
                    while( width < lineWidth + ellipseWidth ){
                        // Drops one character at a time from the end of the line and re-measures.
                        lineWidth = paint.measureText( text.subSequence( start, --end ).toString() );
                    }
                    // This setText marks the view for a resize again and resets the size. The
                    // steps below reapply the fitted size and clear the flag.
                    setText( text.subSequence( 0, end ) + mEllipsis );
                }
            }
        }

        // Apply the fitted size and reapply the line spacing
        setTextSize( TypedValue.COMPLEX_UNIT_PX, targetTextSize );
        setLineSpacing( mSpacingAdd, mSpacingMult );

        // Notify the listener if registered
        if( mTextResizeListener != null ){
            mTextResizeListener.onTextResize( this, oldTextSize, targetTextSize );
        }

        // Reset force resize flag
        mNeedsResize = false;
    }

    // Set the text size of the text paint object and use a static layout to render text off screen before measuring
    private int getTextHeight( CharSequence source, TextPaint paint, int width, float textSize )
    {
        // Update the text paint object
        TextPaint textPaintCopy = new TextPaint( paint );
        textPaintCopy.setTextSize( textSize );

        // Draw using a static layout
        StaticLayout layout = new StaticLayout( source, textPaintCopy, width, Layout.Alignment.ALIGN_NORMAL, mSpacingMult, mSpacingAdd, true );
        return layout.getHeight();
    }
}
