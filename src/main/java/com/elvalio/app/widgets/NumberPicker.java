/*
 * A numeric spinner widget: an editable number field between increment and decrement buttons, with
 * an optional units label. The int value is the shared state. Button taps step it by one within
 * minimum..maximum and wrap at either end, and every change is written back through
 * setValueTextWithValue. Holding a button sets autoIncrement or autoDecrement and starts a chain
 * of RepetetiveUpdater runnables on the handler; the touch listeners end the chain by clearing the
 * flag on release. getValue reads the text field back, so typed input becomes the value on the
 * next read.
 */
package com.elvalio.app.widgets;

import android.content.Context;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvalio.app.R;

import java.util.Locale;

public class NumberPicker extends LinearLayout {
    /**
     * Interval in milliseconds between repeated steps while a button is held, which gives about 20
     * steps per second.
     */
    private final long REPEAT_DELAY = 50;
    private int minimum = 0;
    private int maximum = 99;
    private int value = 0;

    private Button increment;
    private Button decrement;
    private EditText valueText;
    private TextView unitsText;
    private boolean shouldPadWithZero;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the view, and the repeating runnables run on that thread.
     */
    private Handler repeatUpdateHandler = new Handler();

    private boolean autoIncrement = false;
    private boolean autoDecrement = false;

    /**
     * Each run does one step and schedules a fresh instance 50 ms later while its flag is still
     * set. Once the flag is cleared, the next run does nothing and the chain ends. If both flags
     * were set, increment takes priority.
     */
    class RepetetiveUpdater implements Runnable {
        public void run() {
            if( autoIncrement ){
                increment();
                repeatUpdateHandler.postDelayed( new RepetetiveUpdater(), REPEAT_DELAY );
            } else if( autoDecrement ){
                decrement();
                repeatUpdateHandler.postDelayed( new RepetetiveUpdater(), REPEAT_DELAY );
            }
        }
    }

    /**
     * Used for inflation from XML; shouldPadWithZero stays false here until setShouldPadWithZero
     * is called.
     */
    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.number_picker, this);
        this.increment = (Button)findViewById(R.id.inc_button);
        this.decrement = (Button)findViewById(R.id.dec_button);
        this.unitsText = (TextView)findViewById(R.id.units_text);

        valueText = (EditText)findViewById(R.id.value_text);
        // Must come after valueText is looked up, since it writes the initial 0 into it.
        initValueEditText();
        initOnClickListeners();
    }

    public NumberPicker(Context context, boolean shouldPadWithZero) {
        super(context);
        inflate(context, R.layout.number_picker, this);
        this.increment = (Button)findViewById(R.id.inc_button);
        this.decrement = (Button)findViewById(R.id.dec_button);
        this.unitsText = (TextView)findViewById(R.id.units_text);

        valueText = (EditText)findViewById(R.id.value_text);
        this.shouldPadWithZero = shouldPadWithZero;
        initValueEditText();
        initOnClickListeners();
    }

    private void initValueEditText() {
        value = 0;
        setValueTextWithValue(value);
        valueText.setInputType( InputType.TYPE_CLASS_NUMBER );
    }

    public void initOnClickListeners(){
        increment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                increment();
            }
        });

        increment.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The flag is set before posting so the first run already sees it and steps at
                // once.
                autoIncrement = true;
                repeatUpdateHandler.post( new RepetetiveUpdater() );
                return false;
            }
        });

        increment.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Only ACTION_UP or ACTION_CANCEL stops repeating. Returning false keeps the button's normal click
                // and long-click handling.
                if( (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) && autoIncrement ){
                    autoIncrement = false;
                }
                return false;
            }
        });

        decrement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                decrement();
            }
        });

        decrement.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                autoDecrement = true;
                repeatUpdateHandler.post( new RepetetiveUpdater() );
                return false;
            }
        });

        decrement.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if( (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) && autoDecrement ){
                    autoDecrement = false;
                }
                return false;
            }
        });
    }

    /**
     * Steps up by one and wraps from maximum to minimum; with range 0..59, 59 becomes 0. If value
     * lies above maximum (after setRange narrowed the range), neither branch applies and only the
     * text is refreshed.
     */
    public void increment(){
        if( value < maximum) {
            value += 1;
        } else if( value == maximum) {
            value = minimum;
        }
        setValueTextWithValue(value);
    }

    /**
     * Mirror of increment: with range 0..59, 0 becomes 59.
     */
    public void decrement() {
        if( value > minimum ) {
            value -= 1;
        } else if( value == minimum) {
            value = maximum;
        }
        setValueTextWithValue(value);
    }

    public int getValue() {
        try {
            // Whatever is typed is stored as-is without clamping to the range, so later steps
            // start from it.
            value = Integer.parseInt(valueText.getText().toString());
        } catch (NumberFormatException e) {
            // Keep the last stored value when the field holds no parsable number.
        }
        return value;
    }

    /**
     * Values above maximum are clamped to it, e.g. 120 with maximum 99 becomes 99. Any negative
     * value is ignored and leaves the current value and text unchanged. Minimum is not checked
     * here.
     */
    public void setValue(int value) {
        if (value > maximum) { value = maximum; }
        if (value < 0) { return; }
        this.value = value;
        setValueTextWithValue(value);
    }

    public void setValueTextWithValue(int value) {
        // Only single-digit values get the leading zero, e.g. 7 shows as "07" and 12 as "12".
        if (shouldPadWithZero && (value < 10)) {
            valueText.setText(String.format(Locale.US, "0%d", value));
        } else {
            valueText.setText(Integer.toString(value));
        }
    }

    /**
     * Only stores the bounds; the current value and its text are not adjusted to fit.
     */
    public void setRange(int minimum, int maximum){
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public void setMaxInputLength(int maxLength) {
        // Replaces every filter on the field with a single length limit, e.g. 2 allows at most two
        // typed digits.
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(maxLength);
        valueText.setFilters(filterArray);
    }

    public void setUnitsText(String unitString) {
        unitsText.setText(unitString);
    }

    public boolean getShouldPadWithZero() { return this.shouldPadWithZero; }
    public void setShouldPadWithZero(boolean b) { this.shouldPadWithZero = b; }
}
