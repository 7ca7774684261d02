/*
 * Models an angle measurement made of three points, drawn as two legs, an arc between them and a
 * degree label. While placing, onDrag moves the vertex with the finger until the drag turns
 * sharply, then fixes the vertex and picks the arc direction; later drags move only the second
 * point and refresh the degree text through updateMeasure. beginDraw rebuilds the outline, arc and
 * handle paths in canvas space only when dirty is set, and places the label clear of the legs.
 * prepareForDraw builds two padded boxes around the legs in point space, which isInside uses for
 * hit testing. The state is written to and read from Parcel and XmlElement in fixed orders that
 * each writer and reader must share.
 */
package com.qualenix.photomeasures;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.qualenix.utils.BoundingBox;
import com.qualenix.utils.AppContextHolder;
import com.qualenix.utils.ErrorReporter;
import com.qualenix.utils.Geometry;
import com.qualenix.utils.Offset;
import com.qualenix.utils.TouchMetrics;
import com.qualenix.utils.XmlElement;

/**
 * Angle primitive: three points where firstPoint is the end of the first leg, vertex is the
 * point both legs start from and secondPoint is the end of the second leg. The angle is measured from the second leg
 * to the first, and clockwise picks which of the two arcs between them is reported.
 */
public class Angle extends Primitive {
    /**
     * Arc between the two legs, rebuilt in beginDraw and stroked twice in drawWithAlpha.
     */
    private Path arcPath = new Path();
    /**
     * Drawn first with a wider stroke in the border colour, so outerArcPaint on top leaves a
     * visible outline around the arc.
     */
    private Paint innerArcPaint = new Paint();
    private Paint outerArcPaint = new Paint();
    /**
     * Shared scratch vector: prepareForDraw leaves the unit second-leg direction in it, and
     * isInside later overwrites it with a point offset.
     */
    private Offset temp = Offset.of(0.0f,0.0f);
    /**
     * Origin and two edge vectors of a padded rectangle around the first leg, in point space, set
     * by prepareForDraw and read by isInside and the serializers.
     */
    private Offset leg0BoxOrigin;
    private Offset leg0BoxVector0;
    private Offset leg0BoxVector1;

    /**
     * The same kind of padded rectangle, built around the second leg.
     */
    private Offset leg1BoxOrigin;
    private Offset leg1BoxVector0;
    private Offset leg1BoxVector1;

    /**
     * Label for the angle; its totalSize drives label placement in beginDraw and its position
     * drives the hit test in isOnEdge.
     */
    protected Measure measure;

    private Offset vertex;
    private Offset secondPoint;
    /**
     * Drag state used only while placing: whether the first leg's direction has been recorded,
     * that unit direction, and the last sampled drag position.
     */
    private Boolean hasStartDirection;
    private Offset startDirection;
    private Offset lastPoint;
    /**
     * Chooses which of the two arcs between the legs is measured and drawn; set in onDrag and
     * saved in both formats.
     */
    private Boolean clockwise;
    /**
     * True only from the int constructor until onDrag sees the drag turn; the Parcel and XML
     * constructors leave it false.
     */
    private Boolean isPlacing = false;

    /**
     * Appends first point, vertex and second point as a polyline to outlinePath, using the same
     * density scale and canvasMatrix mapping as the other drawing code. It does not reset the
     * path, so the caller must reset it first.
     */
    private void buildLinePath() {
        Offset p0 = new Offset(firstPoint);
        Offset p1 = new Offset(vertex);
        Offset p2 = new Offset(secondPoint);

        p0.scale(densityScale, densityScale);
        p1.scale(densityScale, densityScale);
        p2.scale(densityScale, densityScale);
        p0.transform(canvasMatrix);
        p1.transform(canvasMatrix);
        p2.transform(canvasMatrix);

        outlinePath.moveTo(p0.x, p0.y);
        outlinePath.lineTo(p1.x, p1.y);
        outlinePath.lineTo(p2.x, p2.y);
    }
    /**
     * vertex and secondPoint start at the origin; setFirstPoint later moves all three points to
     * the first touch.
     */
    public Angle(int ID) {
        super(ID);
        vertex = Offset.of(0.0f,0.0f);
        secondPoint = Offset.of(0.0f, 0.0f);
        isPlacing = true;
        hasStartDirection = false;
        clockwise = true;

        measure = new Measure();
        measure.unit = 8;
        initPaints();
    }
    private void initPaints() {
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeCap(Paint.Cap.ROUND);
        borderPaint.setAntiAlias(true);
        borderPaint.setDither(false);

        handlePaint.setStyle(Paint.Style.STROKE);
        handlePaint.setStrokeCap(Paint.Cap.ROUND);
        handlePaint.setAntiAlias(true);
        handlePaint.setDither(false);

        innerArcPaint.setStyle(Paint.Style.STROKE);
        innerArcPaint.setStrokeCap(Paint.Cap.ROUND);
        innerArcPaint.setAntiAlias(true);
        innerArcPaint.setDither(false);

        outerArcPaint.setStyle(Paint.Style.STROKE);
        outerArcPaint.setStrokeCap(Paint.Cap.ROUND);
        outerArcPaint.setAntiAlias(true);
        outerArcPaint.setDither(false);
    }

    /**
     * Field values come from the superclass Parcel constructor; only the paints need setting up
     * here.
     */
    public Angle(Parcel in) {
        super(in);
        initPaints();
    }
    /**
     * targetPoint is the very Offset that isNearPoint picked (firstPoint, vertex or secondPoint),
     * so writing its fields moves that handle. Null means no handle is held and the call does
     * nothing.
     */
    @Override
    public void moveTargetTo(Offset p) {
        if (null == targetPoint)
            return;

        targetPoint.x = p.x;
        targetPoint.y = p.y;

        dirty = true;
        updateMeasure(false);
    }
    /**
     * Returns the longer leg length in point units.
     */
    @Override
    public float getLineScale() {
        float len0 = Offset.distance(vertex,firstPoint);
        float len1 = Offset.distance(vertex,secondPoint);
        return len0 > len1 ? len0 :  len1;
    }
    @Override
    protected void beginDraw() {
        if (dirty) {
            dirty = false;

            // Work in canvas pixels so that leg lengths can be compared directly with the label's
            // pixel size.
            Offset p0 = new Offset(firstPoint);
            Offset p1 = new Offset(vertex);
            Offset p2 = new Offset(secondPoint);

            p0.scale(densityScale, densityScale);
            p1.scale(densityScale, densityScale);
            p2.scale(densityScale, densityScale);
            p0.transform(canvasMatrix);
            p1.transform(canvasMatrix);
            p2.transform(canvasMatrix);

            outlinePath.reset();
            fillPath.reset();

            arcPath.reset();
            measure.path.reset();

            Offset leg01 = Offset.of(p0.x-p1.x,p0.y-p1.y);
            Offset leg21 = Offset.of(p2.x-p1.x,p2.y-p1.y);

            float mag = leg01.length();
            float mag2 = leg21.length();

            if ((mag < 0.0001f) || (mag2 < 0.0001f)) { // endpoints too close to vertex, just draw a line
                buildLinePath();
                return;
            }

            // Stays zero when there is no measure or it has no totalSize yet, so the label then
            // needs no room.
            Offset textSize = Offset.of(0.0f,0.0f);

            if (measure != null) {
                if (measure.totalSize != null) {
                    textSize.set(measure.totalSize.x * 1.0f, measure.totalSize.y * 1.0f);
                }
            }

            // The arc radius starts at half the label's larger side plus 30 dp times textScale,
            // and grows to half the shorter leg if that is larger. Example: legs 200 and 120 px,
            // label 80x40 px, 30 dp taken as 60 px, textScale 1: 40 + 60 = 100, and since half of
            // 120 is 60 (not above 100) the radius stays 100.
            float minFittingLen = mag < mag2 ? mag : mag2;
            float fittingRad = minFittingLen/2.0f;
            float textFitRad = (textSize.x > textSize.y) ? textSize.x/2.0f : textSize.y/2.0f;

            float arcRad = textFitRad + (AppContextHolder.dpToPixels(30.0f) * textScale);

            if (fittingRad > arcRad) {
                arcRad = fittingRad;
            }

            // Normalise both legs so the bisector and the perpendicular offsets below have unit
            // length.
            leg01.divide(mag,mag);
            leg21.divide(mag2,mag2);

            float leg01ang = (float) Math.atan2(leg01.y,leg01.x);
            float leg21ang = (float) Math.atan2(leg21.y,leg21.x);

            Offset corner = Offset.of(0.0f,0.0f);

            // bisector of the two legs; degenerate when they point in opposite directions
            Offset forward = Offset.add(leg01, leg21);
            float forwardMag = forward.length();
            // Legs point in opposite directions, so the bisector is undefined; place the label
            // arcRad away along a perpendicular, (-y, x), to the first leg when clockwise and to
            // the second leg otherwise.
            if (forwardMag < 0.0001f) {
                if (clockwise) {
                    corner.set(p1.x - (leg01.y * arcRad), p1.y + (leg01.x * arcRad));
                } else {
                    corner.set(p1.x - (leg21.y * arcRad), p1.y + (leg21.x * arcRad));
                }
            } else {
                // Signed sweep from the second leg to the first, wrapped to (-180, 180] by
                // atan2(sin, cos), then made non-positive for clockwise or non-negative otherwise.
                // Example: a raw difference of 90 degrees gives -270 when clockwise and 90 when
                // not.
                float appliedLeg01Angle = leg01ang - leg21ang;

                if (clockwise) {
                    appliedLeg01Angle = (float) Math.atan2(Math.sin(appliedLeg01Angle), Math.cos(appliedLeg01Angle))
                            / ((float) Math.PI);
                    appliedLeg01Angle *= 180.0f;
                    if (appliedLeg01Angle > 0)
                        appliedLeg01Angle = appliedLeg01Angle - 360.0f;
                } else {
                    appliedLeg01Angle = (float) Math.atan2(Math.sin(appliedLeg01Angle), Math.cos(appliedLeg01Angle))
                            / ((float) Math.PI);
                    appliedLeg01Angle *= 180.0f;
                    if (appliedLeg01Angle < 0)
                        appliedLeg01Angle = 360.0f + appliedLeg01Angle;
                }

                forward.divide(forwardMag, forwardMag);

                if ((appliedLeg01Angle > 180) || (appliedLeg01Angle < -180)) // reflex angle: place label opposite the bisector
                {
                    corner.set(p1.x - (forward.x * arcRad), p1.y - (forward.y * arcRad));
                } else {
                    // For angles up to 180, the narrower the angle the further out the label goes:
                    // factor (90 - |a|) / 90, floored at 0. At 30 degrees the factor is 0.667, so
                    // the label sits arcRad + 0.667 * fittingRad from the vertex; at 90 or wider
                    // it sits at just arcRad.
                    float fitRadFactor = (90 - Math.abs(appliedLeg01Angle)) / 90.0f;
                    fitRadFactor = Math.max(0,fitRadFactor);
                    corner.set(p1.x + (forward.x * (arcRad+(fitRadFactor * fittingRad))), p1.y + (forward.y * (arcRad+(fitRadFactor * fittingRad))));
                }
            }
            // Padded label box around corner; t0–t3 and t2–t1 are its two diagonals.
            float padw = textScale * 10;

            Offset text_box_scale = Offset.of((textSize.x / 2.0f) + padw, (textSize.y / 2.0f) + padw);
            Offset t0 = Offset.of(corner.x-text_box_scale.x, corner.y-text_box_scale.y);
            Offset t1 = Offset.of(corner.x-text_box_scale.x, corner.y+text_box_scale.y);
            Offset t2 = Offset.of(corner.x+text_box_scale.x, corner.y-text_box_scale.y);
            Offset t3 = Offset.of(corner.x+text_box_scale.x, corner.y+text_box_scale.y);

            // Treats the label as overlapping the drawing when either diagonal of its box crosses
            // either leg.
            Boolean textOnBrace = (Offset.segmentsIntersect(t0,t3,p1,p0) || Offset.segmentsIntersect(t0,t3,p1,p2) ||
                    Offset.segmentsIntersect(t2,t1,p1,p0) || Offset.segmentsIntersect(t2,t1,p1,p2));

            if (!textOnBrace) {
                measure.moveTo(computeBounds(corner,textSize));
            } else {
                // On overlap, move the label to a point arcRad along the second leg, pushed
                // sideways by 30 * textScale (flipped for clockwise). The vertical push is tripled
                // when both custom and main text show, and 1.5 times otherwise, to clear a taller
                // label.
                float nudge = 1.0f;
                float outwardScale = 30.0f;
                Offset alternate = Offset.of(leg21.y*outwardScale*nudge*textScale,((-leg21.x)*outwardScale*nudge*textScale));

                if (clockwise)
                    alternate.set(-alternate.x, -alternate.y);

                float multiplier = (measure.showCustom && measure.showMain) ? 3.0f : 1.5f;

                corner.set((p1.x+(leg21.x*arcRad))+alternate.x,(p1.y+(leg21.y*arcRad))+(multiplier*alternate.y));

                // A label pushed to the right (or not sideways at all) is right-aligned at the
                // bounds; one pushed left is centred on them.
                if (alternate.x >= 0) {
                    measure.alignRightAt(computeBounds(corner,textSize));
                } else {
                    measure.centerOn(computeBounds(corner,textSize));
                }
            }
            if (textOnBrace) {
                // Radius capped by the shorter leg so the arc never reaches past either leg's end.
                float clippedRad = Math.min(arcRad, minFittingLen);
                RectF inner = new RectF(p1.x - clippedRad, p1.y - clippedRad,
                        p1.x + clippedRad, p1.y + clippedRad);

                // Sweep in degrees from the second leg's angle, using the raw difference of the
                // two angles and then the same sign rule as above. Example: leg 170, leg21Deg -170
                // gives 340, which becomes -20 when clockwise and stays 340 otherwise.
                float leg = leg01ang/((float) Math.PI);
                leg *= 180.0f;
                float leg21Deg = leg21ang/((float) Math.PI);
                leg21Deg *= 180.0f;
                float thetaA;

                if (clockwise) {
                    thetaA = leg-leg21Deg;
                    if (thetaA > 0)
                        thetaA = thetaA - 360.0f;

                } else {
                    thetaA = leg-leg21Deg;
                    if (thetaA < 0)
                        thetaA = 360.0f + thetaA;

                }
                arcPath.addArc(inner, leg21Deg, thetaA);
            } else {
                float leg = leg01ang/((float) Math.PI);
                leg *= 180.0f;
                float leg21Deg = leg21ang/((float) Math.PI);
                leg21Deg *= 180.0f;
                float thetaA;

                if (clockwise) {
                    thetaA = leg-leg21Deg;
                    if (thetaA > 0)
                        thetaA = thetaA - 360.0f;

                } else {
                    thetaA = leg-leg21Deg;
                    if (thetaA < 0)
                        thetaA = 360.0f + thetaA;
                }

                // shrink the arc so it stays clear of the label box
                Offset center = Offset.of((t0.x+t3.x)/2.0f,(t0.y+t3.y)/2.0f);
                float length;
                // Nearest squared distance from the vertex to the label box: its centre, its four
                // corners and where the line from the centre to the vertex meets each of the four
                // edge lines, with crossing reused for each edge.
                float minDist = Offset.distanceSquared(center, p1);
                minDist = Math.min(minDist, Offset.distanceSquared(t0,p1));
                minDist = Math.min(minDist,Offset.distanceSquared(t1,p1));
                minDist = Math.min(minDist,Offset.distanceSquared(t2,p1));
                minDist = Math.min(minDist,Offset.distanceSquared(t3,p1));
                Offset crossing = new Offset(center);
                Offset.intersection(t1,t3,center,p1,crossing);
                minDist = Math.min(minDist,Offset.distanceSquared(crossing,p1));
                Offset.intersection(t2,t3,center,p1,crossing);
                minDist = Math.min(minDist,Offset.distanceSquared(crossing,p1));
                Offset.intersection(t0,t1,center,p1,crossing);
                minDist = Math.min(minDist,Offset.distanceSquared(crossing,p1));
                Offset.intersection(t0,t2,center,p1,crossing);
                minDist = Math.min(minDist,Offset.distanceSquared(crossing,p1));

                // Leave a 5 dp gap between arc and label, never below zero and never beyond the
                // shorter leg. Example: nearest point 110 px, 5 dp taken as 10 px, shorter leg 150
                // px: radius 100.
                length = Math.max(0,((float) Math.sqrt(minDist)) - AppContextHolder.dpToPixels(5.0f));
                length = Math.min(length,minFittingLen);

                RectF outer = new RectF(p1.x - length, p1.y - length,
                        p1.x + length, p1.y + length);
                arcPath.addArc(outer,leg21Deg,thetaA);
            }
            // Legs and handle circles are added after the arc; outlinePath and fillPath were reset
            // at the top, so nothing accumulates across frames.
            buildLinePath();
            updateCirclePath();
        }
    }
    /**
     * All three points start at the touch location, so the angle stays degenerate until onDrag
     * separates them.
     */
    @Override
    public void setFirstPoint(Offset point) {
        firstPoint = new Offset(point);
        vertex = new Offset(point);
        secondPoint = new Offset(point);
    }
    @Override
    public void drawWithAlpha(int colorValue, int borderColor, Boolean showFill, Canvas canvas) {
        // Stroke widths grow with both textScale and the vertical view scale; each border stroke
        // is one unit wider than the coloured stroke drawn over it.
        float absScale = textScale * scaleY;

        borderPaint.setStrokeWidth(7 * absScale);
        borderPaint.setColor(borderColor);
        handlePaint.setStrokeWidth(6 * absScale);
        handlePaint.setColor(colorValue);

        innerArcPaint.setStrokeWidth(7 * absScale);
        innerArcPaint.setColor(borderColor);
        outerArcPaint.setStrokeWidth(6 * absScale);
        outerArcPaint.setColor(colorValue);

        borderPaint.setAlpha(alpha);
        handlePaint.setAlpha(alpha);
        innerArcPaint.setAlpha(alpha);
        outerArcPaint.setAlpha(alpha);

        // The label is drawn first so that the arc and legs sit on top of it.
        if (measure != null) {
             Offset adjusted = new Offset(measure.position);
             adjusted.transform(canvasMatrix);
             measure.setColors(colorValue, borderColor);
             measure.draw(canvas);
        }
        canvas.drawPath(arcPath, innerArcPaint);
        canvas.drawPath(arcPath, outerArcPaint);
        canvas.drawPath(outlinePath, borderPaint);
        canvas.drawPath(outlinePath, handlePaint);

        // Handle circles appear only when fill is requested and the shape is not locked.
        if (showFill && !locked) {
            canvas.drawPath(fillPath, fillPaint);
            canvas.drawPath(fillPath, strokePaint);
        }
    }
    /**
     * Hit test on the label alone: a box centred on measure.position whose sides are each at least
     * twice the touch radius. It misses when measure.visibility is 2 or the label has no size or
     * position yet.
     */
    @Override
    public Boolean isOnEdge(Offset testPoint) {

        Boolean ret = false;
        if (2 == measure.visibility) {
            return ret;
        }
        Offset size = measure.totalSize;
        Offset pos = measure.position;
        if ((size == null) || (pos == null)) {
            return ret;
        }

        float limitScale = TouchMetrics.touchRadius * 2.0f;

        float boxWidth = limitScale;
        if (size.x > limitScale)
            boxWidth = size.x;
        float boxHeight = limitScale;
        if (size.y > limitScale)
            boxHeight = size.y;

        Offset lowerLeft = Offset.of(pos.x - (boxWidth / 2),pos.y - (boxHeight / 2));

        BoundingBox hitBox = BoundingBox.make(lowerLeft.x,lowerLeft.y,boxWidth,boxHeight);

        // measure.position is in canvas pixels, so the touch is mapped with the same density scale
        // and canvasMatrix used for drawing.
        Offset camPoint = new Offset(testPoint);
        camPoint.scale(densityScale,densityScale);
        camPoint.transform(canvasMatrix);

        return hitBox.contains(camPoint);
    }
    /**
     * A point is inside a leg's box when its offset from the box origin projects onto each edge
     * vector between 0 and that edge's squared length. The second box is tested only when its edge
     * vectors are not both near zero, and a miss on both boxes falls back to the label. If
     * prepareForDraw has not yet built the boxes, the null fields throw and the method returns
     * false.
     */
    @Override
    public Boolean isInside(Offset p) {
        try {
            offset.set(p.x - leg0BoxOrigin.x, p.y - leg0BoxOrigin.y);
            float geometricDotProduct = Offset.dot(offset, leg0BoxVector0);
            if (0.0f <= geometricDotProduct && geometricDotProduct <= Offset.dot(leg0BoxVector0, leg0BoxVector0)) {
                geometricDotProduct = Offset.dot(offset, leg0BoxVector1);
                if (0.0f <= geometricDotProduct && geometricDotProduct <= Offset.dot(leg0BoxVector1, leg0BoxVector1)) {
                    return true;
                }
            }
            if ((Offset.dot(leg1BoxVector0, leg1BoxVector0) + Offset.dot(leg1BoxVector1, leg1BoxVector1)) > 0.0001f) {
                temp.set(p.x - leg1BoxOrigin.x, p.y - leg1BoxOrigin.y);
                geometricDotProduct = Offset.dot(temp, leg1BoxVector0);
                if (0.0f <= geometricDotProduct && geometricDotProduct <= Offset.dot(leg1BoxVector0, leg1BoxVector0)) {
                    geometricDotProduct = Offset.dot(temp, leg1BoxVector1);
                    if (0.0f <= geometricDotProduct && geometricDotProduct <= Offset.dot(leg1BoxVector1, leg1BoxVector1)) {
                        return true;
                    }
                }
            }
            return isOnEdge(p);

        } catch (Exception ex) {
            return false;
        }
    }
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Builds the leg boxes and refreshes the label text; any exception is reported and leaves the
     * earlier boxes in place.
     */
    @Override
    public void prepareForDraw() {
        try {
            // lineLength converts the touch radius into point units, so the boxes stay the same
            // size on screen at any zoom or text scale.
            float definiteScaleX = scaleX * textScale;
            float lineLength = TouchMetrics.touchRadius/definiteScaleX;

            offset.set(firstPoint.x-vertex.x,firstPoint.y-vertex.y);
            float mag = offset.length();
            if (mag < 0.0001f) {
                offset.set(0,0);
            } else
            {
                offset.divide(mag,mag);
            }
            // A locked angle whose second leg has collapsed gets a second point one first-leg
            // length away from the vertex, at right angles to the first leg, and its degree text
            // is then recomputed.
            if (locked) {
                if (Offset.distance(vertex,secondPoint) < 0.0001f) {
                    Offset leg0 = Offset.of((firstPoint.x-vertex.x),
                            (firstPoint.y-vertex.y));
                    Offset perp = Offset.of(-leg0.y,leg0.x);
                    secondPoint = Offset.of(vertex.x+perp.x,vertex.y+perp.y);

                    updateMeasure(true);
                }
            }
            temp.set(secondPoint.x-vertex.x,secondPoint.y-vertex.y);
            float mag2 = temp.length();
            if (mag2 < 0.0001f) {
                temp.set(0,0);
            } else
            {
                temp.divide(mag2,mag2);
            }

            // Each box starts lineLength behind the vertex and lineLength to one side, then runs
            // the leg length plus 2 * lineLength along the leg and 2 * lineLength across it.
            // Example: first leg along +x of length 100 with lineLength 20 gives origin vertex -
            // (20, 20), vector0 (140, 0) and vector1 (0, 40).
            Offset perpV0 = Offset.of(offset.y,-offset.x);
            Offset perpV1 = Offset.of(temp.y,-temp.x);

            Offset adjustOffset = Offset.of(offset.x * lineLength - perpV0.x * lineLength, offset.y * lineLength - perpV0.y * lineLength);
            leg0BoxOrigin = Offset.of(vertex.x - adjustOffset.x, vertex.y - adjustOffset.y);

            Offset leg0End = Offset.of(0,0);
            leg0End.set((offset.x * mag) + (offset.x * 2.0f * lineLength), (offset.y * mag) + (offset.y * 2.0f * lineLength));

            leg0BoxVector0 = leg0End;

            leg0BoxVector1 = Offset.of(-perpV0.x * 2.0f * lineLength, -perpV0.y * 2.0f * lineLength);

            adjustOffset = Offset.of(temp.x * lineLength - perpV1.x * lineLength, temp.y * lineLength - perpV1.y * lineLength);
            leg1BoxOrigin = Offset.of(vertex.x - adjustOffset.x, vertex.y - adjustOffset.y);

            Offset leg1End = Offset.of((temp.x * mag2) + (temp.x * 2.0f * lineLength), (temp.y * mag2) + (temp.y * 2.0f * lineLength));

            leg1BoxVector0 = leg1End;

            leg1BoxVector1 = Offset.of(-perpV1.x*2.0f*lineLength, -perpV1.y*2.0f*lineLength);

            // Clears locked, so the perpendicular repair above runs at most once per lock.
            locked = false;
            measure.updateText();
        } catch (Exception ex) {
            ErrorReporter.report(ex);
        }
    }
    /**
     * Field order here must match readFromParcel: a measure-present flag and the measure, vertex,
     * secondPoint, the six box values, then clockwise.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        Boolean bl = measure != null;
        out.writeInt(bl ? 1 : 0);
        if (bl)
            out.writeParcelable(measure, flags);

        out.writeFloat(vertex.x);
        out.writeFloat(vertex.y);

        out.writeFloat(secondPoint.x);
        out.writeFloat(secondPoint.y);

        out.writeFloat(leg0BoxOrigin.x);
        out.writeFloat(leg0BoxOrigin.y);

        out.writeFloat(leg0BoxVector0.x);
        out.writeFloat(leg0BoxVector0.y);

        out.writeFloat(leg0BoxVector1.x);
        out.writeFloat(leg0BoxVector1.y);

        out.writeFloat(leg1BoxOrigin.x);
        out.writeFloat(leg1BoxOrigin.y);

        out.writeFloat(leg1BoxVector0.x);
        out.writeFloat(leg1BoxVector0.y);

        out.writeFloat(leg1BoxVector1.x);
        out.writeFloat(leg1BoxVector1.y);

        out.writeInt(clockwise ? 1 : 0);
    }
    @Override
    public void readFromParcel(Parcel in) {
        java.lang.ClassLoader cl;
        super.readFromParcel(in);

        // Measure's class loader is used to rebuild the nested parcelable label.
        cl = Measure.class.getClassLoader();

        Boolean bl = false;

        int value = in.readInt();
        bl = value != 0;

        if (bl)
            measure = in.readParcelable(cl);
        else measure = null;

        vertex = Offset.of(in.readFloat(),in.readFloat());

        secondPoint = Offset.of(in.readFloat(),in.readFloat());

        leg0BoxOrigin = Offset.of(in.readFloat(),in.readFloat());

        leg0BoxVector0 = Offset.of(in.readFloat(),in.readFloat());

        leg0BoxVector1 = Offset.of(in.readFloat(),in.readFloat());

        leg1BoxOrigin = Offset.of(in.readFloat(),in.readFloat());

        leg1BoxVector0 = Offset.of(in.readFloat(),in.readFloat());

        leg1BoxVector1 = Offset.of(in.readFloat(),in.readFloat());

        clockwise = in.readInt() == 0 ? false : true;
    }
    /**
     * Reads the same keys that writeTo writes; when the element has no Measure child a new empty
     * Measure is used instead.
     */
    public Angle(XmlElement e) {
        super(e);

        vertex = Offset.of(e.getFloat("P1.x"),e.getFloat("P1.y"));
        secondPoint = Offset.of(e.getFloat("P2.x"),e.getFloat("P2.y"));
        leg0BoxOrigin = Offset.of(e.getFloat("L0BBO.x"),e.getFloat("L0BBO.y"));
        leg0BoxVector0 = Offset.of(e.getFloat("L0BBv0.x"),e.getFloat("L0BBv0.y"));
        leg0BoxVector1 = Offset.of(e.getFloat("L0BBv1.x"),e.getFloat("L0BBv1.y"));
        leg1BoxOrigin = Offset.of(e.getFloat("L1BBO.x"),e.getFloat("L1BBO.y"));
        leg1BoxVector0 = Offset.of(e.getFloat("L1BBv0.x"),e.getFloat("L1BBv0.y"));
        leg1BoxVector1 = Offset.of(e.getFloat("L1BBv1.x"),e.getFloat("L1BBv1.y"));
        clockwise = e.getBoolean("CW");

        measure = (Measure) e.getChildObject("Measure");
        if (measure == null) {
            measure = new Measure();
        }

        initPaints();
    }
    /**
     * Writes the state into e. Its keys must stay in step with the XML constructor.
     */
    @Override
    public void writeTo(XmlElement e) {
        super.writeTo(e);

        e.setFloat(vertex.x,"P1.x");
        e.setFloat(vertex.y,"P1.y");

        e.setFloat(secondPoint.x,"P2.x");
        e.setFloat(secondPoint.y,"P2.y");

        e.setFloat(leg0BoxOrigin.x,"L0BBO.x");
        e.setFloat(leg0BoxOrigin.y,"L0BBO.y");

        e.setFloat(leg0BoxVector0.x,"L0BBv0.x");
        e.setFloat(leg0BoxVector0.y,"L0BBv0.y");

        e.setFloat(leg0BoxVector1.x,"L0BBv1.x");
        e.setFloat(leg0BoxVector1.y,"L0BBv1.y");

        e.setFloat(leg1BoxOrigin.x,"L1BBO.x");
        e.setFloat(leg1BoxOrigin.y,"L1BBO.y");

        e.setFloat(leg1BoxVector0.x,"L1BBv0.x");
        e.setFloat(leg1BoxVector0.y,"L1BBv0.y");

        e.setFloat(leg1BoxVector1.x,"L1BBv1.x");
        e.setFloat(leg1BoxVector1.y,"L1BBv1.y");

        e.setBoolean(clockwise, "CW");
        e.replaceObject(measure,"Measure");
    }
    /**
     * Selectable only when neither leg has collapsed to a point.
     */
    @Override
    public Boolean isSelectable() {
        Boolean ret = true;
        ret &= Offset.distance(firstPoint, vertex) > 0.0001f;
        ret &= Offset.distance(vertex, secondPoint) > 0.0001f;
        return ret;
    }
    @Override
    public void onDrag(final Offset p) {
        // Drag thresholds are divided by scaleX so that they stay constant on screen.
        final float definiteScaleX = scaleX;

        dirty = true;

        if (isPlacing) {
            vertex.copyFrom(p);
            secondPoint.copyFrom(p);

            // the first leg is fixed once the drag turns sharply away from its start direction
            float legLength = Offset.distance(firstPoint, vertex);
            // The start direction is recorded once the first leg passes dragStartDistance; from
            // then on the drag is sampled every dragSampleDistance.
            if (!hasStartDirection && legLength > TouchMetrics.dragStartDistance / definiteScaleX) {
                hasStartDirection = true;
                startDirection = Offset.of((vertex.x - firstPoint.x) / legLength,
                        (vertex.y - firstPoint.y) / legLength);
                lastPoint = new Offset(vertex);
            } else if (hasStartDirection) {
                if (legLength < 0.0001f)
                    return;

                float mag = Offset.distance(lastPoint, vertex);
                if (mag > TouchMetrics.dragSampleDistance / definiteScaleX) {
                    Offset legG = Offset.of((vertex.x - lastPoint.x) / mag,
                            (vertex.y - lastPoint.y) / mag);
                    lastPoint = new Offset(vertex);
                    float degrees = Offset.dot(legG, startDirection);

                    // A dot product of unit vectors below 0.5 means the drag has turned more than
                    // 60 degrees from the first leg. That ends placing, and the second leg starts
                    // here. clockwise is then chosen by the sign of the angle between the new
                    // motion and the start direction, unwrapped across the ±pi seam. Example:
                    // start angle 0, motion angle pi/2 gives a difference under pi, so clockwise
                    // is false.
                    if (degrees < 0.5f) {
                        isPlacing = false;
                        secondPoint = new Offset(p);
                        float leg1Angle = ((float)Math.atan2(legG.y,legG.x));
                        float leg2Angle = ((float) Math.atan2(startDirection.y,startDirection.x));

                        if (leg1Angle > leg2Angle) {
                            if (Math.abs(leg1Angle-leg2Angle) > (float) Math.PI) {
                                clockwise = true;
                            } else clockwise = false;
                        }
                        else {
                            if (Math.abs(leg2Angle-leg1Angle) > (float) Math.PI) {
                                clockwise = false;
                            } else clockwise = true;
                        }
                    }
                }
            }
        } else {
            secondPoint = new Offset(p);
            updateMeasure(true);
        }
    }
    /**
     * Picks the closest handle within 1.5 touch radii, in point units, and snaps it to p; a later
     * handle replaces an earlier one only when strictly closer. targetPoint is the chosen Offset
     * itself, which moveTargetTo relies on.
     */
    @Override
    public Boolean isNearPoint(final Offset p) {
        final float definiteScaleX = scaleX;

        float min = TouchMetrics.touchRadius * 1.5f / definiteScaleX;
        float test = Offset.distance(p, firstPoint);
        if (test < min) {
            targetPoint = firstPoint;
            min = test;
        }
        test = Offset.distance(p, secondPoint);
        if (test < min) {
            targetPoint = secondPoint;
            min = test;
        }
        test = Offset.distance(p, vertex);
        if (test < min) {
            targetPoint = vertex;
            min = test;
        }
        if (min < TouchMetrics.touchRadius * 1.5f / definiteScaleX) {
            targetPoint.copyFrom(p);

            return true;
        } else {
            targetPoint = null;
            return false;
        }
    }
    /**
     * Adds the three handle circles to fillPath in canvas pixels without resetting it, so
     * beginDraw's reset must come first.
     */
    public void updateCirclePath() {
        Offset p0 = new Offset(firstPoint);
        Offset p1 = new Offset(vertex);
        Offset p2 = new Offset(secondPoint);

        p0.scale(densityScale, densityScale);
        p1.scale(densityScale, densityScale);
        p2.scale(densityScale, densityScale);
        p0.transform(canvasMatrix);
        p1.transform(canvasMatrix);
        p2.transform(canvasMatrix);

        fillPath.addCircle(p0.x, p0.y, TouchMetrics.handleRadius, Path.Direction.CW);
        fillPath.addCircle(p1.x, p1.y, TouchMetrics.handleRadius, Path.Direction.CW);
        fillPath.addCircle(p2.x, p2.y, TouchMetrics.handleRadius, Path.Direction.CW);
    }
    /**
     * Distance to the nearer of the two leg segments.
     */
    @Override
    public float distanceTo(Offset p) {
        return Math.min(Geometry.distanceToSegment(p,firstPoint,vertex),
                Geometry.distanceToSegment(p,vertex,secondPoint));
    }
    /**
     * Translates all three points by the change since currentPoint, so currentPoint must already
     * hold the previous drag position.
     */
    @Override
    public void moveTo(Offset point) {
        Offset delta  = Offset.of(point.x - currentPoint.x,point.y - currentPoint.y);
        dirty = true;
        firstPoint.x += delta.x;
        firstPoint.y += delta.y;
        vertex.x += delta.x;
        vertex.y += delta.y;
        secondPoint.x += delta.x;
        secondPoint.y += delta.y;
        currentPoint = point;
    }
    /**
     * Unless forced, the text is left alone while defaultText is "?". If either leg has collapsed
     * the method returns early and keeps the old text.
     */
    public void updateMeasure(Boolean force) {
        if (!force) {
            if (measure.defaultText.equalsIgnoreCase("?"))
                return;
        }

        Offset leg0 = Offset.of(firstPoint.x-vertex.x,firstPoint.y-vertex.y);
        Offset leg1 = Offset.of(secondPoint.x-vertex.x,secondPoint.y-vertex.y);
        float mag0 = Offset.distance(firstPoint, vertex);
        float mag1 = Offset.distance(secondPoint, vertex);

        if ((mag0 < 0.0001f) || (mag1 < 0.0001f)) {
            return;
        }

        leg0.divide(mag0,mag0);
        leg1.divide(mag1,mag1);

        float leg0Angle = (float) Math.atan2(leg0.y,leg0.x);
        float leg1Angle = (float) Math.atan2(leg1.y,leg1.x);
        // Same sweep rule as beginDraw, but in point space. Example: first leg at 0 degrees and
        // second at 90 gives -90, shown as "90º" when clockwise and "270º" when not.
        float appliedLeg0Angle = (leg0Angle-leg1Angle);
        float degrees;

        if (clockwise) {
            appliedLeg0Angle = (float) Math.atan2(Math.sin(appliedLeg0Angle), Math.cos(appliedLeg0Angle))
                    / ((float) Math.PI);
            degrees  = appliedLeg0Angle * 180.0f;

            if (degrees > 0)
                degrees = degrees - 360.0f;
        } else {
            appliedLeg0Angle = (float) Math.atan2(Math.sin(appliedLeg0Angle), Math.cos(appliedLeg0Angle))
                    / ((float) Math.PI);
            degrees  = appliedLeg0Angle * 180.0f;

            if (degrees < 0)
                degrees = 360.0f+degrees;
        }
        // The cast truncates, so 89.9 degrees shows as 89.
        measure.defaultText = (int) Math.abs(degrees) + "\u00ba";
        measure.visibility = 1;
        measure.updateText();
    }
    /**
     * Passes the label to the EditAngle activity inside a bundle and tags the request with
     * SELECT_ANGLE_REQUEST.
     */
    @Override
    public void attachEditor(Editor e) {
        Intent i = new Intent(e, EditAngle.class);

        Bundle b = new Bundle();
        b.putParcelable("PK",measure);

        i.putExtra("PrimBundle", b);
        e.launchActivity(i,Editor.SELECT_ANGLE_REQUEST);
    }
    /**
     * Rebuilds an Angle through the Parcel constructor, which also sets up its paints.
     */
    public static final Parcelable.Creator<Angle> CREATOR
            = new Parcelable.Creator<Angle>() {
        public Angle createFromParcel(Parcel in) {
            return new Angle(in);
        }

        public Angle[] newArray(int size) {
            return new Angle[size];
        }
    };
}
