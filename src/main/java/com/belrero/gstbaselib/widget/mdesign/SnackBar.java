/*
 * The Builder collects the text and a duration in milliseconds. show then inflates a bar into the
 * activity's content frame and removes it after the delay. Each show adds a new view, so repeated
 * calls stack bars.
 */
package com.belrero.gstbaselib.widget.mdesign;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrero.gxetc.R;

/**
 * 底部提示条: a message bar laid over the bottom of the activity's content, removed again after
 * the duration.
 */
public class SnackBar {

	public static class Builder {
		private Activity activity;
		private String message;
		/**
		 * Being a short, the duration cannot exceed 32767 ms.
		 */
		private short duration = 2000;

		public Builder(Activity activity) {
			this.activity = activity;
		}

		public Builder withMessage(String message) {
			this.message = message;
			return this;
		}

		/**
		 * In milliseconds.
		 */
		public Builder withDuration(Short duration) {
			this.duration = duration;
			return this;
		}

		public void show() {
			final ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
			// The layout's root must be a TextView for the cast. Passing false for attach lets
			// content.addView add it with the inflated params.
			final TextView tvMsg = (TextView) LayoutInflater.from(activity)
					.inflate(R.layout.view_snack_bar, content, false);
			tvMsg.setText(message);
			content.addView(tvMsg);
			tvMsg.postDelayed(new Runnable() {
				@Override
				public void run() {
					content.removeView(tvMsg);
				}
			}, duration);
		}
	}
}
