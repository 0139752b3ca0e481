/*
 * Draws colony circles over a plate image and lets the user add colonies by tapping or erase them
 * by painting a mask. Colony coordinates are in analysis units. calculateSizeRatio derives a scale
 * from the shorter view side and a centring offset for the longer side, and drawColony,
 * onTouchEvent and getColonyIntersection all apply them. setSavedStateData hands in the three
 * colony lists and the mask paths, and it must run before touches, counts or finishing calls,
 * which read them without null checks. finishMarking and finishMasking end a mark or mask session,
 * and finishMasking tests each colony centre against the mask bitmap that onDraw rebuilds from the
 * paths on every frame.
 */
package com.ixsania.colonycounter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class ColonyView extends View
{
	/**
	 * True when the view is at least as tall as it is wide, a square view included. It decides
	 * whether offset shifts y (portrait) or x (landscape).
	 */
	private boolean portraitOrientation;
	/**
	 * View pixels per analysis unit, taken from the shorter view side.
	 */
	private double ratio;
	/**
	 * Half the difference between the longer and shorter view sides, which centres the square
	 * analysis area along the longer axis.
	 */
	private double offset;

	/**
	 * Automatically detected colonies. Masking flags them rather than removing them.
	 */
	private ArrayList<Colony> colonies;
	/**
	 * Accepted manual colonies. Masking removes them from this list.
	 */
	private ArrayList<Colony> customColonies;
	/**
	 * Colonies tapped in mark mode that finishMarking has not yet accepted or rejected.
	 */
	private ArrayList<Colony> tempColonies;

	/**
	 * One entry per mask touch point, in view pixels: x, y, radius, then 1 for a stroke start or 0
	 * for a continuation. This class only records them and exposes them through getMaskOvals.
	 */
	private ArrayList<float[]> maskOvals;
	/**
	 * Line segments joining the touch points of each mask stroke, drawn with a stroke as wide as
	 * the circles.
	 */
	private Path maskPath;
	/**
	 * A filled circle at every touch point, so stroke ends and single taps show as round blobs.
	 */
	private Path maskSmoothingPath;
	/**
	 * Offscreen surface the size of the view. onDraw clears and repaints it, and
	 * getColonyIntersection samples it.
	 */
	private Canvas maskCanvas;
	private Bitmap maskBmp;

	private Paint paint;
	private Paint maskPaint;
	private Paint maskSmoothingPaint;
	private Paint maskOverlayPaint;
	
	/**
	 * Mask brush radius in view pixels. maskPaint uses twice this as its stroke width, so lines
	 * are as wide as the circles.
	 */
	private float maskRadius = 16.0f;
	/**
	 * Marker size in view pixels. onTouchEvent divides it by ratio to store it in analysis units.
	 */
	public final float CUSTOM_COLONY_WIDTH = 10.0f;
	
	/**
	 * Holds "default", "mark" or "mask". Only the last two make onTouchEvent consume touches.
	 */
	private String interactionMode;
	private double imageOriginalWidth;
	
	public ColonyView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4.0f);
		paint.setColor(Color.parseColor("#0C96D4"));
		
		maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		maskPaint.setStyle(Paint.Style.STROKE);
		maskPaint.setColor(Color.LTGRAY);
		maskPaint.setStrokeWidth(maskRadius * 2);
		
		maskSmoothingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		maskSmoothingPaint.setStyle(Paint.Style.FILL);
		maskSmoothingPaint.setColor(Color.LTGRAY);

		maskOverlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// An alpha of 192 out of 255 leaves the grey mask about three quarters opaque, so the
		// plate stays visible beneath it.
		maskOverlayPaint.setAlpha(192);

		interactionMode = "default";
		imageOriginalWidth = 0.0;
	}

	/**
	 * In mark and mask modes it returns true for every action, which keeps the rest of the gesture
	 * coming to this view. In any other mode it returns false and the touch passes on.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean handledEvent = false;
		int eventAction;
		float xPos, yPos;
		
		if (interactionMode == "mark") // mark mode for adding colonies
		{
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				// Shifts the touch point back by half the marker width and by the centring offset
				// that drawColony adds before converting to colony units.
				xPos = (float) (event.getX() - CUSTOM_COLONY_WIDTH / 2 - (portraitOrientation ? 0 : offset));
				yPos = (float) (event.getY() - CUSTOM_COLONY_WIDTH / 2 - (portraitOrientation ? offset : 0));
				// Dividing by ratio stores the mark in the same analysis units as detected
				// colonies, so it rescales with the view after a resize.
				tempColonies.add(new Colony(-1, xPos / ratio, yPos / ratio, CUSTOM_COLONY_WIDTH / ratio, false));
				// The host context must be ActivitySinglePlate. getTempCount includes the new
				// pending mark in the figure it shows.
				ActivitySinglePlate activity = (ActivitySinglePlate)this.getContext();
				activity.updateMarkCount(this.getTempCount());
				invalidate();
				Log.d("debug", "pointer down in colony view: " + Float.toString(event.getX()) + ", " + Float.toString(event.getY()));
			}
			handledEvent = true;
		}
		else if (interactionMode == "mask") // mask mode for erasing colonies
		{
			eventAction = event.getAction();
			switch (eventAction)
			{
				case MotionEvent.ACTION_DOWN:
					xPos = event.getX();
					yPos = event.getY();
					// A down event starts a new subpath with moveTo, so separate strokes are not
					// joined by a line.
					maskOvals.add(new float[] { xPos, yPos, maskRadius, 1 });
					maskSmoothingPath.addCircle(xPos, yPos, maskRadius, Path.Direction.CW);
					maskPath.moveTo(xPos, yPos);
					invalidate();
					break;
				// Only down and move are handled. Lifting the finger adds nothing, and the mask
				// stays until finishMasking.
				case MotionEvent.ACTION_MOVE:
					xPos = event.getX();
					yPos = event.getY();
					maskOvals.add(new float[] { xPos, yPos, maskRadius, 0 });
					maskPath.lineTo(xPos, yPos);
					maskSmoothingPath.addCircle(xPos, yPos, maskRadius, Path.Direction.CW);
					invalidate();
					break;
			}
			handledEvent = true;
		}
		return handledEvent;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		calculateSizeRatio();
		invalidate();
	}

	/**
	 * Example assuming an analysis size of 1000: a 1920 by 1080 view is landscape, so ratio = 1080
	 * / 1000 = 1.08 and offset = (1920 - 1080) / 2 = 420, applied to x. Replacing the mask bitmap
	 * loses nothing, because onDraw repaints it from the paths.
	 */
	private void calculateSizeRatio()
	{
		double width = (double)this.getWidth();
		double height = (double)this.getHeight();

		portraitOrientation = !(width > height);

		ratio = (width > height) ? (height / AsyncImageAnalyzer.analysisSize) : (width / AsyncImageAnalyzer.analysisSize);
		offset = (width > height) 
			? Math.abs((height - width) * 0.5) 
			: Math.abs((width - height) * 0.5);
	
		// A zero-size view gets no new bitmap, and maskCanvas and maskBmp keep their earlier
		// values. onDraw and finishMasking need them to exist.
		if (width > 0 && height > 0)
		{
			// create mask bitmap here
			maskBmp = Bitmap.createBitmap((int)width, (int)height, Bitmap.Config.ARGB_8888);
			maskCanvas = new Canvas(maskBmp);
		}
	}

	/**
	 * Draws detected colonies, then manual ones, then pending ones, with the translucent mask on
	 * top. Masked detected colonies are skipped, so erased ones disappear at once.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		Colony thisColony;
		
		// draw the circles for the automatically detected colonies
		if (colonies != null)
		{
			for (int i = 0; i < colonies.size(); i++)
			{
				thisColony = colonies.get(i);
				if (!thisColony.isMasked())
					this.drawColony(thisColony, canvas);
			}
		}

		// draw the circles for the manually added colonies
		if (customColonies != null)
		{
			for (int i = 0; i < customColonies.size(); i++)
			{
				this.drawColony(customColonies.get(i), canvas);
			}
		}

		// draw the circles for the colonies marked but not yet accepted
		if (tempColonies != null)
		{
			for (int i = 0; i < tempColonies.size(); i++)
			{
				this.drawColony(tempColonies.get(i), canvas);
			}
		}

		// draw the mask ovals
		maskCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
		// Both paths paint the same grey, so the overlay shows their union. The bitmap is cleared
		// every frame, so only the current mask data remains in it.
		if (maskPath != null && !maskPath.isEmpty())
		{
			maskCanvas.drawPath(maskPath, maskPaint);
		}
		if (maskSmoothingPath != null && !maskSmoothingPath.isEmpty())
		{
			maskCanvas.drawPath(maskSmoothingPath, maskSmoothingPaint);
			// The bitmap is composited only when circles exist. Every touch adds one, so this
			// covers any mask with content.
			canvas.drawBitmap(maskBmp, 0, 0, maskOverlayPaint);
		}
	}

	/**
	 * Treats getZ as a radius in analysis units. Subtracting it from the centre gives the top-left
	 * corner of the bounding square, and the diameter is scaled by the same ratio.
	 */
	private void drawColony(Colony currentColony, Canvas canvas)
	{
		float radius = (float)currentColony.getZ();
		
		// The centring offset goes on x in landscape and on y in portrait. With ratio 1.08 and
		// offset 420, x = 500 lands at (500 - radius) * 1.08 + 420, so the circle centres on 540 + 420.
		float xPos = (float) ((currentColony.getX() - radius) * ratio + (portraitOrientation ? 0 : offset));
		float yPos = (float) ((currentColony.getY() - radius) * ratio
			+ (portraitOrientation ? offset : 0));
		float diameter = new Double(radius * 2.0f * ratio).floatValue();

		canvas.drawOval(new RectF(xPos, yPos, xPos + diameter, yPos + diameter), paint);
	}

	public void setInteractionMode(String mode)
	{
		interactionMode = mode;
	}

	/**
	 * The shallow clone is taken before clearing, because clear would otherwise empty the returned
	 * list as well. Either way the pending marks are gone afterward.
	 */
	public ArrayList<Colony> finishMarking(boolean accept)
	{
		ArrayList<Colony> returnColonies;
		
		// return newly added colonies if user accepted marked colonies
		if (accept)
			returnColonies = (ArrayList<Colony>)tempColonies.clone();
		else	// otherwise clear colonies and return empty array
			returnColonies = new ArrayList<Colony>();

		tempColonies.clear();

		return returnColonies;
	}

	public void appendCustomColonies(ArrayList<Colony> newColonies)
	{
		customColonies.addAll(newColonies);
		this.invalidate();
	}

	/**
	 * Returns two lists: index 0 holds the detected colonies now flagged masked, and index 1 the
	 * manual colonies removed. Both are empty on reject. The mask paths and points are cleared in
	 * both cases, so a rejected mask is simply discarded.
	 */
	public ArrayList<ArrayList<Colony>> finishMasking(boolean accept)
	{
		ArrayList<Colony> coloniesToMask;
		ArrayList<Colony> coloniesToRemove;
		ArrayList<ArrayList<Colony>> returnList;

		if (accept)
			coloniesToMask = getColonyIntersection(colonies, maskBmp);
		else
			coloniesToMask = new ArrayList<Colony>();

		if (accept)
			coloniesToRemove = getColonyIntersection(customColonies, maskBmp);
		else
			coloniesToRemove = new ArrayList<Colony>();

		returnList = new ArrayList<ArrayList<Colony>>();
		returnList.add(coloniesToMask);
		returnList.add(coloniesToRemove);

		// set "masked" flag for masked colonies
		for (int i = 0; i < coloniesToMask.size(); i++)
			coloniesToMask.get(i).setMasked(true);

		// remove custom colonies 
		customColonies.removeAll(coloniesToRemove);

		// clear mask data
		maskOvals.clear();
		maskPath.reset();
		maskSmoothingPath.reset();

		this.invalidate();

		return returnList;
	}

	/**
	 * Samples one pixel at each colony centre, scaled and offset into view pixels the same way
	 * drawColony places the colony. A colony is hit only if its centre lies under paint. Example:
	 * centre (500, 300) at ratio 1.08 with landscape offset 420 samples pixel (960, 324).
	 */
	private ArrayList<Colony> getColonyIntersection(ArrayList<Colony> coloniesList, Bitmap overlapBmp)
	{
		ArrayList<Colony> coloniesToMask;
		Colony currentColony;
		int pixel;
		double colonyX;
		double colonyY;
		double colonyZ;

		coloniesToMask = new ArrayList<Colony>();
		for (int i = 0; i < coloniesList.size(); i++)
		{
			currentColony = coloniesList.get(i);
			// scale colony coordinates to the view size and centre them as drawColony does
			colonyX = currentColony.getX() * ratio + (portraitOrientation ? 0 : offset);
			colonyY = currentColony.getY() * ratio + (portraitOrientation ? offset : 0);
			colonyZ = (currentColony.getZ() * ratio) / 2.0;

			// mask this colony if the mask bitmap is painted at its position
			pixel = overlapBmp.getPixel((int)Math.round(colonyX), (int)Math.round(colonyY));
			// Cleared pixels read as 0 and painted ones do not, so a nonzero value means the brush
			// covered this point.
			if (pixel != 0)
				coloniesToMask.add(currentColony);
		}
		return coloniesToMask;
	}
	
	/**
	 * Each getter returns the live list or path rather than a copy, so changes made by callers
	 * show in this view.
	 */
	public ArrayList<Colony> getColonies()
	{
		return colonies;
	}

	public ArrayList<Colony> getCustomColonies()
	{
		return customColonies;
	}

	public ArrayList<Colony> getTempColonies()
	{
		return tempColonies;
	}

	public ArrayList<float[]> getMaskOvals()
	{
		return maskOvals;
	}

	public Path getMaskPath()
	{
		return maskPath;
	}

	public Path getMaskSmoothingPath()
	{
		return maskSmoothingPath;
	}

	/**
	 * Keeps the references passed in, so the caller and this view share them. Recalculating the
	 * size ratio here also covers a view that was laid out before the data arrived.
	 */
	public void setSavedStateData
	(
		ArrayList<Colony> colonies, 
		ArrayList<Colony> customColonies, 
		ArrayList<Colony> tempColonies,
		int imageWidth,
		ArrayList<float[]> maskOvals,
		Path maskPath,
		Path maskSmoothingPath
	)
	{
		this.maskOvals = maskOvals;
		this.maskPath = maskPath;
		this.maskSmoothingPath = maskSmoothingPath;
		
		this.colonies = colonies;
		this.customColonies = customColonies;
		this.tempColonies = tempColonies;
		this.imageOriginalWidth = imageWidth;

		calculateSizeRatio();
		this.invalidate();
	}
	
	// returns total number of colonies on the image, including manually added and automatic
	public int getCount()
	{
		int validAutoColonies = 0;
		
		for (int i = 0; i < colonies.size(); i++)
		{
			if (!colonies.get(i).isMasked())
				validAutoColonies++;
		}
		
		// Pending marks are left out here. getTempCount adds them.
		return (customColonies.size() + validAutoColonies);
	}

	// returns total number of colonies on the image, including all types
	public int getTempCount()
	{
		int validAutoColonies = 0;

		for (int i = 0; i < colonies.size(); i++)
		{
			if (!colonies.get(i).isMasked())
				validAutoColonies++;
		}

		// Also counts the pending marks. onTouchEvent reports this figure while marking.
		return (customColonies.size() + validAutoColonies + tempColonies.size());
	}

}
