package com.elvalio.kit.weblocker;

/**
 * Progress of a sync run as reported to SyncManager's listener: the step id and its description.
 */
public class SyncStatusObject {

	private int syncStep;
	private String syncActivityDesc;

	public void clear() {
		syncStep = 0;
		syncActivityDesc = null;
	}

	public int getSyncStep() {
		return syncStep;
	}

	public void setSyncStep(int syncStep) {
		this.syncStep = syncStep;
	}

	public String getSyncActivityDesc() {
		return syncActivityDesc;
	}

	public void setSyncActivityDesc(String syncActivityDesc) {
		this.syncActivityDesc = syncActivityDesc;
	}
}
