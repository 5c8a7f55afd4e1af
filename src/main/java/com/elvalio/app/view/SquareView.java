/*
 * Lays out its children as a LinearLayout forced into a square, taking one side from the incoming
 * measure specs and using it exactly for both.
 */
package com.elvalio.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SquareView extends LinearLayout
{

    public SquareView( Context context )
    {
        super(context);
    }

    public SquareView( Context context, AttributeSet attrs )
    {
        super(context, attrs);
    }

    public SquareView( Context context, AttributeSet attrs, int defStyle )
    {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
    {
        int widthMode = MeasureSpec.getMode( widthMeasureSpec );
        int widthSize = MeasureSpec.getSize( widthMeasureSpec );
        int heightMode = MeasureSpec.getMode( heightMeasureSpec );
        int heightSize = MeasureSpec.getSize( heightMeasureSpec );

        int size;
        // An exact, non-zero width wins, then an exact, non-zero height; otherwise the smaller
        // size is used, so at most 300 wide and at most 500 tall gives 300 by 300.
        if( widthMode == MeasureSpec.EXACTLY && widthSize > 0 ){
            size = widthSize;
        }else if( heightMode == MeasureSpec.EXACTLY && heightSize > 0 ){
            size = heightSize;
        }else if( widthSize < heightSize ){
            size = widthSize;
        }else{
            size = heightSize;
        }

        int finalMeasureSpec = MeasureSpec.makeMeasureSpec( size, MeasureSpec.EXACTLY );
        super.onMeasure( finalMeasureSpec, finalMeasureSpec );
    }
}
