/*
 * Shows a radial pop-up menu over the screen when a long press lands on a view that forwards its
 * touches here through onTouch. The gesture detector reports the long press. setup then adds this
 * layout as an overlay window with a dimmed background, the contact name and number, and one icon
 * per menu entry placed on an arc around the press point and turned toward the screen centre.
 * Later move events of the same touch grow the icon the finger points at. Lifting over an icon
 * reports its index to the listener, which supplies icons, texts and the item count and must be
 * set before any touch.
 */
package com.ixtafen.ixtafen.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;
import com.facebook.rebound.SpringUtil;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.ixtafen.ixtafen.R;

import java.util.ArrayList;
import java.util.List;

public class IxtaFenContactsActionView extends FrameLayout implements GestureDetector.OnGestureListener, View.OnTouchListener{
	
	/**
	 * Width and height in pixels of each icon and of the touch indicator.
	 */
	public static int menuItemSize = 140;
	
	public Activity activity;
	public IxtaFenContactsActionViewListener listener;
	
	public GestureDetector gestureDetector;
	
	/**
	 * Set by any long press; move and up events act only while it is set and the press also opened
	 * the menu.
	 */
	public boolean touchConsumed = false;
	
	public WindowManager wm;
	
	public double arcAngle = Math.PI/2;
	
	/**
	 * Distance in pixels from the press point to each icon centre.
	 */
	public double radius = 320;
	
	/**
	 * Angle step between neighbouring icons, computed in setup.
	 */
	public double angleBetweenItems;
	
	public Point longPressedLocation, longPressedLocationInsideView, viewCenter, draggedLocation;
	
	public List<ImageView> menuButton = new ArrayList<ImageView>();
	
	/**
	 * Index of the currently enlarged icon, or -1 when none is enlarged.
	 */
	public int prevIndex = -1;
	
	public TextView caption;
	
	public View blockerView;
	
	public interface IxtaFenContactsActionViewListener {
		public boolean shouldShowMenuAt(float x, float y);
	    public int totalItemsInMenu();
	    public Bitmap iconForItemAtIndex(int index);
	    public void didSelectMenuItemAtPoint(int index, Point point);
	    public String captionForMenuAtIndex(int index);
	    public String nameForMenuAtPoint(Point point);
	    public String numberForMenuAtPoint(Point point);
	    
	}
	
	public class MenuItemLocation {
		public Point location;
		public double angle;
		
		public Point getLocation() {
			return location;
		}
		public void setLocation(Point location) {
			this.location = location;
		}
		public double getAngle() {
			return angle;
		}
		public void setAngle(double angle) {
			this.angle = angle;
		}
		
	}
	
	public IxtaFenContactsActionView (Activity activity) {
		super(activity);
		this.activity = activity;

		this.gestureDetector = new GestureDetector(activity, this);
		
		wm = (WindowManager) activity.getSystemService(Activity.WINDOW_SERVICE);
		
	}
	
	public void setListener(IxtaFenContactsActionViewListener listener) {
		this.listener = listener;		
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}



	@Override
	public void onShowPress(MotionEvent e) {
	}



	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return true;
	}



	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}



	@Override
	public void onLongPress(MotionEvent e) {
		// Marks the touch as consumed even when the listener declines the menu;
		// longPressedLocationInsideView then stays null from the last down event, so move and up
		// are still ignored. Raw coordinates place the overlay, and view coordinates go back to
		// the listener.
		touchConsumed = true;
		if (listener != null && listener.shouldShowMenuAt(e.getX(), e.getY())) {
			longPressedLocation = new Point((int)e.getRawX(), (int)e.getRawY());
			longPressedLocationInsideView = new Point((int)e.getX(), (int)e.getY());
			
			setup();		
		}
	}
	
	/**
	 * Rebuilds the whole overlay for each long press, clearing the children and icons left from
	 * the last one.
	 */
	public void setup() {
		
		prevIndex = -1;
		
		removeAllViews();
		menuButton.clear();
		
		
		blockerView = new View(activity);
		blockerView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		blockerView.setBackgroundColor(0xCC000000);
		
		ImageView touchIndicator = new ImageView(activity);
		
		touchIndicator.setImageResource(R.drawable.touch_location_indicator);
		LayoutParams tParams = new FrameLayout.LayoutParams(menuItemSize, menuItemSize);
		tParams.topMargin = longPressedLocation.y - menuItemSize/2;
		tParams.leftMargin = longPressedLocation.x - menuItemSize/2;
		touchIndicator.setLayoutParams(tParams);
		
		// Added before the dim layer, so the indicator is drawn under the dim colour; everything
		// added later sits above it.
		addView(touchIndicator);
		addView(blockerView);
		
		LinearLayout topInfoContainer = new LinearLayout(activity);
		topInfoContainer.setOrientation(LinearLayout.VERTICAL);
		topInfoContainer.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
		addView(topInfoContainer);
		
		TextView name = new TextView(activity);
		name.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
		name.setTextColor(Color.WHITE);
		name.setTypeface(Typeface.createFromAsset(activity.getAssets(), "ProximaNovaCond-Regular.ttf"));
		name.setText(listener.nameForMenuAtPoint(longPressedLocationInsideView));
		name.setTextSize(30);
		name.setPadding(0, 30, 0, 0);
		name.setGravity(Gravity.CENTER_HORIZONTAL);

		topInfoContainer.addView(name);
		
		TextView number = new TextView(activity);
		number.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
		number.setTextColor(Color.WHITE);
		number.setTypeface(Typeface.createFromAsset(activity.getAssets(), "ProximaNovaCond-Light.ttf"));
		number.setText(listener.numberForMenuAtPoint(longPressedLocationInsideView));
		number.setTextSize(20);
		number.setPadding(0, 10, 0, 0);
		number.setGravity(Gravity.CENTER_HORIZONTAL);
		
		topInfoContainer.addView(number);
		
		caption = new TextView(activity);
		LayoutParams captionParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		captionParams.gravity = Gravity.BOTTOM;
		caption.setLayoutParams(captionParams);
		caption.setTextColor(Color.WHITE);
		caption.setTypeface(Typeface.createFromAsset(activity.getAssets(), "ProximaNovaCond-Light.ttf"));
		caption.setTextSize(20);
		caption.setPadding(0, 0, 0, 10);

		caption.setGravity(Gravity.CENTER_HORIZONTAL);
		
		addView(caption);
		
	    // Covers the screen but neither takes focus nor blocks touches outside itself; the touch
	    // that opened it keeps going to the view that got its down event, which is why that view's
	    // onTouch drives the menu.
	    WindowManager.LayoutParams params = new WindowManager.LayoutParams(
	            WindowManager.LayoutParams.MATCH_PARENT,
	            WindowManager.LayoutParams.MATCH_PARENT,
	            WindowManager.LayoutParams.TYPE_APPLICATION,
	            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
	                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
	            PixelFormat.TRANSPARENT);    

	    wm.addView(this, params);
		
		// Taken from the activity's decor view, so the icons fan out toward its middle.
		viewCenter = new Point(activity.getWindow().getDecorView().getWidth()/2,  activity.getWindow().getDecorView().getHeight()/2);
		
		Point itemSize = new Point(menuItemSize, menuItemSize);
		// Half the icon diagonal, about 99 for 140. Each icon gets two of these along the circle:
		// 4 items give 4 × 99 / 320 × 2 ≈ 2.47 rad, spaced 2.47 / 3 ≈ 0.82 rad apart. From 11
		// items on, the arc reaches 2π, and the step then divides by the count so the first and
		// last icons do not overlap.
		double itemRadius = Math.sqrt(Math.pow(itemSize.x, 2) + Math.pow(itemSize.y, 2))/2;
		arcAngle = ((listener.totalItemsInMenu()*itemRadius)/radius)*2;
		
		boolean isFullCircle = arcAngle >= 2*Math.PI;
		
		angleBetweenItems = arcAngle / (isFullCircle ? listener.totalItemsInMenu() : (listener.totalItemsInMenu()-1));
		
		final SpringSystem springSystem = SpringSystem.create();
		
		
		for (int i = 0; i < listener.totalItemsInMenu(); i++) {
			final ImageView image = imageViewForImage(listener.iconForItemAtIndex(i));
			LayoutParams iparams = (LayoutParams) image.getLayoutParams();
			MenuItemLocation location = locationForItemAtIndex(i);
			
			iparams.topMargin = location.location.y;
			iparams.leftMargin = location.location.x;
			image.setLayoutParams(iparams);
			
			addView(image);
			
			// Each icon gets its own spring going from 0 to 1, and every update sets the icon's
			// scale to the current value, so icons pop in from nothing with a low-friction
			// overshoot; the 0..1 to 0..1 mapping leaves the value unchanged.
			Spring spring = springSystem.createSpring();
		    spring.setSpringConfig(new SpringConfig(160, 8));

		    // Add a listener to observe the motion of the spring.
		    spring.addListener(new SimpleSpringListener() {
		    @SuppressLint("NewApi")
		    @Override
		    public void onSpringUpdate(Spring spring) {

		        final float mappedValue = (float) SpringUtil.mapValueFromRangeToRange(
		                spring.getCurrentValue(), 0, 1, 0, 1);
		        ViewPropertyAnimator.animate(image).setDuration(0).scaleX(mappedValue).scaleY(mappedValue);
		      }
		    });
		    spring.setEndValue(1);
			menuButton.add(image);
		}
		
		IxtaFenSoundHelper.playBubbleSound(activity);
	}
	
	/**
	 * Returns the icon's top-left margin, not its centre: at angle 0 with a press at (500, 800),
	 * the centre is (820, 800) and the margin is (750, 730). Screen y grows downward, so larger
	 * angles turn clockwise.
	 */
	public MenuItemLocation locationForItemAtIndex(int index) {
				
		double itemAngle = itemAngleAtIndex(index);
				
		Point itemCenter = new Point((int)(longPressedLocation.x + Math.cos(itemAngle)*radius), (int)(longPressedLocation.y + Math.sin(itemAngle)*radius));
			
		itemCenter.x -= menuItemSize/2;
		itemCenter.y -= menuItemSize/2;
	
		MenuItemLocation location = new MenuItemLocation();
		location.location = itemCenter;
		location.angle = itemAngle;
		
		return location;		
	}
	
	/**
	 * Centres the arc on the bearing from the press point to the view centre, then steps index
	 * times angleBetweenItems from its start; a single wrap keeps the result near the 0 to 2π
	 * range.
	 */
	public double itemAngleAtIndex(int index) {
		double bearingRadians = angleBetweenPoints(longPressedLocation, viewCenter);
		
		double angle = bearingRadians - (arcAngle/2);

		double itemAngle = angle + (index * angleBetweenItems);
		
		if (itemAngle > 2*Math.PI)
			itemAngle = itemAngle - 2*Math.PI;
		else if (itemAngle < 0)
			itemAngle = itemAngle + 2*Math.PI;
		
		return itemAngle;
	}
	
	/**
	 * Bearing of the end point seen from the start, taken from atan2. Results of 0 or below move
	 * up by 2π, so the range is (0, 2π] and a point straight to the right gives 2π rather than 0.
	 */
	public double angleBetweenPoints(Point startingPoint, Point endingPoint) {
		Point originPoint = new Point(endingPoint.x - startingPoint.x, endingPoint.y - startingPoint.y);
		double bearingRadians = Math.atan2(originPoint.y, originPoint.x);
		if (!(bearingRadians > 0)) {
			bearingRadians += 2 * Math.PI;
		}	
		
		return bearingRadians;
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		 // Every event goes to the frame's own handling and then to the gesture detector, which is
		 // what later calls onLongPress.
		 super.onTouchEvent(event);  
		 
		 gestureDetector.onTouchEvent(event);
		 
		 // Each new touch clears the previous press, so a menu needs a fresh long press.
		 if (event.getAction() == MotionEvent.ACTION_DOWN) {
			 longPressedLocationInsideView = null;
			 longPressedLocation = null;
			 touchConsumed = false;
		 }
		 else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			 if (!touchConsumed || longPressedLocationInsideView == null)
				 return false;
			
			 draggedLocation = new Point((int)event.getRawX(), (int)event.getRawY());
			 
			 highlightMenuItemForPoint();
		return true;
		 } else if (event.getAction() == MotionEvent.ACTION_UP) {
			 if (!touchConsumed || longPressedLocationInsideView == null)
				 return false;
			 // The overlay leaves the window first, and only then is the lift point checked
			 // against the icons; lifting outside every icon selects nothing.
			 wm.removeView(this); 
			 Point p = new Point((int)event.getRawX(), (int)event.getRawY());
			 int index = indexOfClosestMatchAtPoint(p);
			 
			 if (index >= 0)
			 	listener.didSelectMenuItemAtPoint(index, longPressedLocationInsideView);
		return true;
		 } else if (event.getAction() == MotionEvent.ACTION_CANCEL && touchConsumed && longPressedLocationInsideView != null) {
			 wm.removeView(this);
		 }
		 return false;
	}
	
	 @Override 
	 protected void onDraw(Canvas canvas) 
	 {
	     super.onDraw(canvas); 

	     Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	     paint.setColor(Color.WHITE);
	     paint.setStyle(Paint.Style.FILL);

	     canvas.drawColor(Color.WHITE);
	     canvas.drawCircle(100, 100, 50, paint);

	 }
	
	/**
	 * Picks the first icon whose angle is within half a step of the drag bearing, measuring the
	 * shorter way round the circle, then checks how far the finger is from the ring of icons.
	 */
	public void highlightMenuItemForPoint() {
		Log.d("PrevIndex", prevIndex + "");
		double angle = angleBetweenPoints(longPressedLocation, draggedLocation);
		int closeToIndex = -1;
		for (int i = 0; i < listener.totalItemsInMenu(); i++) {
			MenuItemLocation itemLocation = locationForItemAtIndex(i);
			double difference = Math.abs(itemLocation.angle-angle);
			if (Math.min(difference, 2*Math.PI - difference) < angleBetweenItems/2) {
				closeToIndex = i;
				break;
			}
		}
		if(closeToIndex < 0 || closeToIndex >= listener.totalItemsInMenu()) {
			return;
		}
		else {
			double distanceFromCenter = Math.sqrt(Math.pow(draggedLocation.x - longPressedLocation.x, 2) + Math.pow(draggedLocation.y - longPressedLocation.y, 2));
			// With 140-pixel icons the half-diagonal term is about 49.5, so the tolerance is (320
			// − 99) / 2 ≈ 110.5 pixels.
			double toleranceDistance = (radius - (menuItemSize/(2*Math.sqrt(2))) - (menuItemSize/(2*Math.sqrt(2))))/2;
			
			// Zero when the finger is 270.5 or 369.5 pixels from the press point; a drag at
			// exactly 320 gives −49.5.
			double distanceFromItem = Math.abs(distanceFromCenter - radius) - (menuItemSize/(2*Math.sqrt(2)));
			
			// Inside the band the icon grows up to 1.7 times: at −49.5 the factor is 1 + (1 − 49.5
			// / 110.5) × 0.7 ≈ 1.39. Outside the band, the last enlarged icon is restored.
			if (Math.abs(distanceFromItem) < toleranceDistance) {
				ImageView image = menuButton.get(closeToIndex);
				
				// scale up the closer the drag point is to the item on the arc
				double scaleFactor = 1 + (1 -  (Math.abs(distanceFromItem)/toleranceDistance)) * 0.7;
				if (scaleFactor < 1) scaleFactor = 1;
				caption.setText(listener.captionForMenuAtIndex(closeToIndex));
				
				ViewPropertyAnimator.animate(image).setDuration(0).scaleX((float)scaleFactor).scaleY((float)scaleFactor);
				// Moving to another icon restores the old one before prevIndex moves on.
				if (prevIndex >= 0 && prevIndex != closeToIndex) {
					resetPreviousSelection();
				}
				prevIndex = closeToIndex;
			}
			else {
				resetPreviousSelection();
			}
		}
	}
	
	/**
	 * Returns the position of the first icon whose hit rectangle contains the point, or -1. The
	 * point is in raw screen coordinates and is compared with rectangles in this overlay's
	 * coordinates.
	 */
	public int indexOfClosestMatchAtPoint(Point p) {
		int i = 0;
		for (ImageView image : menuButton) {
			Rect imageRect = new Rect();
			image.getHitRect(imageRect);
			if (imageRect.contains(p.x, p.y))
				return i;
			i++;
		}
		
		return -1;
	}
	
	/**
	 * Puts the enlarged icon back to scale 1 and recomputes its margins from its arc slot; the
	 * caption keeps its last text.
	 */
	public void resetPreviousSelection() {
		if (prevIndex >= 0) {
			ImageView image = menuButton.get(prevIndex);
			MenuItemLocation location = locationForItemAtIndex(prevIndex);
			
			ViewPropertyAnimator.animate(image).setDuration(0).scaleX(1).scaleY(1);
			LayoutParams params = (LayoutParams) image.getLayoutParams();
			params.topMargin = location.location.y;
			params.leftMargin = location.location.x;
			image.setLayoutParams(params);
			prevIndex = -1;
			}
	}
	
	/**
	 * Starts every icon at the press point; setup then moves it to its arc slot.
	 */
	public ImageView imageViewForImage(Bitmap b) {
		ImageView imageView = new ImageView(activity);
		LayoutParams params = new FrameLayout.LayoutParams(menuItemSize, menuItemSize);
		params.topMargin = longPressedLocation.y - menuItemSize/2;
		params.leftMargin = longPressedLocation.x - menuItemSize/2;
		imageView.setLayoutParams(params);
		imageView.setImageBitmap(b);
		
		return imageView;
	}
	
}
