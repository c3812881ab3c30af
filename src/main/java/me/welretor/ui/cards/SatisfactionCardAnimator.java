/*
 * Plays the selection animation on a row of five smileys for a chosen position from 1 to 5. The
 * other four fly off the screen to the left or right depending on their side. The chosen one grows
 * to 1.5 times its size and shrinks back. For every position except 3, a final step then slides it
 * along X by its distance from smiley 3. All animators are added to one AnimatorSet field kept
 * across calls, which isAnimationRunning queries. The screen width is re-read on each start and
 * sets how far the other smileys fly.
 */
package me.welretor.ui.cards;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.LinearLayout;

import me.welretor.R;
import me.welretor.image.Utils;

/**
 * Class to animate all the Satisfaction smilies
 */
public class SatisfactionCardAnimator {

    /**
     * Duration in milliseconds for the move animators only; the scale animators set none, so they
     * run at the ObjectAnimator default of 300 ms.
     */
    private static int ANIMATE_DURATION = 750;
    /**
     * Tension for the final move, which pulls back slightly, moves, then overshoots before
     * settling.
     */
    private static float MOVE_TO_ANIMATION_OVERSHOOT = 0.5f;
    /**
     * Tension for the fly-out moves, which pull back slightly before leaving.
     */
    private static float MOVE_ANIMATION_OVERSHOOT = 0.6f;
    /**
     * The chosen smiley grows to 1.5 times its size; SCALE_DOWN_CONSTANT returns it to normal
     * size.
     */
    private static float SCALE_UP_CONSTANT = 1.5f;
    private static float SCALE_DOWN_CONSTANT = 1.0f;
    /**
     * Fly-outs go to twice the screen width: on a 1080 px screen, X becomes 2160 or -2160, well
     * past either edge.
     */
    private static int SCREEN_MULTIPLIER_FACTOR = 2;

    /**
     * Static, so it is shared by all instances; each startAnimation overwrites it.
     */
    private static float mScreenDimension;
    private LinearLayout mViewToAnimate;
    /**
     * One set for the life of this object; each startAnimation adds its animators to it and starts
     * it.
     */
    private AnimatorSet animate = new AnimatorSet();


    public SatisfactionCardAnimator(LinearLayout view) {
        mViewToAnimate = view;
    }

    public boolean isAnimationRunning() {
        return animate.isRunning();
    }

    public void startAnimation(int position) {

        mScreenDimension = Utils.getScreenWidthInPixels(mViewToAnimate.getContext());

        View smiley1 = mViewToAnimate.findViewById(R.id.dd_satisfaction_smiley_1);
        View smiley2 = mViewToAnimate.findViewById(R.id.dd_satisfaction_smiley_2);
        View smiley3 = mViewToAnimate.findViewById(R.id.dd_satisfaction_smiley_3);
        View smiley4 = mViewToAnimate.findViewById(R.id.dd_satisfaction_smiley_4);
        View smiley5 = mViewToAnimate.findViewById(R.id.dd_satisfaction_smiley_5);

        // The on-screen position of smiley 3 is the target; posXY[0] is its left edge.
        int[] posXY = new int[2];
        smiley3.getLocationOnScreen(posXY);
        int[] posMoveXY = new int[2];
        ObjectAnimator secondImage, thirdImage, fourthImage, fifthImage, firstImage, scaleUpImageX, scaleDownImageX,
                scaleUpImageY, scaleDownImageY;

        // A position outside 1 to 5 matches no case, so nothing animates.
        switch (position) {
            case 1:
                //Positioning smiley 2,3,4,5
                secondImage = getMoveRightAnimation(smiley2, mScreenDimension);
                thirdImage = getMoveRightAnimation(smiley3, mScreenDimension);
                fourthImage = getMoveRightAnimation(smiley4, mScreenDimension);
                fifthImage = getMoveRightAnimation(smiley5, mScreenDimension);

                //Positioning smiley 1
                scaleDownImageX = getScaleDownAnimation(smiley1, "scaleX");
                scaleDownImageY = getScaleDownAnimation(smiley1, "scaleY");

                //Position smiley 1 for scale animation
                scaleUpImageX = getScaleUpAnimation(smiley1, "scaleX");
                scaleUpImageY = getScaleUpAnimation(smiley1, "scaleY");

                smiley1.getLocationOnScreen(posMoveXY);
                smiley1.setClickable(false);

                // Order of play: the four fly-outs run together, scale-up X and Y run together,
                // scale-down starts when scale-up ends, and the move starts when scale-down ends.
                animate.play(secondImage).with(thirdImage).with(fourthImage).with(fifthImage);
                animate.play(scaleUpImageX).with(scaleUpImageY);
                animate.play(scaleDownImageX).with(scaleDownImageY).after(scaleUpImageX);
                // The offset is smiley 3's X minus the chosen smiley's X: with smiley 3 at 500 px
                // and smiley 1 at 100 px, translationX becomes 400. In this case the move is
                // applied to the layout's first child.
                animate.play(getMoveToAnimation(mViewToAnimate.getChildAt(0), posXY[0] - posMoveXY[0])).after(scaleDownImageX);
                animate.start();

                break;

            case 2:
                //Positioning smiley 1,3,4,5
                firstImage = getMoveLeftAnimation(smiley1, mScreenDimension);
                thirdImage = getMoveRightAnimation(smiley3, mScreenDimension);
                fourthImage = getMoveRightAnimation(smiley4, mScreenDimension);
                fifthImage = getMoveRightAnimation(smiley5, mScreenDimension);

                //Positioning smiley 2
                scaleDownImageX = getScaleDownAnimation(smiley2, "scaleX");
                scaleDownImageY = getScaleDownAnimation(smiley2, "scaleY");

                //Position smiley 2 for scale animation
                scaleUpImageX = getScaleUpAnimation(smiley2, "scaleX");
                scaleUpImageY = getScaleUpAnimation(smiley2, "scaleY");

                smiley2.getLocationOnScreen(posMoveXY);
                smiley2.setClickable(false);

                animate.play(firstImage).with(thirdImage).with(fourthImage).with(fifthImage);
                animate.play(scaleUpImageX).with(scaleUpImageY);
                animate.play(scaleDownImageX).with(scaleDownImageY).after(scaleUpImageX);
                animate.play(getMoveToAnimation(smiley2, posXY[0] - posMoveXY[0])).after(scaleDownImageX);
                animate.start();

                break;
            case 3:
                //Positioning their corresponding smiley's
                firstImage = getMoveLeftAnimation(smiley1, mScreenDimension);
                secondImage = getMoveLeftAnimation(smiley2, mScreenDimension);
                fourthImage = getMoveRightAnimation(smiley4, mScreenDimension);
                fifthImage = getMoveRightAnimation(smiley5, mScreenDimension);

                //Positioning smiley 3
                scaleDownImageX = getScaleDownAnimation(smiley3, "scaleX");
                scaleDownImageY = getScaleDownAnimation(smiley3, "scaleY");

                //Position smiley 3 for scale animation
                scaleUpImageX = getScaleUpAnimation(smiley3, "scaleX");
                scaleUpImageY = getScaleUpAnimation(smiley3, "scaleY");

                // Smiley 3 is the target point itself, so no location is read and no move step is
                // added.
                smiley3.setClickable(false);

                animate.play(firstImage).with(secondImage).with(fourthImage).with(fifthImage);
                animate.play(scaleUpImageX).with(scaleUpImageY);
                animate.play(scaleDownImageX).with(scaleDownImageY).after(scaleUpImageX);
                animate.start();

                break;
            case 4:
                //Positioning their corresponding smiley's
                firstImage = getMoveLeftAnimation(smiley1, mScreenDimension);
                secondImage = getMoveLeftAnimation(smiley2, mScreenDimension);
                thirdImage = getMoveLeftAnimation(smiley3, mScreenDimension);
                fifthImage = getMoveRightAnimation(smiley5, mScreenDimension);

                scaleDownImageX = getScaleDownAnimation(smiley4, "scaleX");
                scaleDownImageY = getScaleDownAnimation(smiley4, "scaleY");

                //Position smiley 4 for scale animation
                scaleUpImageX = getScaleUpAnimation(smiley4, "scaleX");
                scaleUpImageY = getScaleUpAnimation(smiley4, "scaleY");

                smiley4.getLocationOnScreen(posMoveXY);
                smiley4.setClickable(false);

                animate.play(firstImage).with(secondImage).with(thirdImage).with(fifthImage);
                animate.play(scaleUpImageX).with(scaleUpImageY);
                animate.play(scaleDownImageX).with(scaleDownImageY).after(scaleUpImageX);
                // Here the offset is negative: with smiley 3 at 500 px and smiley 4 at 700 px,
                // translationX becomes -200, which moves it left.
                animate.play(getMoveToAnimation(smiley4, posXY[0] - posMoveXY[0])).after(scaleDownImageX);
                animate.start();
                break;
            case 5:
                //Positioning their corresponding smiley's
                firstImage = getMoveLeftAnimation(smiley1, mScreenDimension);
                secondImage = getMoveLeftAnimation(smiley2, mScreenDimension);
                thirdImage = getMoveLeftAnimation(smiley3, mScreenDimension);
                fourthImage = getMoveLeftAnimation(smiley4, mScreenDimension);

                // For scaling, this case uses the layout's fifth child, while the location below
                // is read from smiley5.
                scaleDownImageX = getScaleDownAnimation(mViewToAnimate.getChildAt(4), "scaleX");
                scaleDownImageY = getScaleDownAnimation(mViewToAnimate.getChildAt(4), "scaleY");

                //Position smiley 5 for scale animation
                scaleUpImageX = getScaleUpAnimation(mViewToAnimate.getChildAt(4), "scaleX");
                scaleUpImageY = getScaleUpAnimation(mViewToAnimate.getChildAt(4), "scaleY");

                smiley5.getLocationOnScreen(posMoveXY);
                smiley5.setClickable(false);

                animate.play(firstImage).with(secondImage).with(thirdImage).with(fourthImage);
                animate.play(scaleUpImageX).with(scaleUpImageY);
                animate.play(scaleDownImageX).with(scaleDownImageY).after(scaleUpImageX);
                animate.play(getMoveToAnimation(smiley5, posXY[0] - posMoveXY[0])).after(scaleDownImageX);
                animate.start();
                break;
        }
    }


    /**
     * This method is used to move the smiley at that position to the center of the view using translationX
     */
    private ObjectAnimator getMoveToAnimation(View view, float screenWidthInPixels) {
        // translationX shifts the view from its laid-out position. The float passed in is the
        // caller's pixel offset, not a screen width.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, screenWidthInPixels);
        animator.setDuration(ANIMATE_DURATION);
        animator.setInterpolator(new AnticipateOvershootInterpolator(MOVE_TO_ANIMATION_OVERSHOOT));
        return animator;
    }

    /**
     * This method animates the view to 2 times the width of screen to left
     */
    private ObjectAnimator getMoveLeftAnimation(View view, float screenWidthInPixels) {
        // View.X sets the position within the parent, so on a 1080 px screen this sends the view
        // to -2160 whatever its start.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.X, -screenWidthInPixels * SCREEN_MULTIPLIER_FACTOR);
        animator.setDuration(ANIMATE_DURATION);
        animator.setInterpolator(new AnticipateInterpolator(MOVE_ANIMATION_OVERSHOOT));
        return animator;
    }

    /**
     * This method animates the view to 2 times the width of screen to right
     */
    private ObjectAnimator getMoveRightAnimation(View view, float screenWidthInPixels) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.X, SCREEN_MULTIPLIER_FACTOR * screenWidthInPixels);
        animator.setDuration(ANIMATE_DURATION);
        animator.setInterpolator(new AnticipateInterpolator(MOVE_ANIMATION_OVERSHOOT));
        return animator;
    }

    /**
     * This method animates the view to the scaleUp
     */
    private ObjectAnimator getScaleUpAnimation(View view, String axis) {
        // The axis name selects the property ("scaleX" or "scaleY"); no duration or interpolator
        // is set here.
        ObjectAnimator scaleUp = ObjectAnimator.ofFloat(view, axis, SCALE_UP_CONSTANT);
        return scaleUp;
    }


    /**
     * This method animates the view to the original size
     */
    private ObjectAnimator getScaleDownAnimation(View view, String axis) {
        ObjectAnimator scaleDown = ObjectAnimator.ofFloat(view, axis, SCALE_DOWN_CONSTANT);
        return scaleDown;
    }
}
