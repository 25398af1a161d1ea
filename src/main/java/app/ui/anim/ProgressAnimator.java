package app.ui.anim;

import drawable.AnimatorBase;

public class ProgressAnimator extends AnimatorBase {

    /**
     * (1 - cos45) is about 0.2929, so both helpers add roughly 29% of target when force is true.
     */
    final static double cos45 = Math.cos(Math.toRadians(45));

    /**
     * force가 true이면 target에 (1 - cos45)를 곱한 값을 value에 더함
     *
     * @param value 기준 값
     * @param target (1 - cos45)를 곱할 값
     * @param force 적용 여부
     * @return 계산된 값
     */
    public static float interpolate(float value, float target, boolean force) {
        // Example: value 10, target 4, force true gives 4 * 0.2929 + 10 ≈ 11.17. With force false,
        // value comes back unchanged.
        return force ? (float)((1 - cos45) * target + value) : value;
    }

    /**
     * base를 1.5배한 값에 force가 true이면 target에 (1 - cos45)를 곱한 값을 더함
     *
     * @param base 기준 값
     * @param target (1 - cos45)를 곱할 값
     * @param force 적용 여부
     * @return 계산된 값
     */
    public static float interpolateScaled(float base, float target, boolean force) {
        // The 1.5 scale applies whether or not force is set. Example: base 2, target 4, force true
        // gives 3 + 1.17 ≈ 4.17.
        var scaled = base * 1.5f;
        return force ? (float)((1 - cos45) * target + scaled) : scaled;
    }

    public void applyProgress(float progress) {
        throw new NullPointerException();
    }

    public float getProgress() {
        throw new NullPointerException();
    }

    public final void setProgress(float progress) {
        throw new NullPointerException();
    }

    protected ProgressAnimator() {
        super(null);
    }

}
