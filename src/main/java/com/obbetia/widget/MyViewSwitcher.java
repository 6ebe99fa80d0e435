package com.obbetia.widget;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

/**
 * Switches between two views of a container with a 3D rotation on the Y axis.
 */
public class MyViewSwitcher {
  private ViewGroup mMainView;
  private boolean mShowView1;
  private ViewSwitcherEvent mViewSwitcherEvent;
  
  public interface ViewSwitcherEvent {
    public void hideView(int a_View);
    public void showView(int a_View);
  }
  
  public MyViewSwitcher(ViewGroup a_MainView, ViewSwitcherEvent a_ViewSwitcherEvent, int a_ScreenVisible) {
    mMainView = a_MainView;
    mViewSwitcherEvent = a_ViewSwitcherEvent;
    
    // Any value other than 1 starts as if view 2 were showing.
    if (a_ScreenVisible == 1) mShowView1 = true;
    // Drawing caches of the children are kept for animations, so the rotation draws from cached
    // bitmaps.
    mMainView.setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE);
  }

  public void setSwitcherEvent(ViewSwitcherEvent a_ViewSwitcherEvent) {
    mViewSwitcherEvent = a_ViewSwitcherEvent;
  }
  
  /**
   * Each call flips the flag and starts only the first half of the rotation. Both halves end
   * edge-on, at 270 or 90, and SwapViews runs the second half.
   */
  public void switchView() {
    if (mShowView1) {
      applyRotation(true, 360, 270);
      mShowView1 = false;
    } else {
      applyRotation(false, 0, 90);
      mShowView1 = true;
    }
  }
 
  private void applyRotation(boolean a_Screen1, float start, float end) {
    // Find the center of image
    final float centerX = mMainView.getWidth() / 2.0f;
    final float centerY = mMainView.getHeight() / 2.0f;
 
    // Create a new 3D rotation with the supplied parameter
    // The animation listener is used to trigger the next animation
    final Rotate3dAnimation rotation = new Rotate3dAnimation(start, end, centerX, centerY, 310.0f, true);
    // Each half lasts 500 ms, so a full switch takes about 1 s. Fill-after holds the edge-on pose
    // until the second half replaces it.
    rotation.setDuration(500);
    rotation.setFillAfter(true);
    rotation.setInterpolator(new AccelerateInterpolator());
    // The listener gets the direction as it was before the outer flag flips.
    rotation.setAnimationListener(new DisplayNextView(a_Screen1));
 
    mMainView.startAnimation(rotation);
  }
 
  /**
   * Listens for the end of the first half of the animation and then posts
   * an action that swaps the views.
   */
  private final class DisplayNextView implements Animation.AnimationListener {
    /**
     * This holds the direction captured at switch time, not the outer flag, which has already
     * changed.
     */
    private final boolean mShowView1;
 
    private DisplayNextView(boolean a_Screen1) {
        mShowView1 = a_Screen1;
    }
 
    @Override
    public void onAnimationStart(Animation animation) {
    }
 
    @Override
    public void onAnimationEnd(Animation animation) {
        // The swap is posted rather than run inside the end callback, so it happens on a later
        // pass of the UI thread.
        mMainView.post(new SwapViews(mShowView1));
    }
 
    @Override
    public void onAnimationRepeat(Animation animation) {
    }
  }
 
  /**
   * Swaps the views when the container is rotated 90 degrees and thus invisible,
   * then starts the second half of the rotation.
   */
  private final class SwapViews implements Runnable {
    private final boolean mShowView1;
    
    public SwapViews(boolean a_Screen1) {
      mShowView1 = a_Screen1;
    }

    @Override
    public void run() {
      final float centerX = mMainView.getWidth() / 2.0f;
      final float centerY = mMainView.getHeight() / 2.0f;
      Rotate3dAnimation rotation = null;
       
      // end screen1
      if (mShowView1) {
          // Views change while the container is edge-on, so the swap is not seen.
          mViewSwitcherEvent.hideView(1);
          mViewSwitcherEvent.showView(2);          

          // With reverse false, depth goes from 310 back to 0 while turning 90 to 0, so the
          // container ends flat and unshifted.
          rotation = new Rotate3dAnimation(90, 0, centerX, centerY, 310.0f, false);

      // end screen2
      } else {
        mViewSwitcherEvent.hideView(2);
        mViewSwitcherEvent.showView(1);

        // This mirrors the other direction. 360 ends in the same pose as 0.
        rotation = new Rotate3dAnimation(270, 360, centerX, centerY, 310.0f, false);
      }
      rotation.setDuration(500);
      rotation.setFillAfter(true);
      rotation.setInterpolator(new DecelerateInterpolator());
       
      mMainView.startAnimation(rotation);
    }
  }
  
  /**
   * An animation that rotates the view on the Y axis between two specified angles.
   * This animation also adds a translation on the Z axis (depth) to improve the effect.
   */
  public static class Rotate3dAnimation extends Animation {
    private final float mFromDegrees;
    private final float mToDegrees;
    private final float mCenterX;
    private final float mCenterY;
    private final float mDepthZ;
    private final boolean mReverse;
    private Camera mCamera;
 
    /**
     * Creates a new 3D rotation on the Y axis. The rotation is defined by its
     * start angle and its end angle. Both angles are in degrees. The rotation
     * is performed around a center point on the 2D space, defined by a pair
     * of X and Y coordinates, called centerX and centerY. When the animation
     * starts, a translation on the Z axis (depth) is performed. The length
     * of the translation can be specified, as well as whether the translation
     * should be reversed in time.
     *
     * @param fromDegrees the start angle of the 3D rotation
     * @param toDegrees the end angle of the 3D rotation
     * @param centerX the X center of the 3D rotation
     * @param centerY the Y center of the 3D rotation
     * @param depthZ the length of the translation on the Z axis
     * @param reverse true if the translation should be reversed, false otherwise
     */
    public Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY, float depthZ, boolean reverse) {
      mFromDegrees = fromDegrees;
      mToDegrees = toDegrees;
      mCenterX = centerX;
      mCenterY = centerY;
      mDepthZ = depthZ;
      mReverse = reverse;
    }
 
    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
      super.initialize(width, height, parentWidth, parentHeight);
      // The camera only exists after initialize, which the animation framework calls before any
      // frame is applied.
      mCamera = new Camera();
    }
 
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
      final float fromDegrees = mFromDegrees;
      // The angle is interpolated linearly. For example, 360 to 270 at time 0.5 gives 315.
      float degrees = fromDegrees + (mToDegrees - fromDegrees) * interpolatedTime;
 
      final float centerX = mCenterX;
      final float centerY = mCenterY;
      final Camera camera = mCamera;
 
      final Matrix matrix = t.getMatrix();
 
      camera.save();
      // With reverse, the depth grows from 0 to mDepthZ. Otherwise it shrinks from mDepthZ to 0.
      // For example, 310 at time 0.25 with reverse gives 77.5.
      if (mReverse)
        camera.translate(0.0f, 0.0f, mDepthZ * interpolatedTime);
      else
        camera.translate(0.0f, 0.0f, mDepthZ * (1.0f - interpolatedTime));
      camera.rotateY(degrees);
      camera.getMatrix(matrix);
      // Restoring keeps translations and rotations from piling up across frames.
      camera.restore();
 
      // Moving the centre to the origin and back makes the turn happen around the centre, not the
      // top-left corner.
      matrix.preTranslate(-centerX, -centerY);
      matrix.postTranslate(centerX, centerY);
    }
  }
}
