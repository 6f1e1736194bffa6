/*
 * Static helpers for the app's screens: two info popups built from one layout, typefaces cached in
 * static fields, rotate and slide animations, and a rounded-corner bitmap mask. Both popups apply
 * the cached long-text and button fonts to their views, so they share the font cache with every
 * other caller. Each font is loaded lazily from an asset path held in a string resource. The first
 * caller's Context does the loading and later calls reuse the cached object. Most view helpers
 * catch any exception and pass it to AppUtils.logHandledException instead of throwing.
 */
package com.solvanix.zenfie.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.solvanix.zenfie.R;

import java.util.Locale;

public class UIHelper {
	
	

	/**
	 * Each typeface field stays null until its setter or getter first runs, then holds that
	 * Typeface for the life of the process.
	 */
	private static Typeface shortTextFont;
	private static Typeface longtTextFont;
	private static Typeface navigationBarTitleTextFont;
	private static Typeface tabBarTitleTextFon;
	private static Typeface buttonTitleTextFont;
	private static Typeface listHeaderItemTextFont;
	
	/**
	 * Shows a full-screen popup holding infoMsg, anchored below parentView; tapping the backdrop
	 * or the close button dismisses it, while taps on the content area are absorbed.
	 */
	public static void showInfoDialog(final FragmentActivity act, final View parentView, String infoMsg){

		try {
			
			final PopupWindow p = new PopupWindow(act);
			
			LayoutInflater inflater = act.getLayoutInflater();
			
			View view = inflater.inflate(R.layout.info_dialog_window, null);
			
			TextView infoTextView = (TextView)view.findViewById(R.id.info_dialog_txt_view);
			
			infoTextView.setText(infoMsg);
			setLongtTextFont(act, infoTextView);
			
			RelativeLayout parentLayout = (RelativeLayout)view.findViewById(R.id.parent_layout);
			
			// The parent layout fills the popup, so a tap anywhere outside the child content
			// closes it.
			parentLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					p.dismiss();
				}
			});
			
			// Swallow clicks on the content so they do not reach the dismissing parent
			RelativeLayout childLayout = (RelativeLayout)view.findViewById(R.id.child_layout);
			childLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			
			Button closeBtn = (Button)view.findViewById(R.id.close_info_btn);
			setButtonTitleTextFont(act, closeBtn);
			closeBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					try {
						p.dismiss();
					} catch (Exception e) {
						AppUtils.logHandledException(e);
					}
				}
			});
			
			p.setContentView(view);
			p.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
			p.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
			p.setOutsideTouchable(true);
			p.setFocusable(true);
			// A non-null background lets the popup handle outside touches and the back key, which
			// together with focusable and outside-touchable lets those actions dismiss it.
			p.setBackgroundDrawable(new BitmapDrawable());
			p.showAsDropDown(parentView);
			
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
	}
	
	
	/**
	 * Rotates the image a quarter turn about its centre in 200 ms; fillAfter keeps it drawn at 90
	 * degrees, though only the drawing turns and the view's layout bounds stay as before.
	 */
	public static void rotateImageViewTo90Degs(Context c, ImageView v) {

		try {
			RotateAnimation rotate = new RotateAnimation(0, 90, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
					RotateAnimation.RELATIVE_TO_SELF, 0.5f);

			rotate.setDuration(200);
			rotate.setFillAfter(true);
			v.startAnimation(rotate);
			
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
	}

	/**
	 * Animating from 0 to 0 with fillAfter replaces any held rotation, so a view left at 90
	 * degrees by the method above is drawn upright again.
	 */
	public static void rotateImgViewToZeroDegs(Context c, ImageView v) {

		try {
			RotateAnimation rotate = new RotateAnimation(0, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
					RotateAnimation.RELATIVE_TO_SELF, 0.5f);

			rotate.setDuration(200);
			rotate.setFillAfter(true);
			v.startAnimation(rotate);
			
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
	}
	
	/**
	 * Returns a new ARGB_8888 copy whose corners are cut to a 12-pixel radius; the input bitmap is
	 * not changed.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
	    Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Config.ARGB_8888);
	    Canvas canvas = new Canvas(output);

	    final int color = 0xff424242;
	    final Paint paint = new Paint();
	    final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
	    final RectF rectF = new RectF(rect);
	    final float roundPx = 12.0f;

	    paint.setAntiAlias(true);
	    // Clearing to fully transparent first means every pixel outside the rounded rectangle
	    // stays transparent in the result.
	    canvas.drawARGB(0, 0, 0, 0);
	    paint.setColor(color);
	    canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

	    // Under SRC_IN the source bitmap is kept only where the destination already has alpha, so
	    // only the rounded rectangle's alpha matters, not its grey colour; for a 100x100 input the
	    // four 12-pixel corner arcs end up transparent.
	    paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
	    canvas.drawBitmap(bitmap, rect, rect, paint);

	    return output;
	}
	
	public static void showErrorDialog(Context context) {
	}
	
	/**
	 * Same layout as showInfoDialog, but centred on the screen instead of anchored, with the top
	 * arrow hidden.
	 */
	public static void showRestoreInfoDialog(final FragmentActivity act, final View parentView, String infoMsg){

		try {
			
			final PopupWindow p = new PopupWindow(act);
			
			LayoutInflater inflater = act.getLayoutInflater();
			
			View view = inflater.inflate(R.layout.info_dialog_window, null);
			
			ImageView arrowImage = (ImageView) view.findViewById(R.id.top_arrow_img);
			// INVISIBLE rather than GONE keeps the arrow's space, so the rest of the layout keeps
			// the same position as in the anchored version.
			arrowImage.setVisibility(View.INVISIBLE);
			
			TextView infoTextView = (TextView)view.findViewById(R.id.info_dialog_txt_view);
			
			infoTextView.setText(infoMsg);
			setLongtTextFont(act, infoTextView);
			
			RelativeLayout parentLayout = (RelativeLayout)view.findViewById(R.id.parent_layout);
			
			parentLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					p.dismiss();
				}
			});
			
			// Swallow clicks on the content so they do not reach the dismissing parent
			RelativeLayout childLayout = (RelativeLayout)view.findViewById(R.id.child_layout);
			childLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			
			Button closeBtn = (Button)view.findViewById(R.id.close_info_btn);
			closeBtn.setText(closeBtn.getText().toString());
			setButtonTitleTextFont(act, closeBtn);
			closeBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					try {
						p.dismiss();
					} catch (Exception e) {
						AppUtils.logHandledException(e);
					}
				}
			});
			
			p.setContentView(view);
			p.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
			p.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
			// Not outside-touchable and not set focusable, so the popup closes only through the
			// backdrop and close-button handlers above.
			p.setOutsideTouchable(false);
			p.setBackgroundDrawable(new BitmapDrawable());
			p.showAtLocation(parentView, Gravity.CENTER, 0, 0);
			
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
	}
	
	public static void adjustDateTimePickerBackgroundColor(Context context, View widget) throws Exception {

		widget.setBackgroundColor(ContextCompat.getColor(context, R.color.common_cell_bg_color));
	}

	
	/**
	 * Loads the short-text font on first use and returns the cached instance on every later call.
	 */
	public static Typeface getShortTextFont(Context c){
	
		if (shortTextFont == null) {
			shortTextFont = Typeface.createFromAsset(c.getAssets(), c.getResources().getString(R.string.common_short_text_font));
		}
		
		return shortTextFont;
	}
	
	public static void setShortTextFont(Context c, TextView t){
		
		if (shortTextFont == null) {
			shortTextFont = Typeface.createFromAsset(c.getAssets(), c.getResources().getString(R.string.common_short_text_font));
		}
		
		t.setTypeface(shortTextFont);
	}
	
	/**
	 * Every font setter follows the same pattern: load from assets only if the cached field is
	 * null, then apply it to the given view.
	 */
	public static void setLongtTextFont(Context c, TextView t){
		
		if (longtTextFont == null) {
			longtTextFont = Typeface.createFromAsset(c.getAssets(), c.getResources().getString(R.string.common_long_text_font));
		}
		
		t.setTypeface(longtTextFont);
	}
	
	public static void setListHeaderItemTextFont(Context c, TextView t){
		
		if (listHeaderItemTextFont == null) {
			listHeaderItemTextFont = Typeface.createFromAsset(c.getAssets(), c.getResources().getString(R.string.common_menu_text_font));
		}
		
		t.setTypeface(listHeaderItemTextFont);
	}
	
	public static void setNavigationBarTitleTextFont(Context c, TextView t){
		
		if (navigationBarTitleTextFont == null) {
			navigationBarTitleTextFont = Typeface.createFromAsset(c.getAssets(), c.getResources().getString(R.string.common_nav_bar_title_text_font));
		}
		
		t.setTypeface(navigationBarTitleTextFont);
	}
	
	public static void setTabBarTitleTextFont(Context c, TextView t){
		
		if (tabBarTitleTextFon == null) {
			tabBarTitleTextFon = Typeface.createFromAsset(c.getAssets(), c.getResources().getString(R.string.common_tab_bar_title_text_font));
		}
		
		t.setTypeface(tabBarTitleTextFon);
	}
	
	public static void setButtonTitleTextFont(Context c, TextView t){
		
		if (buttonTitleTextFont == null) {
			buttonTitleTextFont = Typeface.createFromAsset(c.getAssets(), c.getResources().getString(R.string.common_button_text_font));
		}
		
		t.setTypeface(buttonTitleTextFont);
	}
	
	public static String captilizeButtonText(String str)
	{
		return str;
	}
	
	public static void captilizeNavigationBarTitle(Context c, TextView t){
		try {
			String text = t.getText().toString();
			// Uses the device's default locale, so case mapping follows local rules; in a Turkish
			// locale, for example, a lowercase i becomes a dotted capital I.
			text = text.toUpperCase(Locale.getDefault());
			t.setText(text);
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
	}
	
	/**
	 * Builds, but does not start, a slide that begins one full parent width to the right and ends
	 * at the view's own position over 500 ms, speeding up as it goes.
	 */
	public static Animation inFromRightAnimation() {

		  Animation inFromRight = new TranslateAnimation(
		  Animation.RELATIVE_TO_PARENT,  +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
		  Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
		  );
		  inFromRight.setDuration(500);
		  inFromRight.setInterpolator(new AccelerateInterpolator());
		  return inFromRight;
	}
	
	  /**
	   * Rotates from 0 to the given degree about the view's centre at constant speed for 500 ms;
	   * for example, 180 gives a half turn and -90 turns counter-clockwise, and the end angle is
	   * held after the animation.
	   */
	  public static void rotateImg90D(ImageView image, int degree) {
		    RotateAnimation anim = new RotateAnimation(0, degree + 0,
		        RotateAnimation.RELATIVE_TO_SELF, 0.5f,
		        RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		    LinearInterpolator lin = new LinearInterpolator();
		    anim.setInterpolator(lin);
		    anim.setDuration(500);
		    anim.setFillEnabled(true);
		    anim.setFillAfter(true);
		    image.startAnimation(anim);
		  }
}
