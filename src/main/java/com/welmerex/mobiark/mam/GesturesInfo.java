/*
 * Plain public-field holder for an activity name, resume and pause times, waittingTime and
 * gesturesKey.
 */
package com.welmerex.mobiark.mam;

public class GesturesInfo {
	public String activityName;
	public Long timeResume;
	public Long timePause;
	public String waittingTime;
	public String gesturesKey;

}
