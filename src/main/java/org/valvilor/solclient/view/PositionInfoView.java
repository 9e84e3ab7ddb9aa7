/*
 * Shows a translucent two-line readout in the bottom-left of the view: course and distance from
 * the boat to a pointed-at position, and the wind there at the forecast time. setUpdatedData
 * computes and caches these values and requests a redraw only while the view is visible. onDraw
 * formats the cached values and sizes the background box to the wider of the two lines. The view
 * starts invisible and is toggled by show and hide.
 */
package org.valvilor.solclient.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Logger;

import org.valvilor.calc.NavigationCalculationHelper;
import org.valvilor.calc.Position;
import org.valvilor.dto.MyBoat;
import org.valvilor.dto.WeatherData;
import org.valvilor.dto.WindVector;

public class PositionInfoView extends View {

    private Logger log = Logger.getLogger(getClass().getName());
    private Paint textPaint;
    private Paint backgroundPaint;
    private double course = 0;
    private double distance = 0;
    /**
     * Locale.US fixes the decimal point and the grouping comma, so values print like 1,234.5
     * whatever the device locale is.
     */
    private DecimalFormat decimalFormatter = new DecimalFormat("#,###,###,##0.0", new DecimalFormatSymbols(Locale.US));
    private WindVector windVector;
    private int textRowSize = 40;

    public PositionInfoView(Context context) {
        super(context);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(0xffeeeeee);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setStrokeWidth(1.2f);
        textPaint.setTextSize(28);
        // Row height is the text size plus 2 px, which is 30 for size 28; onDraw places both rows
        // and the box from it.
        textRowSize = Math.round(textPaint.getTextSize() + 2);

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(0x88888888);
        backgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        setVisibility(View.INVISIBLE);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.INVISIBLE);
    }

    public void setUpdatedData(Date forecastTime, MyBoat boat, WeatherData weather, Position mousePosition) {
        // Course and distance run from the boat to the pointed position; onDraw labels them in deg
        // and nm.
        course = NavigationCalculationHelper.getTrueRhumblineCourseFromTwoPos(boat.getPosition(), mousePosition);
        distance = NavigationCalculationHelper.calculateDistanceforPositions(boat.getPosition(), mousePosition);
        // Before the first weather load there is no wind to show yet.
        windVector = weather == null ? null : weather.getWindVector(forecastTime, mousePosition.longitude, mousePosition.latitude);
        // While hidden, the values are only cached and are drawn once the view is shown.
        if (getVisibility() == View.VISIBLE) {
            postInvalidate(); // Redraw the view if it is visible
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        String text = "Angle: " + decimalFormatter.format(course) + " deg, Distance: " + decimalFormatter.format(distance) + " nm";
        float textWidth = textPaint.measureText(text);

        String weatherText = windVector == null ? "TWS: -- kn, TWD: -- deg" :
                "TWS: " + decimalFormatter.format(windVector.getWindMagnitudeInKnots()) + " kn, TWD: " + decimalFormatter.format(windVector.getWindDirection()) + " deg";
        float weatherTextWidth = textPaint.measureText(weatherText);
        // The background box is as wide as the longer of the two lines.
        if (weatherTextWidth > textWidth) {
            textWidth = weatherTextWidth;
        }
        // The box rises two rows plus 4 px from the bottom edge and spans the text width with 2 px
        // on each side, e.g. a height of 800 gives a top of 736.
        Rect rect = new Rect(0, getHeight() - (textRowSize * 2) - 4, (int) (textWidth + 4), getHeight());
        canvas.drawRect(rect, backgroundPaint);
        // Each baseline sits 6 px above the bottom of its row, and the first line is one row
        // height above the second.
        canvas.drawText(text, 2, getHeight() - textRowSize - 6, textPaint);
        canvas.drawText(weatherText, 2, getHeight() - 6, textPaint);
    }
}
