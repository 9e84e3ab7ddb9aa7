/*
 * Draws a boat's speed polar for the current true wind speed as a small diagram, with markers for
 * the best upwind and downwind VMG and, when a race course is known, the best VMC toward the next
 * mark on each tack, plus a line for the boat's heading relative to the wind. Callers set the
 * polar with setPolarData, then feed heading and wind through setCourseAndTwd, which converts wind
 * speed to knots, recomputes the VMG data when that speed changes, and asks for a redraw only
 * while the view is visible. Both recalculations read polarData, so it has to be set before the
 * first setCourseAndTwd call. onDraw draws the polar paths first, because they return the
 * speed-to-pixel scale that the markers reuse. The wind comes from straight up, starboard angles
 * are drawn to the right and port angles to the left.
 */
package org.valvilor.solclient.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.View;

import java.util.List;
import java.util.logging.Logger;

import org.valvilor.calc.NavigationCalculationHelper;
import org.valvilor.calc.Position;
import org.valvilor.dto.BoatPolarData;
import org.valvilor.dto.Course;
import org.valvilor.dto.MyBoat;
import org.valvilor.dto.Waypoint;

/**
 * View for showing performance boat polars.
 */
public class SailPolarDiagram extends View {
    private Logger log = Logger.getLogger(this.getClass().getName());
    private Paint polarPaint;
    private Paint vmgMarkPaint;
    private Paint vmcMarkPaint;
    private Paint courseLinePaint;
    private Paint backgroundPaint;
    private Paint textPaint;
    private BoatPolarData polarData;
    private double course = 0;
    private double twd = 0;
    /**
     * True wind speed in knots, not m/s. It is the key for every polar lookup and is compared on
     * each update to decide whether VMG must be recomputed.
     */
    private double tws = 0;
    /**
     * Reset and rebuilt on every draw, so the same two Path objects serve every frame.
     */
    private Path starboardPath;
    private Path portPath;

    /**
     * Best upwind and downwind VMG for the current tws. It is null until the first setCourseAndTwd
     * call, and onDraw dereferences it without a check.
     */
    private VMGData vmgData;
    /**
     * Best VMC toward the next mark on each tack; null until a course with a next mark is given.
     */
    private VMCData vmcData;

    public SailPolarDiagram(Context context) {
        super(context);

        polarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        polarPaint.setColor(Color.RED);
        polarPaint.setStyle(Paint.Style.STROKE);
        polarPaint.setStrokeWidth(1.5f);
        vmgMarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        vmgMarkPaint.setColor(Color.BLUE);
        vmgMarkPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        vmgMarkPaint.setStrokeWidth(1f);
        vmcMarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        vmcMarkPaint.setColor(Color.GREEN);
        vmcMarkPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        vmcMarkPaint.setStrokeWidth(1f);

        courseLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        courseLinePaint.setColor(Color.BLACK);
        courseLinePaint.setStyle(Paint.Style.STROKE);
        courseLinePaint.setStrokeWidth(2f);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.LTGRAY);
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setStrokeWidth(1.5f);
        textPaint.setTextSize(18f);

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // ARGB colour whose alpha byte is 0x88, which gives a partly transparent grey behind the
        // diagram.
        backgroundPaint.setColor(0x88888888);
        backgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        starboardPath = new Path();
        portPath = new Path();

        // The view should be hidden by default
        this.setVisibility(View.INVISIBLE);
    }

    /**
     * Set polar data for this view.
     * 
     * @param polarData
     */
    public void setPolarData(BoatPolarData polarData) {
        this.polarData = polarData;
    }

    /**
     * Show the view
     */
    public void show() {
        this.setVisibility(View.VISIBLE);
    }

    /**
     * Hide the view
     */
    public void hide() {
        this.setVisibility(View.INVISIBLE);
    }

    /**
     * Course and twd are in degrees and tws is in m/s. For example, 5 m/s becomes about 9.72
     * knots.
     */
    public void setCourseAndTwd(double course, double twd, double tws) {
        double oldTws = this.tws;
        this.course = course;
        this.twd = twd;
        // Convert m/s to knots
        this.tws = tws / 0.51444444444;

        // Recalculate VMG data if null or new TWS
        if (vmgData == null || this.tws != oldTws) {
            reCalculateVmgData();
        }

        // postInvalidate only schedules a redraw and may be called from a non-UI thread. No redraw
        // is requested while the view is hidden, and show() does not trigger one itself.
        if (this.getVisibility() == View.VISIBLE) {
            this.postInvalidate();

        }
    }

    /**
     * Takes TWD and TWS from the boat, and works out the VMC toward the boat's next mark: the
     * course point at the boat's leg index (point 0 is the start, leg 1 heads for point 1).
     */
    public void setCourseAndTwd(double course, MyBoat boat, Course raceCourse) {
        // Runs first so that tws is in knots before reCalculateVmcData reads it. Note that this
        // also posts a redraw of its own.
        setCourseAndTwd(course, boat.getTrueWindDirectionDeg(), boat.getTrueWindSpeed());

        List<Waypoint> waypoints = raceCourse == null ? null : raceCourse.getWaypointsAsList();
        if (waypoints == null || waypoints.isEmpty()) {
            vmcData = null;
        } else {
            // Clamps the leg index into the list. With 3 waypoints, leg 5 picks index 2 and a
            // negative leg picks index 0.
            Waypoint mark = waypoints.get(Math.max(0, Math.min(boat.getLeg(), waypoints.size() - 1)));
            double markBearing = NavigationCalculationHelper.getInitialBearingFromTwoPositions(
                    boat.getPosition(), new Position(mark.getLatitude(), mark.getLongitude()));
            reCalculateVmcData(markBearing);
        }

        if (this.getVisibility() == View.VISIBLE) {
            this.postInvalidate();
        }
    }

    /**
     * VMC is the boat speed projected onto the bearing to the mark. Starboard angles are drawn to
     * the right, where the course is twd - twa; port ones to the left, where it is twd + twa.
     */
    private void reCalculateVmcData(double markBearing) {
        // Samples whole-degree TWAs from 0 to 180 (181 samples). Each tack's maximum starts at 0,
        // so only a positive VMC is ever recorded, and on ties the strict comparison keeps the
        // smaller angle. For example, with twd 0 and the mark at bearing 90, starboard VMC is
        // -bs·sin(twa), which is never positive, so the starboard result stays at angle 0 with VMC
        // 0. Port VMC is bs·sin(twa) and usually peaks near a beam reach.
        VMCData data = new VMCData();
        for (int twa = 0; twa <= 180; twa++) {
            double bs = polarData.getBoatSpeed(tws, (double) twa);
            double starboardVmc = bs * Math.cos(Math.toRadians(twd - twa - markBearing));
            double portVmc = bs * Math.cos(Math.toRadians(twd + twa - markBearing));
            if (starboardVmc > data.getStarboardMaxVmc()) {
                data.setStarboardVmcAngle(twa);
                data.setStarboardMaxVmc(starboardVmc);
            }
            if (portVmc > data.getPortMaxVmc()) {
                data.setPortVmcAngle(twa);
                data.setPortMaxVmc(portVmc);
            }
        }
        // Assigned only after the whole scan, so a draw never sees a half-filled result.
        vmcData = data;
    }

    private void reCalculateVmgData() {
        vmgData = new VMGData();
        // Steps 0.1 degrees by repeated addition, which gives roughly 1801 samples at angles close
        // to multiples of 0.1.
        for (double twa = 0D; twa <= 180D; twa = twa + 0.1) {
            double bs = polarData.getBoatSpeed(tws, twa);
            double vmg = bs * Math.cos(Math.toRadians(twa));
            // The minimum is the most negative VMG, meaning the best downwind angle. It starts at
            // 0, so only angles past 90 degrees with some boat speed can set it. The boat speed is
            // kept alongside so the marker can sit on the polar curve.
            if (vmg < vmgData.getMinVmg()) {
                vmgData.setMinVmgAngle(twa);
                vmgData.setMinVmg(vmg);
                vmgData.setMinVmgBs(bs);
            }
            if (vmg > vmgData.getMaxVmg()) {
                vmgData.setMaxVmgAngle(twa);
                vmgData.setMaxVmg(vmg);
                vmgData.setMaxVmgBs(bs);
            }
        }
        log.info("Max VMG: " + vmgData.getMaxVmg() + ", Max VMG angle: " + vmgData.getMaxVmgAngle());
        log.info("Min VMG: " + vmgData.getMinVmg() + ", Min VMG angle: " + vmgData.getMinVmgAngle());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final float midPointX;
        final float midPointY;
        final float radius;
        // Sizes the diagram from the smaller view dimension. The division is done in integers
        // before widening to float. For example, a 1200×605 view gives 605/6 = 100, which yields
        // centre (100,100) and radius 100.
        if (this.getWidth() > this.getHeight()) {
            midPointX = this.getHeight() / 6;
            midPointY = this.getHeight() / 6;
            radius = this.getHeight() / 6;
        } else {
            midPointX = this.getWidth() / 6;
            midPointY = this.getWidth() / 6;
            radius = this.getWidth() / 6;
        }

        log.info("Radius: " + radius);
        // Covers the diagram's bounding square, from the top-left corner to twice the radius.
        canvas.drawRect(new Rect(0, 0, (int) (radius * 2), (int) (radius * 2)), backgroundPaint);

        // The polar must be drawn first, because its return value is the pixels-per-knot scale the
        // markers need.
        float bsToRadiusMultiplier = drawPolarPaths(canvas, midPointX, midPointY, radius);
        drawVmgMarkers(canvas, midPointX, midPointY, bsToRadiusMultiplier);
        if (vmcData != null) {
            drawVmcMarkers(canvas, midPointX, midPointY, bsToRadiusMultiplier);
        }
        // Drawn last so the heading line sits on top of the curves and markers.
        drawCourseLine(canvas, midPointX, midPointY, radius);
    }

    private void drawCourseLine(Canvas canvas, final float midPointX, final float midPointY, final float radius) {
        float startX = midPointX;
        float startY = midPointY;

        // Angle twd - course is the TWA measured clockwise from straight up. For example, with
        // course 45 and twd 0 the angle is -45, so the line points up and to the left (port). The
        // line always has the full radius as its length.
        float stopX = startX + (float) (radius * Math.sin(Math.toRadians(twd - course)));
        float stopY = startY - (float) (radius * Math.cos(Math.toRadians(twd - course)));
        canvas.drawLine(startX, startY, stopX, stopY, courseLinePaint);
    }

    /**
     * Each marker sits at the boat speed, not the VMG, scaled by the polar multiplier, so it lands
     * on the curve. The port copy negates the angle, which mirrors x and leaves y unchanged.
     */
    private void drawVmgMarkers(Canvas canvas, final float midPointX, final float midPointY, float multiplier) {
        // Draw VMG markers
        float markerX;
        float markerY;
        // Starboard - Higher VMG
        markerX = midPointX + (float) ((vmgData.getMaxVmgBs() * multiplier) * Math.sin(Math.toRadians(vmgData
                .getMaxVmgAngle())));
        markerY = midPointY - (float) ((vmgData.getMaxVmgBs() * multiplier) * Math.cos(Math.toRadians(vmgData
                .getMaxVmgAngle())));
        canvas.drawCircle(markerX, markerY, 3f, vmgMarkPaint);

        // Port - Higher VMG
        markerX = (float) (midPointX + (vmgData.getMaxVmgBs() * multiplier) * Math.sin(-Math
                .toRadians(vmgData.getMaxVmgAngle())));
        markerY = (float) (midPointY - (vmgData.getMaxVmgBs() * multiplier) * Math.cos(-Math
                .toRadians(vmgData.getMaxVmgAngle())));
        canvas.drawCircle(markerX, markerY, 3f, vmgMarkPaint);

        // Starboard - Lower VMG
        markerX = midPointX + (float) ((vmgData.getMinVmgBs() * multiplier) * Math.sin(Math.toRadians(vmgData
                .getMinVmgAngle())));
        markerY = midPointY - (float) ((vmgData.getMinVmgBs() * multiplier) * Math.cos(Math.toRadians(vmgData
                .getMinVmgAngle())));
        canvas.drawCircle(markerX, markerY, 3f, vmgMarkPaint);

        // Port - Lower VMG
        markerX = (float) (midPointX + (vmgData.getMinVmgBs() * multiplier) * Math.sin(-Math
                .toRadians(vmgData.getMinVmgAngle())));
        markerY = (float) (midPointY - (vmgData.getMinVmgBs() * multiplier) * Math.cos(-Math
                .toRadians(vmgData.getMinVmgAngle())));
        canvas.drawCircle(markerX, markerY, 3f, vmgMarkPaint);
    }

    /**
     * VMCData stores only the angle and the VMC, so the boat speed is looked up again to place
     * each marker on the curve.
     */
    private void drawVmcMarkers(Canvas canvas, final float midPointX, final float midPointY, float multiplier) {
        double bs;
        float vmcX;
        float vmcY;
        // Starboard - best VMC, on the polar at its angle; a tack that gains nothing toward the
        // mark gets no marker.
        if (vmcData.getStarboardMaxVmc() > 0) {
            bs = polarData.getBoatSpeed(tws, vmcData.getStarboardVmcAngle());
            vmcX = midPointX + (float) ((bs * multiplier) * Math.sin(Math.toRadians(vmcData.getStarboardVmcAngle())));
            vmcY = midPointY - (float) ((bs * multiplier) * Math.cos(Math.toRadians(vmcData.getStarboardVmcAngle())));
            canvas.drawCircle(vmcX, vmcY, 3f, vmcMarkPaint);
        }

        // Port - best VMC
        if (vmcData.getPortMaxVmc() > 0) {
            bs = polarData.getBoatSpeed(tws, vmcData.getPortVmcAngle());
            vmcX = midPointX + (float) ((bs * multiplier) * Math.sin(-Math.toRadians(vmcData.getPortVmcAngle())));
            vmcY = midPointY - (float) ((bs * multiplier) * Math.cos(-Math.toRadians(vmcData.getPortVmcAngle())));
            canvas.drawCircle(vmcX, vmcY, 3f, vmcMarkPaint);
        }
    }

    /**
     * Works in two passes. The first stores unscaled x = sin·speed and y = cos·speed for 0 to 180
     * degrees and finds the top speed. The second scales the points so the fastest one reaches the
     * radius, then moves them to the centre. Each array holds 181 points of two coordinates each,
     * which is 362 floats.
     */
    private float drawPolarPaths(Canvas canvas, final float midPointX, final float midPointY, final float radius) {
        double maxBoatSpeed = 0;
        float[] portLine = new float[362];
        float[] starboardLine = new float[362];
        for (int angle = 0; angle < 181; angle++) {
            double boatSpeed = polarData.getBoatSpeed(tws, (double) angle);
            if (maxBoatSpeed < boatSpeed) {
                maxBoatSpeed = boatSpeed;
            }
            starboardLine[angle * 2] = (float) (Math.sin(Math.toRadians(angle)) * boatSpeed);
            starboardLine[(angle * 2) + 1] = (float) (Math.cos(Math.toRadians(angle)) * boatSpeed);
            portLine[angle * 2] = (float) (Math.sin(Math.toRadians(angle * -1)) * boatSpeed);
            portLine[(angle * 2) + 1] = (float) (Math.cos(Math.toRadians(angle * -1)) * boatSpeed);
        }
        // Pixels per knot. For example, a radius of 100 and a top speed of 8 knots give 12.5, so a
        // 6-knot point at 90 degrees lands 75 px right of the centre.
        float multiplier = (float) (radius / maxBoatSpeed);

        portPath.reset();
        starboardPath.reset();
        for (int angle = 0; angle < 181; angle++) {
            starboardLine[angle * 2] = (starboardLine[angle * 2] * multiplier) + midPointX;
            // Subtracts because canvas y grows downward, while a positive cosine (upwind) must
            // point up.
            starboardLine[(angle * 2) + 1] = midPointY - (starboardLine[(angle * 2) + 1] * multiplier);
            portLine[angle * 2] = (portLine[angle * 2] * multiplier) + midPointX;
            portLine[(angle * 2) + 1] = midPointY - (portLine[(angle * 2) + 1] * multiplier);
            // The first point of each path starts a new subpath; every later point extends it, so
            // each side is one open curve.
            if (angle == 0) {
                starboardPath.moveTo(starboardLine[angle * 2], starboardLine[(angle * 2) + 1]);
                portPath.moveTo(portLine[angle * 2], portLine[(angle * 2) + 1]);
            } else {
                starboardPath.lineTo(starboardLine[angle * 2], starboardLine[(angle * 2) + 1]);
                portPath.lineTo(portLine[angle * 2], portLine[(angle * 2) + 1]);
            }
        }

        canvas.drawPath(portPath, polarPaint);
        canvas.drawPath(starboardPath, polarPaint);
        return multiplier;
    }

    /**
     * Best VMC per tack, with the angle in whole degrees. A VMC of zero means no angle on that
     * tack made progress toward the mark.
     */
    private static class VMCData {
        private double starboardVmcAngle = 0;
        private double starboardMaxVmc = 0;
        private double portVmcAngle = 0;
        private double portMaxVmc = 0;

        public double getStarboardMaxVmc() {
            return starboardMaxVmc;
        }

        public void setStarboardMaxVmc(double starboardMaxVmc) {
            this.starboardMaxVmc = starboardMaxVmc;
        }

        public double getPortMaxVmc() {
            return portMaxVmc;
        }

        public void setPortMaxVmc(double portMaxVmc) {
            this.portMaxVmc = portMaxVmc;
        }

        public double getStarboardVmcAngle() {
            return starboardVmcAngle;
        }

        public void setStarboardVmcAngle(double starboardVmcAngle) {
            this.starboardVmcAngle = starboardVmcAngle;
        }

        public double getPortVmcAngle() {
            return portVmcAngle;
        }

        public void setPortVmcAngle(double portVmcAngle) {
            this.portVmcAngle = portVmcAngle;
        }
    }

    /**
     * The maximum VMG is the best upwind value and is positive. The minimum is the best downwind
     * value and is negative. The boat speed at each is stored for marker placement.
     */
    private static class VMGData {
        private double maxVmgAngle = 0;
        private double minVmgAngle = 0;
        private double minVmg = 0;
        private double maxVmg = 0;
        private double minVmgBs = 0;
        private double maxVmgBs = 0;

        public double getMinVmgBs() {
            return minVmgBs;
        }

        public void setMinVmgBs(double minVmgBs) {
            this.minVmgBs = minVmgBs;
        }

        public double getMaxVmgBs() {
            return maxVmgBs;
        }

        public void setMaxVmgBs(double maxVmgBs) {
            this.maxVmgBs = maxVmgBs;
        }

        public double getMaxVmgAngle() {
            return maxVmgAngle;
        }

        public double getMinVmg() {
            return minVmg;
        }

        public void setMinVmg(double minVmg) {
            this.minVmg = minVmg;
        }

        public double getMaxVmg() {
            return maxVmg;
        }

        public void setMaxVmg(double maxVmg) {
            this.maxVmg = maxVmg;
        }

        public void setMaxVmgAngle(double maxVmgAngle) {
            this.maxVmgAngle = maxVmgAngle;
        }

        public double getMinVmgAngle() {
            return minVmgAngle;
        }

        public void setMinVmgAngle(double minVmgAngle) {
            this.minVmgAngle = minVmgAngle;
        }
    }
}
