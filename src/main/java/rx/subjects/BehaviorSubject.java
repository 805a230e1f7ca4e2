package rx.subjects;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.exceptions.Exceptions;
import rx.functions.Action1;
import rx.internal.operators.NotificationLite;

/**
 * Subject that publishes the most recent and all subsequent events to each subscriber.
 * @param <T> the result value type
 */
public final class BehaviorSubject<T> extends Subject<T, T> {
    /** The NotificationLite instance to convert and store the events. */
    private final NotificationLite<T> nl = NotificationLite.instance();
    /**
     * Creates a new BehaviorSubject without a default first value.
     */
    public static <T> BehaviorSubject<T> create() {
        // Passing false means no value is stored as latest, so a null here is not treated as a
        // default value.
        return create(null, false);
    }

    private static final Object[] EMPTY_ARRAY = new Object[0];

    private static <T> BehaviorSubject<T> create(T defaultValue, boolean hasDefault) {
        final SubjectSubscriptionManager<T> state = new SubjectSubscriptionManager<T>();
        if (hasDefault) {
            // The default is stored as an ordinary next notification, so each new subscriber gets
            // it first through emitFirst.
            state.setLatest(NotificationLite.instance().next(defaultValue));
        }
        // new and terminated subscribers first receive the latest stored notification
        state.onTerminated =
            state.onAdded = new Action1<SubjectSubscriptionManager.SubjectObserver<T>>() {
            @Override
                public void call(final SubjectSubscriptionManager.SubjectObserver<T> o) {
                // Both the add hook and the terminate hook run this, so a late subscriber gets the
                // stored terminal notification instead of nothing.
                o.emitFirst(state.getLatest(), state.nl);
            }
        };
        // The same manager is both the subscribe function and the state.
        return new BehaviorSubject<T>(state, state);
    }

    /** The subscription manager and state. */
    private final SubjectSubscriptionManager<T> state;

    protected BehaviorSubject(Observable.OnSubscribe<T> onSubscribe, SubjectSubscriptionManager<T> state) {
        super(onSubscribe);
        this.state = state;
    }
    @Override
    public void onCompleted() {
        // Events pass only while nothing is stored yet or the state is still active.
        if (state.getLatest() == null || state.active) {
            Object terminator = nl.completed();
            // get the current observers and terminate the state
            SubjectSubscriptionManager.SubjectObserver<T>[] a = state.terminate(terminator);
            // emit the completion
            for (SubjectSubscriptionManager.SubjectObserver<T> v : a) {
                v.emitNext(terminator, state.nl);
            }
        }
    }
    @Override
    public void onError(final Throwable e) {
        if (state.getLatest() == null || state.active) {
            Object terminator = nl.error(e);
            // Stays null unless an observer throws. Each failure is collected so that the
            // remaining observers still receive the error.
            List<Throwable> errors = null;
            SubjectSubscriptionManager.SubjectObserver<T>[] a = state.terminate(terminator);
            for (SubjectSubscriptionManager.SubjectObserver<T> v : a) {
                try {
                    v.emitNext(terminator, state.nl);
                } catch (Throwable e2) {
                    if (errors == null) {
                        errors = new ArrayList<Throwable>();
                    }
                    errors.add(e2);
                }
            }
            // This runs after every observer was notified. It throws nothing when the list is
            // null.
            Exceptions.throwIfAny(errors);
        }
    }

    @Override
    public void onNext(T v) {
        if (state.getLatest() == null || state.active) {
            Object n = nl.next(v);
            // The notification goes through state.next first, and only the observers it returns
            // receive it.
            for (SubjectSubscriptionManager.SubjectObserver<T> o : state.next(n)) {
                o.emitNext(n, state.nl);
            }
        }
    }

    @Override
    public boolean hasObservers() {
        return state.observers().length > 0;
    }
}
