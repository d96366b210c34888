/*
 * Declares insertion, inspection and removal operations on top of Collection; implementations
 * supply behavior.
 */
package com.jalroria.music.utils.code;

import java.util.Collection;

public interface Queue<E> extends Collection<E> {
    boolean add(E e);

    E element();

    boolean offer(E e);

    E peek();

    E poll();

    E remove();
}
