/*
 * HorizontalScrollView that, after the base class handles a scroll change, reports the new and old
 * offsets to one ScrollViewListener. Setting a listener replaces the previous one, and null stops
 * the reports.
 */
package app.scoring;

import android.content.Context;
import android.widget.HorizontalScrollView;

 public class ObservableScrollView extends HorizontalScrollView {
     
     private ScrollViewListener scrollListener = null;
     
     public ObservableScrollView(Context context) {
         super(context);
     }
     
     @Override
     protected void onScrollChanged(int x, int y, int oldx, int oldy)
     {
         super.onScrollChanged(x, y, oldx, oldy);
         if (scrollListener != null) {
             scrollListener.onScrollChanged(this, x, y, oldx, oldy);
         }
     }

     public void setScrollViewListener(ScrollViewListener scrollViewListener)
     {
         this.scrollListener = scrollViewListener;
     }

}
