package com.solnevia.android.media;

import com.solnevia.android.service.PlayerService;

/**
 * Implemented by anything that can provide the PlayerService to callers.
 */
public interface PlayerServiceDelegate {

	/**
	 * Returns the player service.
	 */
	PlayerService getPlayerService();

}
