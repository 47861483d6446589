/*
 * Source that pushes values of type T to a subscribing Observer.
 */
package app.rx;

/**
 * 被观察者接口，用于订阅观察者
 */
public interface ObservableSource<T> {

    void subscribe(Observer<? super T> observer);
}
