// Stand-in for androidx.viewbinding:viewbinding (the view-binding runtime, one interface), which
// the Maven registry here does not serve. The generated *Binding classes implement it.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

public interface ViewBinding {
    @NonNull
    View getRoot();
}
