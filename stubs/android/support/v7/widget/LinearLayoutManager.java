// Stand-in for the Android support library's LinearLayoutManager (Google's repository is not
// reachable here); the RecyclerView stand-in always lays its items out vertically.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }
}
