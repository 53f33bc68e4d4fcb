// Stand-in for android.arch.lifecycle.ViewModelStoreOwner (not served with the support library 28
// here): only what android.support.v4 calls.
package android.arch.lifecycle;

public interface ViewModelStoreOwner {
    ViewModelStore getViewModelStore();
}
