/*
 * Holds one download's url and status, plus some descriptive fields. status is volatile, so a read
 * without a lock still sees the last value another thread wrote.
 */
package cc.solrelor.downloader.utils;

/** A downloaded APK. Status: 0 new, 1 running, 2 done, 3 paused, 5 to check. */
public class APK {

	private int icon;
	private String name;
	private String packageName;
	private String url;
	private volatile int status;

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
