package pt.sapo.android.cloudpt.ui;

/**
 * Runnable that syncs the button's enabled state with the contents array.
 */
class Files$1 implements Runnable {
	final Files files;

	Files$1(Files files) {
		this.files = files;
	}

	/**
	 * The button is enabled only when contents has at least one entry; an empty array disables it.
	 */
	public void run() {
		Files.getButton(this.files)
				.setEnabled(this.files.contents.length > 0);
	}
}
