/*
 * Thread that requests the tracking URL for one page name, discards the response and logs only
 * failures.
 */
package fr.bravero.android.universal.welcomesound.util;

public class XitiCall extends HttpGetThread {

	private String mPage;

	public XitiCall(String page) {
		super();
		mPage = page;
	}

	@Override
	public void run() {
		String url = String.format("//webservice.example/android/WelcomeSoundV2/x/?p=%s", mPage);
		try {
			getUriContents(url);
		} catch (Exception e) {
			Logger.e("error", e.toString());
		}
	}
}
