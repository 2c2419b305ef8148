/*
 * Draws a compass dial that fills the view: a circle and a frame every time, then, once a heading
 * has been supplied, a heading arrow, a centre dot, the heading text, optional side labels and a
 * filled dot for each stored view-point bearing. One Paint is shared by every drawing step, and
 * its stroke width and style are switched and then put back as drawing goes on. Callers push a
 * heading through updateDirection or updateDirection2, which also trigger the redraw.
 */
package de.telnono.android.nav;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class MyCompassView extends View {

    /**
     * The "###" pattern prints no fraction digits, so a heading of 123.6 is shown as "124".
     */
    static final NumberFormat nf_heading = new DecimalFormat("###");
    private float direction = 0; // magnetic direction in degree
    private String directiontxt = ""; // magnetic direction in degree
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean bShowValue = true;
    private boolean centeredText;
    private String strLabel_r1 = ""; // Texte droite 1
    private boolean bShowR1 = false;
    private String strLabel_r2 = ""; // Texte droite 2
    private boolean bShowR2 = false;
    private String strLabel_l2 = ""; // Texte gauche 2
    private boolean bShowL2 = false;
    /**
     * Base stroke width; the heading arrow is drawn at twice this.
     */
    private int LineThickness = 5;
    /**
     * Bearings in degrees, each drawn as a dot on the rim.
     */
    List<Float> View_Direction = new ArrayList<Float>();
    /**
     * Stays true until a heading arrives, so a new view shows only the dial and frame rather than
     * an arrow pointing at 0.
     */
    private boolean firstDraw;

    public MyCompassView(Context context) {
        super(context);
        init();
    }

    public MyCompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyCompassView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * A non-empty string turns the label on and an empty one turns it off; nothing is redrawn
     * until the next invalidate.
     */
    public void SetLabelR1(String NewVal) {
        strLabel_r1 = NewVal;
        bShowR1 = strLabel_r1.length() > 0;
    }

    public void SetLabelR2(String NewVal) {
        strLabel_r2 = NewVal;
        bShowR2 = strLabel_r2.length() > 0;
    }

    public void SetLabelL2(String NewVal) {
        strLabel_l2 = NewVal;
        bShowL2 = strLabel_l2.length() > 0;
    }

    public void SetShowValue(boolean NewVal) {
        bShowValue = NewVal;
    }

    public void AddViewPoint(float NewVal) {
        View_Direction.add(NewVal);
    }

    public void ClearViewPoint() {
        View_Direction.clear();
    }

    private void init() {

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(LineThickness);
        paint.setColor(0xFFFFFF00);

        paint.setTextSize(30);
        firstDraw = true;

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the offered sizes as they are, with no minimum or aspect rule.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int cxCompass = getMeasuredWidth() / 2;
        int cyCompass = getMeasuredHeight() / 2;
        int yFirstLine = getMeasuredHeight() / 3; // Position première ligne texte
        float radiusCompass;
        // Uses 90% of the smaller half-size so the circle fits; e.g. 400x300 gives centre
        // (200,150) and radius 135.
        if (cxCompass > cyCompass)
            radiusCompass = (float) (cyCompass * 0.9);
        else
            radiusCompass = (float) (cxCompass * 0.9);

        // cercle du compas
        canvas.drawCircle(cxCompass, cyCompass, radiusCompass, paint);

        // cadre
        canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), paint);

        // affichage des données ...
        if (!firstDraw) {
            paint.setStrokeWidth(LineThickness * 2); // Flèche epaisse
            // Angle 0 points straight up, and 90 points left (sin(-90°) = -1 gives x = cx - r, y =
            // cy), so bearings grow counter-clockwise on screen.
            canvas.drawLine(cxCompass, cyCompass,
                    (float) (cxCompass + radiusCompass * Math.sin(-direction
                            * 3.14 / 180)),
                    (float) (cyCompass - radiusCompass * Math.cos(-direction
                            * 3.14 / 180)), paint);

            // Restored so the frame and circle on the next draw keep the base width.
            paint.setStrokeWidth(LineThickness); // On restaure

            paint.setStyle(Paint.Style.FILL);
            // cercle central
            canvas.drawCircle(cxCompass, cyCompass, radiusCompass / 20, paint);

            // Back to STROKE so text and later shapes match the dial's outlined look.
            paint.setStyle(Paint.Style.STROKE);
            if (bShowValue) {
                if (centeredText) // valeur dans le cercle
                    canvas.drawText(directiontxt, cxCompass, cyCompass, paint);
                else
                // sur le coté
                    canvas.drawText(directiontxt, 10, yFirstLine, paint);
            }

            if (bShowL2)
                canvas.drawText(strLabel_l2, 10, yFirstLine * 2, paint);

            // Textes à droite
            if (bShowR1)
                canvas.drawText(strLabel_r1, cxCompass + radiusCompass
                        + cxCompass / 10, yFirstLine, paint);
            // Right-hand labels start one tenth of the half-width past the circle's edge, e.g. 200
            // + 135 + 20 = 355 for a 400-wide view.
            if (bShowR2)
                canvas.drawText(strLabel_r2, cxCompass + radiusCompass
                        + cxCompass / 10, yFirstLine * 2, paint);

            // Les points intéressants
            for (int i = 0; i < View_Direction.size(); i++) {
                paint.setStyle(Paint.Style.FILL);

                float ViewPoint = View_Direction.get(i);

                // Position
                canvas.drawCircle(
                        (float) (cxCompass + radiusCompass
                                * Math.sin(-ViewPoint * 3.14 / 180)),
                        (float) (cyCompass - radiusCompass
                                * Math.cos(-ViewPoint * 3.14 / 180)),
                        radiusCompass / 10, paint);

            }
            // Leaves the Paint in STROKE for the next onDraw, whose circle and frame are drawn
            // first.
            paint.setStyle(Paint.Style.STROKE);

        } // firstdraw
    }

    public void setCenteredText(boolean Center) {
        // for redraw
        centeredText = Center;
        invalidate();
    }

    /**
     * Ends the blank first state and formats the heading with nf_heading.
     */
    public void updateDirection(float dir) {
        firstDraw = false;
        direction = dir;
        directiontxt = nf_heading.format(dir);
        invalidate();
    }

    /**
     * Same as updateDirection, but shows the caller's own text instead of the formatted number.
     */
    public void updateDirection2(float dir, String dirtxt) {
        firstDraw = false;
        direction = dir;
        directiontxt = dirtxt;
        invalidate();
    }
}
