package com.lanvaria.delta.vibrator;

import android.app.Activity;
import android.content.Context;

/**
 * This is the class used for vibrating device
 */
public class Vibrator {
    public Activity activity = null;
    protected android.os.Vibrator mVibrator;

    /**
     * Returns false when the activity is null and leaves the vibrator unset, so every later call
     * does nothing and returns false until a successful Init.
     */
    public boolean Init(Activity _activity){
        boolean ret = true;
        if( _activity == null ) {
            ret = false;
        }else{
            activity = _activity;
            mVibrator = (android.os.Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);
        }
        return ret;
    }

    /**
     * Vibrate device with a pattern.
     *
     * @param pattern an array of longs of times for which to turn the vibrator on or off.
     *
     * @param repeat the index into pattern at which to repeat, or -1 if
     *        you don't want to repeat.
     * @return false if the vibrator is not initialized.
     */
    public boolean ViratorPattern(long[] pattern, int repeat){
        boolean ret = true;
        if( mVibrator != null ) {
            mVibrator.vibrate(pattern, repeat);
        }else{
            ret = false;
        }
        return ret;
    }

    /**
     * @param pattern an array of longs of times for which to turn the vibrator on or off.
     *
     * @return false if the vibrator is not initialized.
     */
    public boolean ViratorPattern(long[] pattern){
        boolean ret = true;
        if( mVibrator != null ) {
            // A repeat index of -1 plays the pattern once with no repeat.
            mVibrator.vibrate(pattern, -1);
        }else{
            ret = false;
        }
        return ret;
    }

    /**
     * @param milliseconds to vibrate.
     *
     * @return false if the vibrator is not initialized.
     */
    public boolean ViratorMilliseconds( long milliseconds ){
        boolean ret = true;
        if( mVibrator != null ) {
            // This is a single pulse of the given length, not a pattern.
            mVibrator.vibrate(milliseconds);
        }else{
            ret = false;
        }
        return ret;
    }

    /**
     * Does nothing when Init has not succeeded, so it can be called unconditionally.
     */
    public void ViratorCancel(){
        if( mVibrator != null ) {
            mVibrator.cancel();
        }
    }
}
