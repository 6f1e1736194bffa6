/*
 * Pager adapter for the session playing screen that shows a fixed number of pages and recycles
 * destroyed page views through a stack. A single holder field points at the controls of the page
 * that currently follows playback. It is set when that page's play image is tapped or by
 * updateViewHolder, and the setup and update methods act only on it. Play, next and previous
 * buttons send broadcast intents named by action string, seek bar moves go to
 * PlayingSessionButtonListener, and the play/pause state is read from PlayingService.isPlaying.
 */
package com.solvanix.zenfie.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.solvanix.zenfie.R;
import com.solvanix.zenfie.listener.PlayingSessionButtonListener;
import com.solvanix.zenfie.service.PlayingService;
import com.solvanix.zenfie.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class ViewSessionPlayingPagerAdapter extends PagerAdapter implements
		SeekBar.OnSeekBarChangeListener {

	// =========================================================== Constants
	enum PlayingStatus {NORMAL, PROGREES, PLAYING}

	// =========================================================== Members
	private LayoutInflater mLayoutInflater;
	private Context mContext;
	/**
	 * Fixed at construction; changing the page count requires a new adapter.
	 */
	private int size = 0;
	private PlayingSessionButtonListener listener;

	/**
	 * Caches one page's controls so that the state methods can reach them without looking each one
	 * up again.
	 */
	public class ViewHolder{
		private ImageView playVideoImg;
		private RelativeLayout mLayoutPlayMusic;
		private SeekBar mSeekbar;
		private Button mBtnNext, mBtnPrev, mBtnPlay;
		private TextView mTvCurrentTime, mTvDuration;
		private ProgressBar mProgressBar;
	}
	
	/**
	 * Null until a play image is tapped or updateViewHolder runs; while it is null, every setup
	 * and update method does nothing.
	 */
	ViewHolder holder;
	
	/**
	 * Stack of page views removed by destroyItem, reused last-in first-out by instantiateItem.
	 */
	List<View> views = new ArrayList<>();
	// =========================================================== Constructors
	public ViewSessionPlayingPagerAdapter(Context context, int size, PlayingSessionButtonListener listener){
		try {
			this.size = size;
			this.listener = listener;
			this.mContext = context;
			views.clear();
			mLayoutInflater = (LayoutInflater) mContext
				      .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getCount() {
		return size;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page key is the page view itself.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		try {
			Log.v(getClass().getSimpleName(), getClass().getSimpleName() + " ++++++++>>>>> instantiateItem  position="+position);
			View view;
			
			// Reuse a recycled page view when one is available.
			if(views.size() > 0){
				// Takes the most recently destroyed view, so a recycled page can carry another
				// position's state until it is reset below.
				view = views.get(views.size()-1);
				views.remove(views.size()-1);
			}else{
				view = mLayoutInflater.inflate(R.layout.session_video_view, container, false);
			}
			
			// A new holder is built for each instantiated page, and the listeners are attached
			// again even to a recycled view.
			ViewHolder viewHolder = loadViewHolder(view);
			
			// Each page starts with the play image showing and the player controls hidden.
			viewHolder.playVideoImg.setVisibility(View.VISIBLE);
			viewHolder.mLayoutPlayMusic.setVisibility(View.INVISIBLE);
			
			// The position is stored as text, e.g. 3 becomes "3", so that updateViewHolder can
			// find the page with findViewWithTag.
			view.setTag(position+"");
			container.addView(view);
			return view;
		} catch (Exception e) {
			e.printStackTrace();
            // On failure, no page view is added and null is returned as the key.
            return null;
		}
	}
	
	private void addButtonsActions(final ViewHolder viewHolder) throws Exception{
		try {
			viewHolder.playVideoImg.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
                    try {
                        if (listener != null) {
                            // The tapped page becomes the one that the setup and update methods
                            // act on, and this is assigned before the listener runs so that its
                            // callbacks reach this page.
                            ViewSessionPlayingPagerAdapter.this.holder = viewHolder;
                            listener.playSessionButtonClicked();
                        }
                    }
                    catch (Exception e) {
                        AppUtils.logHandledException(e);
                    }
				}
			});

			viewHolder.mBtnNext.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Sent as an action-only broadcast with no extras, so the receiver must rely
					// on its own idea of the current session.
					Intent intent = new Intent("ServiceNext");
					mContext.sendBroadcast(intent);
				}
			});
			
			viewHolder.mBtnPrev.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent("ServicePrevious");
					mContext.sendBroadcast(intent);
				}
			});
			
			viewHolder.mBtnPlay.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						onPlayButtonClicked();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Assumes playback has started, so the button shows the pause icon without checking
	 * PlayingService.
	 */
	public void setupListeningView() throws Exception{
		try {
			if(holder != null){
				holder.playVideoImg.setVisibility(View.INVISIBLE);
				holder.mProgressBar.setVisibility(View.INVISIBLE);
				holder.mBtnPlay.setVisibility(View.VISIBLE);
				holder.mBtnPlay.setBackgroundResource(R.drawable.ic_pause_grey600_36dp);
				holder.mBtnNext.setVisibility(View.VISIBLE);
				holder.mBtnPrev.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the page to its initial look, with the seek bar cleared and both times shown as
	 * 00:00.
	 */
	public void setupView() throws Exception{
		try {
			if(holder != null){
				holder.playVideoImg.setVisibility(View.VISIBLE);
				holder.mLayoutPlayMusic.setVisibility(View.INVISIBLE);
				holder.mSeekbar.setProgress(0);
				holder.mSeekbar.setSecondaryProgress(0);
				holder.mTvCurrentTime.setText("00:00");
				holder.mTvDuration.setText("00:00");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows the loading spinner and hides the transport buttons while playback is being prepared.
	 */
	public void setupProgressView() throws Exception{
		try {
			if(holder != null){
				holder.playVideoImg.setVisibility(View.INVISIBLE);
				holder.mProgressBar.setVisibility(View.VISIBLE);
				holder.mLayoutPlayMusic.setVisibility(View.VISIBLE);
				holder.mBtnPlay.setVisibility(View.INVISIBLE);
				holder.mBtnNext.setVisibility(View.INVISIBLE);
				holder.mBtnPrev.setVisibility(View.INVISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Flips the icon first and then sends the opposite command; e.g. if isPlaying is true, the
	 * play icon is shown and "ServicePause" is sent.
	 */
	public void onPlayButtonClicked() throws Exception{
		if(holder != null){
			setPlayButtonInPlayState(!PlayingService.isPlaying);
			if (PlayingService.isPlaying) { 
				Intent intent = new Intent("ServicePause");
				mContext.sendBroadcast(intent);
			} else { 
			 	Intent intent = new Intent("ServiceResume");
				mContext.sendBroadcast(intent);
			}
		}
	}
	
	public void updatePlayButtonState() throws Exception{
		if(holder != null && holder.mBtnPlay != null){
			// Resyncs the icon with the service flag without sending any command.
			setPlayButtonInPlayState(PlayingService.isPlaying);
		}
	}

	/**
	 * The `currentTime` argument is shown in the current-time view and `duration` in the duration view.
	 */
	public void updateMediaPlayer(int progress, String currentTime, String duration) throws Exception{
		if(holder != null){
			holder.mTvCurrentTime.setText(currentTime);
			holder.mTvDuration.setText(duration);
			holder.mSeekbar.setProgress(progress);
		}
		
	}
	
	private void setPlayButtonInPlayState(boolean isPlaying) throws Exception {
		if(holder != null){
			if(isPlaying){
				holder.mBtnPlay.setBackgroundResource(R.drawable.ic_pause_grey600_36dp);
			}else{
				holder.mBtnPlay.setBackgroundResource(R.drawable.ic_play_arrow_grey600_36dp);
			}
		}
	}

	
	public void updateBufferingProgress(int progress) throws Exception{
		if(holder != null && holder.mSeekbar != null ){
			// The secondary progress of the seek bar shows how much has buffered.
			holder.mSeekbar.setSecondaryProgress(progress);
		}
		
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		try {
			Log.v(getClass().getSimpleName(), getClass().getSimpleName() + " ----++++>>>> destroyItem  position="+position);
			View view = ((View)object);
			// The view is kept for reuse before it is detached from the pager.
			views.add(view);
			container.removeView(view);
			Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  ====>>>> "+ views.size());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		try {
			// Only user drags are forwarded, so the setProgress calls in updateMediaPlayer and
			// setupView do not reach the listener.
			if(listener != null && fromUser)
				listener.onTrackingTouch(seekBar);
		} catch (Exception e) {
            AppUtils.logHandledException(e);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		try {
			// Forwarded again on release, so a drag reports every change and then the final
			// position.
			if(listener != null)
				listener.onTrackingTouch(seekBar);
		} catch (Exception e) {
            AppUtils.logHandledException(e);
		}
	}

	public void updateViewHolder(int currentSessionIndex, ViewPager pager) throws Exception {
		
		Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  =====>>>>>> currentSessionIndex = "+ currentSessionIndex + "  count ="+pager.getChildCount() + "  views.size()=== "+views.size());
		// Returns null when the page for that index is not attached; loadViewHolder then returns
		// null and the failure is logged.
		View playingView = pager.findViewWithTag(currentSessionIndex+"");
		ViewHolder newHolder = loadViewHolder(playingView);
		if(newHolder != null){
			Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  =====>>>>>> newHolder != null");
		}else{
			Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  =====>>>>>> newHolder == null");
			AppUtils.logHandledException(new Exception(" =====>>>>>> newHolder == null currentSessionIndex = "+ currentSessionIndex));
		}
		// Replaced even with null, which makes the state methods ignore every page until a new
		// holder is set.
		holder = newHolder;
		
	}
	
	/**
	 * Builds a new holder on each call and re-attaches the click and seek listeners. On any
	 * failure, including a null view, it returns null, so no page's controls follow playback.
	 */
	private ViewHolder loadViewHolder(View view) throws Exception{
		try {
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.playVideoImg = (ImageView) view.findViewById(R.id.play_session_img_btn);
	
	        viewHolder.mLayoutPlayMusic = (RelativeLayout) view.findViewById(R.id.layout_listen_music);
	        viewHolder.mSeekbar = (SeekBar) view.findViewById(R.id.seekBar1);
	        // The adapter itself handles the seek events of every page it binds.
	        viewHolder.mSeekbar.setOnSeekBarChangeListener(this);
	        viewHolder.mTvCurrentTime = (TextView) view.findViewById(R.id.tv_current_time);
	        viewHolder.mTvDuration = (TextView) view.findViewById(R.id.tv_duration);
	        viewHolder.mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
			viewHolder.mBtnPlay = (Button) view.findViewById(R.id.btn_play);
	        viewHolder.mBtnPrev = (Button) view.findViewById(R.id.btn_prev);
	        viewHolder.mBtnNext = (Button) view.findViewById(R.id.btn_next);
	        addButtonsActions(viewHolder);
			return viewHolder;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
		
	}
}
