package com.elbelor.sdk.ad.adapter;

import com.elbelor.sdk.ad.Ad;

import java.util.ArrayList;

/**
 * The rest of a waterfall: the passback items not tried yet, in server order, and the backup ads
 * to fall back on once they are used up.
 */
public class PassbackController {
	private final ArrayList<PassbackItem> passbackItems;
	private final ArrayList<Ad> backupAds;
	private boolean initial = true;

	public PassbackController() {
		this(new ArrayList<PassbackItem>(), new ArrayList<Ad>());
	}

	public PassbackController(ArrayList<PassbackItem> passbackItems, ArrayList<Ad> backupAds) {
		this.passbackItems = new ArrayList<>(passbackItems);
		this.backupAds = backupAds;
	}

	/**
	 * Nothing left to try: no item and no backup ad.
	 */
	public boolean isEmpty() {
		return passbackItems.isEmpty() && backupAds.isEmpty();
	}

	/**
	 * True until the first item has been popped, i.e. while the first adapter is still answering.
	 */
	public boolean isInitial() {
		return initial;
	}

	/**
	 * The next item, or null when none is left.
	 */
	public PassbackItem popPassbackItem() {
		initial = false;
		return passbackItems.isEmpty() ? null : passbackItems.remove(0);
	}

	public ArrayList getBackupAds() {
		return backupAds;
	}
}
