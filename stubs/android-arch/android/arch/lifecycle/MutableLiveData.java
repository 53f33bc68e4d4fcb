// Stand-in for android.arch.lifecycle.MutableLiveData (not served with the support library 28
// here): only what android.support.v4 calls.
package android.arch.lifecycle;

public class MutableLiveData<T> extends LiveData<T> {
    @Override
    public void postValue(T value) {
        super.postValue(value);
    }

    @Override
    public void setValue(T value) {
        super.setValue(value);
    }
}
