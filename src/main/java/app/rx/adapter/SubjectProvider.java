/*
 * Supplies an app.rx ObservableSource of T through getSubject, its only method.
 */
package app.rx.adapter;

import app.rx.ObservableSource;

/**
 * describe: 数据提供者
 *
 */

public interface SubjectProvider<T> {

    ObservableSource<T> getSubject();
}
