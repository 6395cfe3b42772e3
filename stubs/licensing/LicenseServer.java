package licensing;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the licence server, which can't be had here. It always refuses: the answer comes
 * back later, on the main thread, as a server's would.
 */
public class LicenseServer {

	public interface Listener {
		void onAnswer(boolean licensed);
	}

	public static void check(String packageName, final Listener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onAnswer(false);
			}
		});
	}
}
