package com.zenrilin.config;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A joystick: the stick follows the finger inside the round base and turns its position into one
 * of nine directions. Release or reset() brings it back to the centre.
 */
public class RockerView extends View {

    public enum Direction {
        DIRECTION_LEFT, DIRECTION_RIGHT, DIRECTION_UP, DIRECTION_DOWN,
        DIRECTION_UP_LEFT, DIRECTION_UP_RIGHT, DIRECTION_DOWN_LEFT, DIRECTION_DOWN_RIGHT,
        DIRECTION_CENTER
    }

    public enum DirectionMode {
        /** Eight 45° sectors, centred on the axes and the diagonals. */
        DIRECTION_8,
        /** Four 90° sectors, centred on the axes. */
        DIRECTION_4_ROTATE_45
    }

    public enum CallBackMode {
        /** A direction is reported once, when the stick enters it. */
        CALL_BACK_MODE_STATE_CHANGE
    }

    public interface RockerDirectionChangeListener {
        void report(Direction direction);
    }

    /** Counter-clockwise from the right, one sector each. */
    private static final Direction[] SECTORS_8 = {
            Direction.DIRECTION_RIGHT, Direction.DIRECTION_UP_RIGHT, Direction.DIRECTION_UP,
            Direction.DIRECTION_UP_LEFT, Direction.DIRECTION_LEFT, Direction.DIRECTION_DOWN_LEFT,
            Direction.DIRECTION_DOWN, Direction.DIRECTION_DOWN_RIGHT};
    private static final Direction[] SECTORS_4 = {
            Direction.DIRECTION_RIGHT, Direction.DIRECTION_UP, Direction.DIRECTION_LEFT,
            Direction.DIRECTION_DOWN};
    /** Share of the base's radius around the centre that counts as the centre. */
    private static final float DEAD_ZONE = 0.2f;

    private final Paint basePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint stickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RockerDirectionChangeListener listener;
    private DirectionMode directionMode = DirectionMode.DIRECTION_8;
    private CallBackMode callBackMode;
    private Direction direction = Direction.DIRECTION_CENTER;
    /** The stick's offset from the centre. */
    private float stickX;
    private float stickY;

    public RockerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        basePaint.setColor(Color.argb(128, 200, 200, 200));
        stickPaint.setColor(Color.argb(220, 30, 136, 229));
    }

    public void setRockerDirectionChangeListener(RockerDirectionChangeListener listener, DirectionMode directionMode) {
        this.listener = listener;
        this.directionMode = directionMode;
    }

    public void setCallBackMode(CallBackMode callBackMode) {
        this.callBackMode = callBackMode;
    }

    /**
     * Brings the stick back to the centre, reporting DIRECTION_CENTER if it was off centre.
     */
    public void reset() {
        if (direction != Direction.DIRECTION_CENTER) {
            moveStick(0, 0);
        } else {
            stickX = 0;
            stickY = 0;
            invalidate();
        }
    }

    private float baseRadius() {
        return Math.min(getWidth(), getHeight()) / 2f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - getWidth() / 2f;
                float dy = event.getY() - getHeight() / 2f;
                float reach = baseRadius() * 2 / 3;
                float distance = (float) Math.hypot(dx, dy);
                if (distance > reach) {
                    dx = dx * reach / distance;
                    dy = dy * reach / distance;
                }
                moveStick(dx, dy);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                moveStick(0, 0);
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void moveStick(float dx, float dy) {
        stickX = dx;
        stickY = dy;
        invalidate();
        Direction now = directionOf(dx, dy);
        if (callBackMode == CallBackMode.CALL_BACK_MODE_STATE_CHANGE && now == direction) {
            return;
        }
        direction = now;
        if (listener != null) {
            listener.report(now);
        }
    }

    private Direction directionOf(float dx, float dy) {
        if (Math.hypot(dx, dy) < baseRadius() * DEAD_ZONE) {
            return Direction.DIRECTION_CENTER;
        }
        // Screen y grows downwards, so it is turned round to measure the angle counter-clockwise.
        double angle = (Math.toDegrees(Math.atan2(-dy, dx)) + 360) % 360;
        Direction[] sectors = directionMode == DirectionMode.DIRECTION_8 ? SECTORS_8 : SECTORS_4;
        double width = 360.0 / sectors.length;
        return sectors[(int) ((angle + width / 2) / width) % sectors.length];
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        canvas.drawCircle(cx, cy, baseRadius(), basePaint);
        canvas.drawCircle(cx + stickX, cy + stickY, baseRadius() / 3, stickPaint);
    }
}
