/*
 * Tests LMSManager's progress tracking: each test creates it with initLMS and then
 * setLMSValue(duration), feeds playback positions to updateLMSData, and compares the 32-digit hex
 * progress string, learning time and stored position or duration with worked values.
 */
package org.cydavio.player;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LMSManagerTest {

    private static LMSManager lms(int duration) {
        LMSManager lmsManager = new LMSManager();
        lmsManager.initLMS();
        lmsManager.setLMSValue(duration);
        return lmsManager;
    }

    @Test
    public void marksQuarterBitsOfCellsAndCountsTheirTime() {
        // 10000 ms a cell, 2500 ms a bit
        LMSManager lmsManager = lms(320000);
        lmsManager.updateLMSData(23700);
        lmsManager.updateLMSData(27600);
        lmsManager.updateLMSData(319999);
        // 23700 lies in cell 2 at bit 1 (3700/2500) and 27600 in the same cell at bit 3, so the
        // third digit is 2+8 = a; 319999 is bit 3 of the last cell, giving 8.
        assertEquals("00a0000000000000000000000000000" + "8", lmsManager.getLmsData());
        assertEquals(3 * 2500, lmsManager.getLearningTime());
        assertEquals(319999, lmsManager.getCurrentPosition());
    }

    @Test
    public void shortCellsAreMarkedWholeAndPositionsPastTheEndIgnored() {
        // 1000 ms a cell: a bit would span less than a second
        LMSManager lmsManager = lms(32000);
        lmsManager.updateLMSData(1500);
        // 32000 equals the duration, so like 45000 it lies past the last cell and leaves both the
        // string and the time unchanged.
        lmsManager.updateLMSData(32000);
        lmsManager.updateLMSData(45000);
        assertEquals("0f000000000000000000000000000000", lmsManager.getLmsData());
        assertEquals(1000, lmsManager.getLearningTime());
    }

    @Test
    public void zeroDurationTracksNothingAndANegativeOneKeepsTheLast() {
        LMSManager lmsManager = lms(0);
        lmsManager.updateLMSData(500);
        assertEquals("00000000000000000000000000000000", lmsManager.getLmsData());
        assertEquals(0, lmsManager.getLearningTime());

        lmsManager.setLMSValue(32000);
        lmsManager.setLMSValue(-1);
        assertEquals(32000, lmsManager.getVideoDuration());
    }
}
