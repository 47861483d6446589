package app.rx.adapter;

import io.reactivex.o_2;

/**
 * describe:扩展自{@link o_2}
 * 增加一个数据校验方法
 *
 * @param <T>
 */
public interface ObservableFilter<T> extends o_2<T> {
    /**
     * 校验数据
     *
     * @param value 校验对象
     * @return 校验结果
     */
    boolean test(T value);
}
