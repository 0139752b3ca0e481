/*
 * Displays one plate image named by the "image_id" and "plateset_id" extras, which are -1 when
 * absent, and turns touches into zoom and pan on the plate fragment. Each touch event goes first
 * to a scale detector, whose callbacks set scaleGestureHandled, while pointerList tracks the ids
 * of the fingers that are down. Only when no scale callback ran for an event does the activity
 * handle it. It then resets the translation pivot on a new first touch, or on the first event
 * after a scale ends, and feeds single-finger events to the pan detector, whose scroll callback
 * moves the image. updateMarkCount passes a count through to the fragment.
 */
package com.ixsania.colonycounter;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import java.util.ArrayList;

public class ActivitySinglePlate extends AppCompatActivity {

    private FragmentSinglePlate plateFragment;
    private Long imageId;
    private Long platesetId;
    private ArrayList<Integer> pointerList;
    private ScaleGestureDetector mScaleGestureDetector;
    private GestureDetector mPanGestureDetector;
    private boolean scaleGestureHandled = false;
    private boolean switchingScaleToPan = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_plate);

        // Set up toolbar
        android.support.v7.widget.Toolbar toolbar =
                (android.support.v7.widget.Toolbar) findViewById(R.id.plate_single_view_toolbar);
        setSupportActionBar(toolbar);

        // Setup up button
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        Intent intent = getIntent();
        imageId = intent.getLongExtra("image_id", -1L);
        platesetId = intent.getLongExtra("plateset_id", -1L);

        FragmentManager fragMan = getFragmentManager();
        plateFragment = (FragmentSinglePlate) fragMan.findFragmentById(R.id.single_plate_fragment);
        plateFragment.loadImage(imageId, platesetId, false);

        pointerList = new ArrayList<>();

        mScaleGestureDetector =
                new ScaleGestureDetector(getApplicationContext(), new ScaleGestureListener());
        mPanGestureDetector =
                new GestureDetector(getApplicationContext(), new PanGestureListener());
    }

    public void updateMarkCount(int count) {
        plateFragment.updateActionModeCount(count);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Reset for every event, so afterwards it tells whether this event's scale callbacks
        // fired.
        scaleGestureHandled = false;

        // Check to see if scale gesture detected first.
        mScaleGestureDetector.onTouchEvent(event);

        // Get the masked action and index out of the event.
        int eventAction = event.getActionMasked();
        int eventIndex = event.getActionIndex();
        // getActionIndex names the pointer that went down or up; for other actions it is 0.
        int pointerId = event.getPointerId(eventIndex);

        // Track the ids of the pointers currently down.
        switch (eventAction) {
            case MotionEvent.ACTION_DOWN:
                pointerList.add(pointerId);
                break;
            case MotionEvent.ACTION_UP:
                // Removes by value: Integer.valueOf selects remove(Object), whereas a plain int
                // would select remove(int index).
                pointerList.remove(Integer.valueOf(pointerId));
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                pointerList.add(pointerId);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                pointerList.remove(Integer.valueOf(pointerId));
                break;
            case MotionEvent.ACTION_CANCEL:
                pointerList.clear();
                break;
        }

        if (!scaleGestureHandled) {

            // The pivot is reset when a touch starts and once after a scale ends, so the next pan
            // starts from the finger that is down now.
            if (eventAction == MotionEvent.ACTION_DOWN || switchingScaleToPan) {

                switchingScaleToPan = false;
                float xVal, yVal;

                // With one finger tracked, its position is found through its id, because after a
                // scale it need not be at index 0. For example, with ids 0 and 1 down, lifting
                // finger 0 leaves [1], and findPointerIndex(1) returns 1. Otherwise the event's
                // first pointer is used.
                if (pointerList.size() == 1) {

                    int tempPointerId = pointerList.get(0);
                    int tempPointerIndex = event.findPointerIndex(tempPointerId);
                    xVal = event.getX(tempPointerIndex);
                    yVal = event.getY(tempPointerIndex);
                } else {

                    xVal = event.getX();
                    yVal = event.getY();
                }

                plateFragment.setTranslationPivot(xVal, yVal);
            }

            int pointerCount = event.getPointerCount();
            // Multi-finger events that the scale detector left unhandled never reach the pan
            // detector.
            if (pointerCount == 1) {

                mPanGestureDetector.onTouchEvent(event);
            } else {

                Log.d("debug", "Ignoring pointer event: too many pointers (scale gesture" +
                        " handler must have dropped the event).");
            }
        }

        // Returning true consumes every event, so the activity keeps receiving the rest of each
        // gesture.
        return true;
    }

    private class ScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            // getScaleFactor is the change since the previous scale event, for example 1.1 when
            // the span between the fingers grew by a tenth.
            plateFragment.setScale(
                    detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            scaleGestureHandled = true;
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {

            plateFragment.setTranslationPivot(detector.getFocusX(), detector.getFocusY());
            scaleGestureHandled = true;
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {

            // Only marks the switch; the next event that no scale callback handles resets the
            // pivot in onTouchEvent.
            switchingScaleToPan = true;
        }
    }

    private class PanGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            // Passes the finger's current position, not distanceX or distanceY.
            plateFragment.setTranslation(e2.getX(), e2.getY());
            return true;
        }
    }
}
