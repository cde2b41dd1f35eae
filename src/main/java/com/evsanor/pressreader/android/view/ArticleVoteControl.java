/*
 * Android compound view that shows up and down vote buttons for an article plus a bar split in
 * proportion to its like and hate counts. updateView binds an article and draws its state, and a
 * button click sends the vote on a background task whose result redraws the view and is stored in
 * the article. Voting does nothing until updateView has bound an article, and setCid and setDate
 * supply the request's other arguments.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.PRRequests;
import com.evsanor.pressreader.android.core.RadioItem;
import com.evsanor.pressreader.android.core.Service;

import java.util.Date;

public class ArticleVoteControl extends LinearLayout {
	private ViewGroup mVoteBar;
	private ViewGroup mVoteBarTextLayout;

	private ImageView mVoteUp;
	private ImageView mVoteDown;

	private ImageView mBarImageUp;
	private ImageView mBarImageDown;
	
	private TextView mBarTextUp;
	private TextView mBarTextDown;
	
	/**
	 * Latest vote request; a still running one is cancelled when a new vote starts.
	 */
	private AsyncTask<Integer, Void, Integer[]> updateTask;
	
	private RadioItem.RadioArticle mArticle;
	private String mCid;
	private Service mService;
	private Date mDate;
	
	public ArticleVoteControl(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Inflating into this view must come first so the findViewById calls below find the
		// children.
		LayoutInflater.from(context).inflate(R.layout.vote_control, this);

		mVoteBarTextLayout = (ViewGroup)findViewById(R.id.vote_bar_text_layout);
		
		mVoteBar = (ViewGroup)findViewById(R.id.vote_bar);

		mVoteUp = (ImageView) findViewById(R.id.vote_up);
		mVoteUp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The clicked button is highlighted at once, before the server replies, using the
				// same 255 and 64 alpha convention as updateView.
				mVoteUp.setAlpha(255);
				mVoteDown.setAlpha(64);
				// Scales to 130 percent around the centre for 250 ms, then snaps back because
				// fill-after is not set.
				ScaleAnimation sa = new ScaleAnimation(1.0f, 1.3f, 1.0f, 1.3f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				sa.setDuration(250);
				v.startAnimation(sa);
				vote(1);
			}
		});
		
		mVoteDown = (ImageView) findViewById(R.id.vote_down);
		mVoteDown.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mVoteUp.setAlpha(64);
				mVoteDown.setAlpha(255);
				ScaleAnimation sa = new ScaleAnimation(1.0f, 1.3f, 1.0f, 1.3f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				sa.setDuration(250);
				v.startAnimation(sa);
				vote(-1);
			}
		});
		
		// Needs mVoteBar and mVoteBarTextLayout, which are already found above; the bar stays
		// hidden until counts arrive.
		setBarVisibility(View.INVISIBLE);
		
		mBarTextUp = (TextView)findViewById(R.id.vote_bar_up_text);
		mBarTextDown = (TextView)findViewById(R.id.vote_bar_down_text);
		
		mBarImageUp = (ImageView)findViewById(R.id.vote_bar_up);
		mBarImageDown = (ImageView)findViewById(R.id.vote_bar_down);
	}
	
	private void setBarVisibility(int visibility) {
		mVoteBar.setVisibility(visibility);
        //hide text as well
        mVoteBarTextLayout.setVisibility(visibility);
	}
	public void setCid(String cid, Service service) {
		mCid = cid;
		mService = service;
	}
	
	public void setDate(Date date) {
		mDate = date;
	}

	/**
	 * Redraws from the bound article's stored vote fields.
	 */
	public void updateView() {
		if (mArticle!=null) updateView(mArticle, mArticle.getVoteUser(), mArticle.getVoteLikeCount(), mArticle.getVoteHateCount());
	}
	

	public void updateView(RadioItem.RadioArticle article, int vote_user, int vote_up, int vote_down) {
		mArticle = article;
		mVoteUp.setAlpha(vote_user == 1 ? 255 : 64);
		mVoteDown.setAlpha(vote_user == -1 ? 255 : 64);
		
		// Hiding the bar when both counts are zero also keeps the width divisions below from
		// dividing by zero.
		if (vote_up == 0 && vote_down == 0) {
			setBarVisibility(View.INVISIBLE);
		} else {
			setBarVisibility(View.VISIBLE);
			// Width from the bar's last measure pass.
			int w = mVoteBar.getMeasuredWidth();
			if (vote_up != 0) {
				mBarImageUp.setVisibility(View.VISIBLE);
				android.view.ViewGroup.LayoutParams params = mBarImageUp.getLayoutParams();
				// Multiplies before integer division, so w 300, up 3, down 1 gives 225 here and 75
				// below.
				params.width = w * vote_up/(vote_up+vote_down);
				mBarImageUp.setLayoutParams(params);		
			} else {
				mBarImageUp.setVisibility(View.GONE);				
			}
			if (vote_down != 0) {
				mBarImageDown.setVisibility(View.VISIBLE);
				android.view.ViewGroup.LayoutParams params = mBarImageDown.getLayoutParams();
				params.width = w * vote_down/(vote_up+vote_down);
				mBarImageDown.setLayoutParams(params);			
			} else {
				mBarImageDown.setVisibility(View.GONE);
			}
			
			// set text
			mBarTextUp.setText(String.format("%s", vote_up));
			mBarTextDown.setText(String.format("%s", vote_down));
			
		}
	}

	private void vote(int vote) {
		if (mArticle!=null) {
			if (updateTask != null && updateTask.getStatus() == AsyncTask.Status.RUNNING) {
				updateTask.cancel(true);				
			}
			
			// Captures the article so the reply applies to the one voted on even if the control is
			// rebound meanwhile.
			final RadioItem.RadioArticle article = mArticle;
			updateTask = new AsyncTask<Integer, Void, Integer[]>() {
			
				@Override
				protected Integer[] doInBackground(Integer... params) {
					// params[0] is the vote value, +1 or -1; the result is read as user vote, like
					// count, hate count.
					return PRRequests.ArticleSendVote(mCid, mService, mDate, article.getId(), params[0]);
				}
				
				@Override
				protected void onPostExecute(Integer[] result) {
					if (!isCancelled() && result!=null) {
						// Only redraw if the control still shows this article, but the article's
						// data is updated either way.
						if (mArticle == article) {
							updateView(article, result[0], result[1], result[2]);
						}
						article.updateVoteData(result[0], result[1], result[2]);								
					}
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, vote);
		}

	}
}
