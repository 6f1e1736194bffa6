package com.solvanix.zenfie.business;

import com.solvanix.zenfie.model.Phase;
import com.solvanix.zenfie.model.Session;

/**
 * This interface for notify users about download progress 
 *
 */
public interface PhaseDownloadStatusListener {
	/**
	 * Called after each session or intro download ends, also on failure, once the new state is
	 * saved.
	 */
	public void onDownloadComplete(Session session, Phase phase);
	/**
	 * Only for a failed session file, not an intro.
	 */
	public void onDownloadFailed(int iDownloadId, int errorCode,
                                 String errorMessage);
}
