/*
 * Tracks which parts of a video were watched by splitting its duration into 32 cells of four
 * quarter bits each and setting the bit that covers each reported position. setLMSValue must run
 * with the duration first; until then updateLMSData stores the position but marks nothing.
 * getLearningTime turns the set bits back into milliseconds, and getLmsData renders each cell as
 * one hex digit. initLMS clears the bitmap, the duration and the play item but keeps
 * currentPosition.
 */
package org.cydavio.player;

import org.cydavio.network.data.PlayItem;

public class LMSManager {
	
	public static final int LMS_STRING_LENGTH = 32;
	
	private PlayItem playItem;
	
	private double durationPerSector;
	private double durationPerSector4;
	private int currentPosition;
	private int videoDuration;
	
	private byte[] LMSArr = new byte[LMS_STRING_LENGTH];
	
	public LMSManager() {
		
	}

	public void setPlayItem(PlayItem item) {
		playItem = item;
	}
	
	public void initLMS() {
		videoDuration = 0;
		
		durationPerSector = 0;
		durationPerSector4 = 0;
		
		playItem = null;

		if (LMSArr != null)
			LMSArr = null;
		
		LMSArr = new byte[LMS_STRING_LENGTH];
	}
	
	/**
	 * A negative duration is ignored and the previous values stay. A zero duration sets both
	 * per-sector values to 0, which disables marking and learning time.
	 */
	public void setLMSValue(int videoDuration) {
		
		if (videoDuration < 0) {
			return;
		}

		this.videoDuration = videoDuration;
		
		// duration covered by one LMS cell
		durationPerSector = (double)this.videoDuration / LMS_STRING_LENGTH;
		
		// duration covered by one bit of a cell
		durationPerSector4 = durationPerSector / 4;
	}

	public void updateLMSData(int currentPosition) {

		int nCell;
		int nLoc;

		this.currentPosition = currentPosition;
		if (durationPerSector > 0)
		{
			// Example: a 320000 ms video gives 10000 ms cells and 2500 ms quarters. Position 23500
			// lands in cell 2 at quarter (23500 - 20000) / 2500 = 1, so the cell becomes 0x02. A
			// position equal to the duration gives cell 32, which the next check skips.
			nCell = (int) (currentPosition / durationPerSector);
			
			if (nCell < LMS_STRING_LENGTH)
			{
				// Quarters shorter than one second, meaning videos under 128000 ms, fall to the
				// else branch.
				if (durationPerSector4 >= 1000)
				{
					nLoc = (int) ((currentPosition - (durationPerSector * nCell)) / durationPerSector4);
					LMSArr[nCell] |= (1 << nLoc);
				}
				else
				{
					// cells too short to split: mark the whole cell as watched
					LMSArr[nCell] = 0x0F;
				}
			}
		}
	}
	
	public int getLearningTime()
	{
		double l_dTime = 0;
		byte l_cData;
		int l_nStep = 0;
		// Each set bit adds one quarter's length. A fully watched video sums to about its
		// duration, truncated to whole milliseconds on return.
		if (durationPerSector4 != 0 && videoDuration < 10000000 && videoDuration != 0)
		{
			for (int i = 0; i < LMS_STRING_LENGTH; i++)
			{
				l_cData = LMSArr[i];
				for (l_nStep = 0; l_nStep < 4; l_nStep++)
				{
					if (((l_cData >> l_nStep) & 0x01) == 0x01)
					{
						l_dTime += durationPerSector4;
					}
				}
			}
		}
		
		return (int)l_dTime;
	}

	public String getLmsData() {
		
		StringBuilder sb = new StringBuilder();
		
		for (int i = 0; i < LMS_STRING_LENGTH; i++) {
			sb.append(byteToCh(LMSArr[i]));
		}
		return sb.toString();
	}
	
	public int getVideoDuration() {
		return videoDuration;
	}

	public int getCurrentPosition() {
		return currentPosition;
	}
	
	/**
	 * Cells only ever hold 0 to 0x0F, which map to '0'-'9' and 'a'-'f'; any value of 0x10 or more
	 * is shown as 'f'.
	 */
	public char byteToCh(byte b) {
		char ch;
		if (b >= 0 && b <= 9) {
			ch = (char) (b + '0');
		} else if (b >= 0x10) {
			ch = 'f';
		} else {
			ch = (char) (b + 'a' - 10);
		}
		
		return ch;
	}
}
