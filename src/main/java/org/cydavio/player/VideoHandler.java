/*
 * Keeps the player and controller objects it is given at construction and does nothing else with
 * them.
 */
package org.cydavio.player;

public class VideoHandler {

	private SERIPlayerController controller;

	private SERIPlayer player;

	public VideoHandler(SERIPlayer player, SERIPlayerController controller) {
		this.player = player;
		this.controller = controller;
	}

}
