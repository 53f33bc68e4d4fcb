// Stand-in for android.arch.lifecycle.LiveData (not served with the support library 28 here):
// only what android.support.v4 calls. An observer is active while its owner is at least STARTED;
// values are delivered on the main thread to the active observers.
package android.arch.lifecycle;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class LiveData<T> {
    private final Map<Observer<? super T>, Binding> observers = new LinkedHashMap<>();
    private int activeCount;
    private T value;

    private class Binding implements GenericLifecycleObserver {
        final LifecycleOwner owner;
        final Observer<? super T> observer;
        boolean active;

        Binding(LifecycleOwner owner, Observer<? super T> observer) {
            this.owner = owner;
            this.observer = observer;
        }

        @Override
        public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
            if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
                removeObserver(observer);
                return;
            }
            setActive(owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED));
        }

        void setActive(boolean now) {
            if (now == active) return;
            active = now;
            activeCount += now ? 1 : -1;
            if (now && activeCount == 1) onActive();
            if (!now && activeCount == 0) onInactive();
            if (now && value != null) observer.onChanged(value);
        }
    }

    public void observe(LifecycleOwner owner, Observer<? super T> observer) {
        if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) return;
        if (observers.containsKey(observer)) return;
        Binding binding = new Binding(owner, observer);
        observers.put(observer, binding);
        owner.getLifecycle().addObserver(binding);
    }

    public void removeObserver(Observer<? super T> observer) {
        Binding binding = observers.remove(observer);
        if (binding == null) return;
        binding.owner.getLifecycle().removeObserver(binding);
        binding.setActive(false);
    }

    protected void postValue(final T value) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                setValue(value);
            }
        });
    }

    protected void setValue(T value) {
        this.value = value;
        for (Binding binding : new ArrayList<>(observers.values())) {
            if (binding.active) binding.observer.onChanged(value);
        }
    }

    public T getValue() {
        return value;
    }

    public boolean hasActiveObservers() {
        return activeCount > 0;
    }

    protected void onActive() {
    }

    protected void onInactive() {
    }
}
