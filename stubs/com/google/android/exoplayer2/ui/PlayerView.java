/*
 * Stand-in for ExoPlayer (com.google.android.exoplayer2), which no registry serves: the classes and
 * members PlayerActivity calls. The player keeps its state (prepared, playing, position) and tells
 * its listeners; decoding and rendering media is the device's part and is not done.
 */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;

/** Shows the player; a tap shows or hides its controls and tells the visibility listener. */
public class PlayerView extends FrameLayout {
    private PlayerControlView.VisibilityListener visibilityListener;
    private int controllerVisibility = View.VISIBLE;

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Ignores the player, so nothing is drawn, whereas ExoPlayer's view renders its video and
     * connects its controls to it.
     */
    public void setPlayer(Player player) {
    }

    public void setControllerVisibilityListener(PlayerControlView.VisibilityListener listener) {
        visibilityListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP) return true;
        controllerVisibility = controllerVisibility == View.VISIBLE ? View.GONE : View.VISIBLE;
        if (visibilityListener != null) visibilityListener.onVisibilityChange(controllerVisibility);
        return true;
    }
}
