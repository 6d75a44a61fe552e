/*
 * Records finger strokes as one Path and draws it on this view. attach puts a touch listener on
 * another view whose events extend the path, and their coordinates are used unchanged, so strokes
 * land where they were drawn only if the two views line up. clear resets the path and the empty
 * flag. Both a finger lifting in attach and a call to clear tell the listener the drawing changed.
 */
package com.digitalsignature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A pad the user signs on with a finger: each touch stroke is drawn as a line. The listener hears
 * every touch and, after each stroke, that the drawing changed.
 */
public class SignatureCanvas extends View {

    public interface OnActionPerformListener {
        void onActionPerformed();

        void onTouch(MotionEvent event);
    }

    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean empty = true;
    private OnActionPerformListener listener;

    public SignatureCanvas(Context context) {
        this(context, null);
    }

    public SignatureCanvas(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setOnActionPerformListener(OnActionPerformListener listener) {
        this.listener = listener;
    }

    /** Strokes drawn on the given view are drawn on this pad. */
    @SuppressLint("ClickableViewAccessibility")
    public void attach(View view) {
        view.setOnTouchListener((v, event) -> {
            if (listener != null) {
                listener.onTouch(event);
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Each stroke starts a new sub-path, so earlier strokes stay in the path and
                    // are redrawn on every draw.
                    path.moveTo(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                    path.lineTo(event.getX(), event.getY());
                    // Only a move marks the pad as used: a tap of down and up with no move leaves
                    // isEmpty true.
                    empty = false;
                    break;
                case MotionEvent.ACTION_UP:
                    if (listener != null) {
                        listener.onActionPerformed();
                    }
                    break;
                default:
                    break;
            }
            invalidate();
            // Because every event is consumed, including down, the view keeps sending the move and
            // up events of the stroke.
            return true;
        });
    }

    public boolean isEmpty() {
        return empty;
    }

    public void clear() {
        path.reset();
        empty = true;
        invalidate();
        // Clearing is reported like a finished stroke, so the listener hears of it through the
        // same call.
        if (listener != null) {
            listener.onActionPerformed();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }
}
