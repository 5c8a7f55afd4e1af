/*
 * Builds, once, a table with one row for each label in TEXT, showing a count badge, the zone name,
 * a formatted duration and a percentage. setup looks up each row in the map by its label and
 * styles four TextViews per row with that row's color. Each finished row is inserted at the top,
 * so the last label ends up first on screen.
 */
package com.elvalio.app.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.elvalio.app.R;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.util.ColorUtil;
import com.elvalio.kit.workout.TimeInZoneData;

import java.util.Map;

public class TimeInZonesTable extends TableLayout
{
    private static final String TAG = "TimeInZonesTable";

    /**
     * Indexed by row, parallel to TEXT: row 0, Above, gets zone fill color 5, and row 6, Below,
     * gets -1.
     */
    public static final int[] TEXT_COLOR = { ColorUtil.getChartZoneFillColor(5)
            , ColorUtil.getChartZoneFillColor(4)
            , ColorUtil.getChartZoneFillColor(3)
            , ColorUtil.getChartZoneFillColor(2)
            , ColorUtil.getChartZoneFillColor(1)
            , ColorUtil.getChartZoneFillColor(0)
            , ColorUtil.getChartZoneFillColor(-1)};

    public static final String[] TEXT = {"Above", "Zone 5", "Zone 4", "Zone 3", "Zone 2", "Zone 1", "Below"};

    /**
     * ROWS comes from TEXT's length, so TEXT and TEXT_COLOR must hold the same number of entries.
     */
    private static final int ROWS = TEXT.length;
    private static final int COLS = 4;
    private static final int TEXT_SIZE = 18;
    private static final Typeface TEXT_STYLE = Typeface.create( Typeface.DEFAULT,Typeface.BOLD );

    /**
     * The density is truncated to an int, so 2.75 becomes 2 and PADDING is (int)(2*2+0.5) = 4 px.
     */
    private final int DIP = (int)this.getResources().getDisplayMetrics().density;
    private final int PADDING = (int) ( ( 2 ) * DIP + 0.5f);


    public TimeInZonesTable( Context context )
    {
        super( context );
    }

    public TimeInZonesTable( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }

    public void setup( Map<String, TimeInZoneData> zoneData )
    {
        DebugLog.i( TAG, "setup()" );

        // Any existing child means an earlier call already ran, so later calls change nothing,
        // even with new data.
        if( getChildCount() > 0 ){
            return;// table was already initialized
        }

        TextView[][] textView = new TextView[ROWS][COLS];
        TableRow tableRow[] = new TableRow[ROWS];
        for( int row = 0; row < ROWS; row++ ){
            tableRow[row] = new TableRow( getContext() );
            tableRow[row].setPadding( 0, 0, 0, 20 );//left, top, right, bottom
            // The column weights 0.07, 0.53, 0.2 and 0.2 add up to this sum of 1, and each column
            // has width 0, so the weights alone divide the row.
            tableRow[row].setWeightSum( 1 );
            for( int col = 0; col < COLS; col++ ){
                textView[row][col] = new TextView( getContext() );
                textView[row][col].setGravity( Gravity.CENTER );
                textView[row][col].setPadding( 0, 0, PADDING, 0 ); //left, top, right, bottom
                textView[row][col].setTypeface( TEXT_STYLE );
                textView[row][col].setTextSize( TEXT_SIZE );
                textView[row][col].setTextColor( TEXT_COLOR[row] );
                textView[row][col].setMaxLines( 1 );
                TableRow.LayoutParams params = null;
                if( col == 0 ){
                    params = new TableRow.LayoutParams( 0, TableRow.LayoutParams.WRAP_CONTENT, 0.07f );
                }
                else if( col == 1 ){
                    params = new TableRow.LayoutParams( 0, TableRow.LayoutParams.WRAP_CONTENT, 0.53f );
                    // The name column is left-aligned with a 50 px indent and ends in an ellipsis,
                    // since each cell is limited to one line.
                    textView[row][col].setPadding( 50, 0, PADDING, 0 );
                    textView[row][col].setGravity( Gravity.START );
                    textView[row][col].setEllipsize( TextUtils.TruncateAt.END );
                }
                else if( col == 2 ){
                    params = new TableRow.LayoutParams( 0, TableRow.LayoutParams.WRAP_CONTENT, 0.2f );
                }
                else{
                    params = new TableRow.LayoutParams( 0, TableRow.LayoutParams.WRAP_CONTENT, 0.2f );
                }

                textView[row][col].setLayoutParams( params );

                // A label missing from the map ends setup here; rows already inserted stay, and
                // the current row is not added.
                TimeInZoneData zone = zoneData.get( TEXT[row] );
                if( zone == null ){
                    return;
                }
                if( col == 0 ){
                    // The count shows only when positive, as black text on a circle tinted with
                    // the row color; a zero count leaves the cell empty.
                    if( zone.zoneCount > 0 ){
                        textView[row][col].setText( String.valueOf(
                                zone.zoneCount ) );
                        textView[row][col].setBackgroundResource( R.drawable.bg_circle );
                        textView[row][col].setBackgroundTintList( ColorStateList.valueOf( TEXT_COLOR[row] ) );
                        textView[row][col].setTextColor( ContextCompat.getColor(getContext(),android.R.color.black) );
                    }
                }
                else if( col == 1 ){
                    textView[row][col].setText( zone.zoneName );
                }
                else if( col == 2 ){
                    // A duration of the string 0:00, like a zero percentage below, shows as --.
                    if( zone.durationFormatted.equals("0:00") ){
                        textView[row][col].setText( "--" );
                    }else{
                        textView[row][col].setText( zone.durationFormatted );
                    }
                }
                else{
                    if( zone.durationPercent == 0.0f ){
                        textView[row][col].setText( "--" );
                    }else{
                        // Rounds to a whole number, so 37.6 becomes 38%.
                        textView[row][col].setText( String.format(
                            "%1.0f", zone.durationPercent ) + "%" );
                    }
                }
                tableRow[row].addView( textView[row][col] );
            }
            // Index 0 puts each new row above the earlier ones, so Below ends up at the top and
            // Above at the bottom.
            addView( tableRow[row], 0 );//top
        }
    }
}
