/*
 * Callback that receives the view plus its new and previous scroll offsets.
 */
package app.scoring;

public interface ScrollViewListener {
	void onScrollChanged(ObservableScrollView scrollView,
                         int x, int y, int oldx, int oldy);
}
