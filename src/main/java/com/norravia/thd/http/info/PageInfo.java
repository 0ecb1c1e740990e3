package com.norravia.thd.http.info;

import java.util.List;

/**
 * One page of entries of type T.
 */
public class PageInfo<T> {

    public List<T> list;
}
