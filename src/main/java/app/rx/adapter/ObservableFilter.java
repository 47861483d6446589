package app.rx.adapter;

import io.reactivex.FlowableSubscriber;

/**
 * describe:扩展自{@link FlowableSubscriber}
 * 增加一个数据校验方法
 *
 * @param <T>
 */
public interface ObservableFilter<T> extends FlowableSubscriber<T> {
    /**
     * 校验数据
     *
     * @param value 校验对象
     * @return 校验结果
     */
    boolean test(T value);
}
