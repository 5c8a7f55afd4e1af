package com.elvalio.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.elvalio.app.app.FDTheme;
import com.elvalio.kit.targetzones.TargetHeartZone;
import com.elvalio.kit.targetzones.TargetHeartZoneSet;
import com.elvalio.kit.util.ColorUtil;

/**
 * A bar of the heart zones of a zone set, from its lowest to its highest BPM, each zone in its
 * chart color, with a marker at the current heart rate. Without a zone set it stays empty.
 */
public class HeartZoneLiveSeekBar extends View {

    private TargetHeartZoneSet zoneSet;
    private int bpm;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public HeartZoneLiveSeekBar(Context context) {
        super(context);
    }

    public HeartZoneLiveSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initData(TargetHeartZoneSet zoneSet) {
        this.zoneSet = zoneSet;
        invalidate();
    }

    public void refresh(int bpm) {
        this.bpm = bpm;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (zoneSet == null || zoneSet.getNum() == 0) {
            return;
        }
        float min = zoneSet.getMinBPM();
        float range = Math.max(1, zoneSet.getMaxBPM() - min);
        float barHeight = getHeight() / 2f;

        for (int i = 0; i < zoneSet.getNum(); i++) {
            TargetHeartZone zone = zoneSet.getTargetHeartZone(i);
            paint.setColor(ColorUtil.getChartZoneFillColor(i));
            canvas.drawRect(getWidth() * (zone.getMinBPM() - min) / range, barHeight / 2,
                    getWidth() * (zone.getMaxBPM() - min) / range, barHeight * 3 / 2, paint);
        }

        if (bpm > 0) {
            float x = getWidth() * Math.max(0, Math.min(1, (bpm - min) / range));
            paint.setColor(FDTheme.getTextColor());
            canvas.drawRect(x - 3, 0, x + 3, getHeight(), paint);
        }
    }
}
