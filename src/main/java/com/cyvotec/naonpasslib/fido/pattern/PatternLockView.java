/*
 * Draws a grid of dots and lets one finger trace a pattern through them, reporting progress to
 * registered listeners. onTouchEvent fills mPattern through hitDot and addDot. onDraw reads
 * mPattern, mDrawing and the touch point, using the same centerX and centerY geometry that hitDot
 * tests against. Two animations feed drawing: addDot grows a newly picked dot, and lifting the
 * finger pulls the loose path end back to the last dot. setViewMode recolours the drawn pattern,
 * and a new touch resets it to CORRECT.
 */
package com.cyvotec.naonpasslib.fido.pattern;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A square grid of dotCount x dotCount dots; the user draws a pattern by dragging over them.
 * viewMode 0 draws the path in the correct colour, 2 in the wrong colour.
 */
public class PatternLockView extends View {

    /**
     * stateColor only tests for WRONG, so CORRECT, AUTO_DRAW and any other value draw in the
     * correct colour.
     */
    public static final int CORRECT = 0;
    public static final int AUTO_DRAW = 1;
    public static final int WRONG = 2;

    /**
     * Read by onMeasure only while the aspect ratio is enabled; any value other than the two
     * biases squares to the smaller side.
     */
    public static final int ASPECT_RATIO_SQUARE = 0;
    public static final int ASPECT_RATIO_WIDTH_BIAS = 1;
    public static final int ASPECT_RATIO_HEIGHT_BIAS = 2;

    /** One cell of the grid. */
    public static class Dot {
        private final int mRow;
        private final int mColumn;

        public Dot(int row, int column) {
            mRow = row;
            mColumn = column;
        }

        public int getRow() {
            return mRow;
        }

        public int getColumn() {
            return mColumn;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Dot && ((Dot) o).mRow == mRow && ((Dot) o).mColumn == mColumn;
        }

        @Override
        public int hashCode() {
            return 31 * mRow + mColumn;
        }

        @Override
        public String toString() {
            return "(Row = " + mRow + ", Col = " + mColumn + ")";
        }
    }

    /**
     * Side length of the grid: cellWidth and cellHeight divide the padded size by it, and
     * setDotCount clears the pattern because old dots may lie outside a smaller grid.
     */
    private int mDotCount = 3;
    /**
     * Dot sizes are diameters in pixels: onDraw halves them for drawCircle, and a newly picked dot
     * animates from the normal size to the selected size.
     */
    private int mDotNormalSize = 30;
    private int mDotSelectedSize = 50;
    private int mPathWidth = 10;
    private int mNormalStateColor = Color.WHITE;
    private int mCorrectStateColor = Color.WHITE;
    private int mWrongStateColor = Color.RED;
    private boolean mAspectRatioEnabled;
    private int mAspectRatio = ASPECT_RATIO_SQUARE;
    private int mViewMode = CORRECT;
    private int mDotAnimationDuration = 190;
    private int mPathEndAnimationDuration = 100;
    private boolean mInStealthMode;
    private boolean mTactileFeedbackEnabled = true;
    private boolean mInputEnabled = true;
    private OnTouchListener mOnTouchListener;

    /**
     * Callbacks run over a copy of this list, so a listener may add or remove listeners from
     * inside its callback.
     */
    private final List<PatternLockViewListener> mListeners = new ArrayList<>();
    private final ArrayList<Dot> mPattern = new ArrayList<>();
    /**
     * True from ACTION_DOWN until the path end has run back to the last dot; while true, onDraw
     * extends the path to mTouchX, mTouchY.
     */
    private boolean mDrawing;
    private float mTouchX;
    private float mTouchY;
    // radius of the dot being grown by the selection animation, and which dot it is
    private Dot mAnimatingDot;
    private float mAnimatingSize;

    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PatternLockView(Context context) {
        this(context, null);
    }

    public PatternLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPathPaint.setStyle(Paint.Style.STROKE);
        mPathPaint.setStrokeJoin(Paint.Join.ROUND);
        mPathPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example with the aspect ratio on and a 400 x 600 measurement: the default squares to 400
        // x 400, the width bias gives 400 x 400, the height bias 600 x 600.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!mAspectRatioEnabled) {
            return;
        }
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        switch (mAspectRatio) {
            case ASPECT_RATIO_WIDTH_BIAS:
                height = width;
                break;
            case ASPECT_RATIO_HEIGHT_BIAS:
                width = height;
                break;
            default:
                width = height = Math.min(width, height);
        }
        setMeasuredDimension(width, height);
    }

    private float cellWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) mDotCount;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) mDotCount;
    }

    /**
     * Example: width 300, no padding and three dots give cells of 100, so centerX(1) = 0 + 100 +
     * 50 = 150.
     */
    private float centerX(int column) {
        return getPaddingLeft() + column * cellWidth() + cellWidth() / 2f;
    }

    private float centerY(int row) {
        return getPaddingTop() + row * cellHeight() + cellHeight() / 2f;
    }

    private int stateColor() {
        return mViewMode == WRONG ? mWrongStateColor : mCorrectStateColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The path is drawn before the dots, so the dots cover its joints.
        if (!mInStealthMode && !mPattern.isEmpty()) {
            Path path = new Path();
            for (int i = 0; i < mPattern.size(); i++) {
                Dot dot = mPattern.get(i);
                if (i == 0) path.moveTo(centerX(dot.getColumn()), centerY(dot.getRow()));
                else path.lineTo(centerX(dot.getColumn()), centerY(dot.getRow()));
            }
            // While the finger is down or the end animation runs, the last segment trails to the
            // touch point.
            if (mDrawing) path.lineTo(mTouchX, mTouchY);
            mPathPaint.setColor(stateColor());
            mPathPaint.setStrokeWidth(mPathWidth);
            canvas.drawPath(path, mPathPaint);
        }
        for (int row = 0; row < mDotCount; row++) {
            for (int column = 0; column < mDotCount; column++) {
                // A fresh Dot per cell works because equals compares row and column, not identity.
                Dot dot = new Dot(row, column);
                boolean selected = mPattern.contains(dot);
                float size = selected ? mDotSelectedSize : mDotNormalSize;
                // The dot being grown uses the animated size instead of its final selected size.
                if (dot.equals(mAnimatingDot)) size = mAnimatingSize;
                mDotPaint.setColor(selected && !mInStealthMode ? stateColor() : mNormalStateColor);
                canvas.drawCircle(centerX(column), centerY(row), size / 2f, mDotPaint);
            }
        }
    }

    /** The dot whose circle of selected size contains (x, y), or null. */
    private Dot hitDot(float x, float y) {
        // Example with 100 x 100 cells, no padding and mDotSelectedSize 50: hitRadius = max(50,
        // 70) / 2 = 35. A touch at (180, 150) falls in row 1, column 1, centred at (150, 150), and
        // dx = 30 gives 900 <= 1225, a hit. At (195, 150), dx = 45 gives 2025, a miss.
        float cw = cellWidth();
        float ch = cellHeight();
        // Before layout the cells have no size, so nothing can be hit.
        if (cw <= 0 || ch <= 0) return null;
        // The int cast truncates toward zero, so a point just left of or above the grid maps to
        // cell 0; the distance test below still decides.
        int column = (int) ((x - getPaddingLeft()) / cw);
        int row = (int) ((y - getPaddingTop()) / ch);
        if (row < 0 || row >= mDotCount || column < 0 || column >= mDotCount) return null;
        float dx = x - centerX(column);
        float dy = y - centerY(row);
        float hitRadius = Math.max(mDotSelectedSize, Math.min(cw, ch) * 0.7f) / 2f;
        return dx * dx + dy * dy <= hitRadius * hitRadius ? new Dot(row, column) : null;
    }

    private void addDot(Dot dot) {
        // The only caller adds a dot that is not yet in the pattern, so each dot appears once.
        mPattern.add(dot);
        if (mTactileFeedbackEnabled) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
        // A newer dot takes over mAnimatingDot, and the reference check then ignores the older
        // animator's updates.
        mAnimatingDot = dot;
        ValueAnimator animator = ValueAnimator.ofFloat(mDotNormalSize, mDotSelectedSize);
        animator.setDuration(mDotAnimationDuration);
        animator.addUpdateListener(a -> {
            if (mAnimatingDot != dot) return;
            mAnimatingSize = (float) a.getAnimatedValue();
            // At the end the override is dropped, so onDraw falls back to the selected size.
            if (a.getAnimatedFraction() >= 1f) mAnimatingDot = null;
            invalidate();
        });
        animator.start();
        for (PatternLockViewListener listener : new ArrayList<>(mListeners)) {
            // Listeners get a copy of the pattern, so changing it does not touch the view's list.
            listener.onProgress(new ArrayList<>(mPattern));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false declines the gesture, so the view takes no part in it.
        if (!mInputEnabled || !isEnabled()) {
            return false;
        }
        mTouchX = event.getX();
        mTouchY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // clearPatternOnly is used rather than clearPattern, so a new touch fires
                // onStarted without onCleared.
                clearPatternOnly();
                mViewMode = CORRECT;
                mDrawing = true;
                for (PatternLockViewListener listener : new ArrayList<>(mListeners)) {
                    listener.onStarted();
                }
                // fall through: the touched dot counts
            case MotionEvent.ACTION_MOVE: {
                // Moves count only while a gesture started by ACTION_DOWN is still drawing.
                if (!mDrawing) return true;
                Dot dot = hitDot(mTouchX, mTouchY);
                if (dot != null && !mPattern.contains(dot)) {
                    addDot(dot);
                }
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP: {
                if (!mDrawing) return true;
                // the loose end of the path runs back to the last dot
                if (!mPattern.isEmpty()) {
                    final Dot last = mPattern.get(mPattern.size() - 1);
                    // The end moves from the lift point to the last dot's centre: lifting at (250,
                    // 150) toward a centre at (150, 150), f = 0.5 puts it at (200, 150).
                    final float fromX = mTouchX, fromY = mTouchY;
                    ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
                    animator.setDuration(mPathEndAnimationDuration);
                    animator.addUpdateListener(a -> {
                        // Stops updating if the pattern was cleared or a different Dot is now
                        // last. The reference test also catches a new gesture on the same cell,
                        // since hitDot returns new objects.
                        if (mPattern.isEmpty() || mPattern.get(mPattern.size() - 1) != last) return;
                        float f = a.getAnimatedFraction();
                        mTouchX = fromX + (centerX(last.getColumn()) - fromX) * f;
                        mTouchY = fromY + (centerY(last.getRow()) - fromY) * f;
                        if (f >= 1f) mDrawing = false;
                        invalidate();
                    });
                    animator.start();
                } else {
                    mDrawing = false;
                }
                // onComplete fires at once, before the end animation has finished.
                for (PatternLockViewListener listener : new ArrayList<>(mListeners)) {
                    listener.onComplete(new ArrayList<>(mPattern));
                }
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
                // Unlike ACTION_DOWN, cancel goes through clearPattern, so listeners get
                // onCleared.
                mDrawing = false;
                clearPattern();
                return true;
        }
        return false;
    }

    /**
     * Resets state without redrawing or notifying; callers that need either do it themselves.
     */
    private void clearPatternOnly() {
        mPattern.clear();
        mAnimatingDot = null;
        mDrawing = false;
    }

    /** Removes the drawn pattern, resets the mode to correct and tells the listeners. */
    public void clearPattern() {
        clearPatternOnly();
        mViewMode = CORRECT;
        invalidate();
        for (PatternLockViewListener listener : new ArrayList<>(mListeners)) {
            listener.onCleared();
        }
    }

    public void addPatternLockListener(PatternLockViewListener listener) {
        mListeners.add(listener);
    }

    public void removePatternLockListener(PatternLockViewListener listener) {
        mListeners.remove(listener);
    }

    public OnTouchListener getOnTouchListener() {
        return mOnTouchListener;
    }

    /**
     * An OnTouchListener that returns true keeps the event from reaching onTouchEvent, so it can
     * suppress drawing; the field only serves the getter.
     */
    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        mOnTouchListener = listener;
        super.setOnTouchListener(listener);
    }

    public int getDotCount() {
        return mDotCount;
    }

    /**
     * The animating dot is dropped too; the new grid takes effect once layout runs again.
     */
    public void setDotCount(int dotCount) {
        mDotCount = dotCount;
        clearPatternOnly();
        requestLayout();
    }

    public int getDotNormalSize() {
        return mDotNormalSize;
    }

    public void setDotNormalSize(int dotNormalSize) {
        mDotNormalSize = dotNormalSize;
        invalidate();
    }

    public int getDotSelectedSize() {
        return mDotSelectedSize;
    }

    public void setDotSelectedSize(int dotSelectedSize) {
        mDotSelectedSize = dotSelectedSize;
        invalidate();
    }

    public int getPathWidth() {
        return mPathWidth;
    }

    public void setPathWidth(int pathWidth) {
        mPathWidth = pathWidth;
        invalidate();
    }

    public int getNormalStateColor() {
        return mNormalStateColor;
    }

    public void setNormalStateColor(int color) {
        mNormalStateColor = color;
        invalidate();
    }

    public int getCorrectStateColor() {
        return mCorrectStateColor;
    }

    public void setCorrectStateColor(int color) {
        mCorrectStateColor = color;
        invalidate();
    }

    public int getWrongStateColor() {
        return mWrongStateColor;
    }

    public void setWrongStateColor(int color) {
        mWrongStateColor = color;
        invalidate();
    }

    public boolean isAspectRatioEnabled() {
        return mAspectRatioEnabled;
    }

    public void setAspectRatioEnabled(boolean aspectRatioEnabled) {
        mAspectRatioEnabled = aspectRatioEnabled;
        requestLayout();
    }

    public int getAspectRatio() {
        return mAspectRatio;
    }

    public void setAspectRatio(int aspectRatio) {
        mAspectRatio = aspectRatio;
        requestLayout();
    }

    public int getViewMode() {
        return mViewMode;
    }

    /**
     * A new ACTION_DOWN and clearPattern both reset this to CORRECT.
     */
    public void setViewMode(int viewMode) {
        mViewMode = viewMode;
        invalidate();
    }

    public int getDotAnimationDuration() {
        return mDotAnimationDuration;
    }

    /**
     * Durations are read when an animation starts, so a change affects only later animations.
     */
    public void setDotAnimationDuration(int duration) {
        mDotAnimationDuration = duration;
    }

    public int getPathEndAnimationDuration() {
        return mPathEndAnimationDuration;
    }

    public void setPathEndAnimationDuration(int duration) {
        mPathEndAnimationDuration = duration;
    }

    public boolean isInStealthMode() {
        return mInStealthMode;
    }

    public void setInStealthMode(boolean inStealthMode) {
        mInStealthMode = inStealthMode;
        invalidate();
    }

    public boolean isTactileFeedbackEnabled() {
        return mTactileFeedbackEnabled;
    }

    public void setTactileFeedbackEnabled(boolean tactileFeedbackEnabled) {
        mTactileFeedbackEnabled = tactileFeedbackEnabled;
    }

    public boolean isInputEnabled() {
        return mInputEnabled;
    }

    /**
     * Turning input off leaves the current pattern on screen; only later touches are refused.
     */
    public void setInputEnabled(boolean inputEnabled) {
        mInputEnabled = inputEnabled;
    }
}
