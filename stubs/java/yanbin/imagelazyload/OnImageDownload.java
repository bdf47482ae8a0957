// Replacement for the lazy image loader's callback: receives a loaded bitmap on the UI thread.
package yanbin.imagelazyload;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface OnImageDownload {

	void onDownloadSucc(Bitmap bitmap, String url, ImageView imageView);
}
