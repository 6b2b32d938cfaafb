/*
 * Ends a failed track info request on Radio56028 by removing dialog 3 and showing the
 * unable_to_get_track_info string in a long toast.
 */
package com.mivorio.dev130378.app295281;

final class Radio56028_TrackInfoToastRunnable implements java.lang.Runnable {

	final Radio56028 radio;
	Radio56028_TrackInfoToastRunnable(Radio56028 radio) {
		super();
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		// Duration value 1 is Toast.LENGTH_LONG.
		android.widget.Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
